/*
 * Shows profiles of the opposite gender as a vertical card stack, in pages of eight taken from the
 * Users collection within a last_login window. onCreateView reads the support counts, then the
 * user's own document, then the VIP collections, and each branch builds firstQuery and attaches a
 * snapshot listener. That listener fills abanonya_user, sets the lastVisible cursor and reveals
 * the play controls. The fields isVIP, isFirstPageFirstLoad, lastVisible and isdoneloading are
 * shared by those listeners, loadMoreDates, the scroll listener and onCardSwiped. At the end of a
 * page, VIP users get the next page through loadMoreDates, while free users get the upgrade dialog
 * and a restart of the hosting activity. Profile fields and VIP state are also sent as OneSignal
 * tags and an AppsFlyer event, and interstitial ads are shown at set counts of finished pages.
 */
package com.dallatra.bemydatecameroon.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appsflyer.AppsFlyerLib;
import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onesignal.OneSignal;
import com.dallatra.bemydatecameroon.R;
import com.dallatra.bemydatecameroon.WelcomeActivityVIP;
import com.dallatra.bemydatecameroon.adapter.ProfileListAdapter;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.connections.ApiLimits;
import com.dallatra.bemydatecameroon.connections.SaveSharedPreference;
import com.dallatra.bemydatecameroon.models.UserProfile;
import com.dallatra.bemydatecameroon.ui.MainActivity;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.RewindAnimationSetting;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;
import com.yuyakaido.android.cardstackview.SwipeableMethod;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CardStackListener so the layout manager made in setupCardStackManager reports swipes,
 * rewinds and drags to this fragment. onCardSwiped is the one callback that does more than log: it
 * drives ads, free limits and paging.
 */
public class HomeFragmentNewAlgoFree extends Fragment implements CardStackListener {

    private OnFragmentInteractionListener mListener;
    /**
     * Scrollable view watched by the scroll listener in onCreateView. Reaching its bottom edge
     * triggers paging for VIP users and the upgrade path for free users.
     */
    private RecyclerView list;
    /**
     * Adapter over abanonya_user, attached to cardStackView rather than to list. Every change to
     * abanonya_user in this class is followed by notifyDataSetChanged. Its item count drives both
     * the page-end test in onCardSwiped and the bottom-of-list test in the scroll listener.
     */
    private ProfileListAdapter AbanonyaRecyclerAdapter;
    /**
     * Backing list shared with the adapter and replaced in each onCreateView. The first event of a
     * first-page listener appends to it, later first-page events insert at index 0, loadMoreDates
     * clears it before each page, and onDestroyView clears it.
     */
    private List<UserProfile> abanonya_user;

    /**
     * gender_ and seek_p come from the signed-in user's document. gender_p is the opposite of
     * gender_ ("Man" gives "Woman" and the reverse) and is the gender filter of every Users query;
     * it keeps its previous value, null on a fresh fragment, when gender_ is neither word.
     */
    private String seek_p, gender_, gender_p;
    /**
     * days_left is read from the user's VIPPaidSubscribers document. ripe_count starts at 0 in
     * onCreateView and is raised in onCardSwiped each time the top position equals the item count;
     * its value decides when ads, the toast and the free-limit dialog appear.
     */
    private Integer days_left, ripe_count;
    private int all_dates;
    /**
     * Paging cursor: the last document of the most recent non-empty page, passed by loadMoreDates
     * to startAfter. It stays null until a first page with at least one document has arrived.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Running total of profiles loaded. A first page sets it to its size and each non-empty
     * loadMoreDates event adds its size, so two full pages give 8 and then 16. It is only logged.
     */
    private int counted_dates;

    /**
     * Shows the formatted count of available profiles of the gender being browsed, or just the
     * label when no count is set.
     */
    private TextView tv_dates;
    /**
     * isFirstPageFirstLoad stays true until the first event of a first-page listener ends; it
     * decides whether that listener appends or prepends and whether loadMoreDates takes its
     * non-empty branch. isVIP starts false and is set by the VIP lookups. isdoneloading turns true
     * after a non-empty page and gates usersListener. isVIP1 and isVIP2 record whether
     * VIPPaidUsers or a live VIPPaidSubscribers entry granted VIP.
     */
    private Boolean isFirstPageFirstLoad = true, isVIP = false, isdoneloading = false, maxreached = false, isVIP1 = false, isVIP2 = false;
    private FloatingActionButton floatingActionButton;

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Grouped counts read from support/available in onCreateView and shown in tv_dates, women for
     * a male user and men for a female user.
     */
    private String men_available, women_available;
    Bundle arguments;
    /**
     * samp is the coming-back preference as read once in onCreateView. vipFromArguments is the
     * isVIPx argument and is passed only to the adapter; all paging and limit decisions use isVIP
     * instead.
     */
    private Boolean samp, isFreeTest = false, vipFromArguments;
    /**
     * usersListener is kept so onDestroyView can remove it, because it is not tied to the
     * activity. pageListener is the listener of the page loadMoreDates loaded last; the next page
     * and onDestroyView remove it.
     */
    ListenerRegistration usersListener, pageListener;

    /**
     * Shows abanonya_user through managerx; its swipes and rewinds come back through the
     * CardStackListener methods below.
     */
    private CardStackView cardStackView;
    /**
     * Made by setupCardStackManager, which has to run before the manager is set on cardStackView.
     * onCardSwiped and the log callbacks read its top position.
     */
    private CardStackLayoutManager managerx;
    private ProfileListAdapter adapter;

    /**
     * One interstitial reused for the fragment's lifetime. It is loaded in onCreateView and
     * reloaded each time it closes, so later checks of isLoaded() can find a new ad.
     */
    InterstitialAd interstitialAd;


    /**
     * Read from the arguments in onCreate under ARG_PARAM1 and ARG_PARAM2.
     */
    private String mParam1;
    private String mParam2;
    /**
     * Page-one query chosen by the VIP branch in onCreateView. Every branch that assigns it limits
     * it to eight documents of gender_p with status active inside the day window.
     */
    private Query firstQuery;
    /**
     * Holds the play, rewind and reset buttons. Page listeners show it after a non-empty load and
     * hide it on empty or later first-page events; usersListener shows it again on any change once
     * isdoneloading is true.
     */
    private LinearLayout playlayout;
    /**
     * Play swipes the top card up, rewind brings the last card back, and reset either shows the
     * free-limit dialog or restarts the app.
     */
    private ImageButton playdate_btn, rewinddate_btn, resetdate_btn;
    private int queryDocSize;
    /**
     * Value of the flutterwave_enabled field of payments/constants as text, passed to
     * WelcomeActivityVIP by both upgrade dialogs. It is null until that read succeeds, and the
     * text "null" when the document lacks the field, since String.valueOf of a null Object gives
     * "null".
     */
    private String flutterwave_enabled;


    /**
     * Argument keys read in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    /**
     * Configures the stack: three cards visible, stacked toward the top, each offset by 8 and
     * scaled by 0.9 behind the one before. A drag past 20% of the card counts as a swipe, with up
     * to 45 degrees of tilt. Direction.VERTICAL and the two scroll flags allow only upward and
     * downward swipes, by button and by hand. Passing this fragment as listener routes the card
     * callbacks here.
     */
    private void setupCardStackManager() {
        managerx = new CardStackLayoutManager(getActivity(), this);
        managerx.setStackFrom(StackFrom.Top);
        managerx.setVisibleCount(3);
        managerx.setTranslationInterval(8.0f);
        managerx.setScaleInterval(0.9f);
        managerx.setSwipeThreshold(0.2f);
        managerx.setMaxDegree(45.0f);
        managerx.setDirections(Direction.VERTICAL);
        managerx.setCanScrollHorizontal(false);
        managerx.setCanScrollVertical(true);
        managerx.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);
    }

    /**
     * Replaces the shown cards with the next eight profiles after lastVisible, newest login first.
     * It relies on lastVisible having been set by an earlier non-empty page. Its two callers,
     * onCardSwiped and the scroll listener, call it only when isVIP is true.
     */
    public void loadMoreDates() {
        // Only a hint to the runtime; nothing below depends on it.
        System.gc();
        // Clearing first means the page listener's ADDED changes start from an empty list, so the
        // stack shows only the new page while the HUD spins.
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();
        // progressHud is dismissed by the first ADDED change, on the empty-page branch or on an
        // error event. The HUD cannot be cancelled by the user.
        final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading More Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();

        // Both bounds are whole days added to the current time in the device time zone. windowStart
        // (minOffset) is the lower bound and windowEnd (maxOffset) the upper. If minOffset is
        // greater than maxOffset, no document can match and the listener takes its empty-page
        // branch.
        Calendar windowEnd = Calendar.getInstance();
        // For example, a maxOffset of 0 and a minOffset of -7 would give a window from seven days
        // ago up to now.
        windowEnd.add(Calendar.DATE, ApiLimits.maxOffset);
        Log.d("DATEDXo8", windowEnd.getTime().toString());

        Calendar windowStart = Calendar.getInstance();
        windowStart.add(Calendar.DATE, ApiLimits.minOffset);
        Log.d("DATEDXo88", windowStart.getTime().toString());

        // Equality filters on gender and status with a range on last_login need a composite index
        // in Firestore. Both ends of the range are inclusive, and the range is rebuilt from the
        // current time on every call. startAfter reads lastVisible in this query's descending
        // last_login order. The page size of 8 matches the first-page queries. The previous
        // page's listener is removed first, so its changes no longer reach this page's list.
        if (pageListener != null) {
            pageListener.remove();
        }
        pageListener = firebaseFirestore.collection("Users")
                .orderBy("last_login", Query.Direction.DESCENDING)
                .whereEqualTo("gender", gender_p)
                .whereEqualTo("status", "active")
                .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                .startAfter(lastVisible)
                .limit(8L)
                .addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                        // The listener is tied to the activity, so it also detaches when the
                        // activity stops. A null snapshot is the error case handled at the bottom;
                        // a non-null one may still be empty.
                        if (documentSnapshots != null) {

                            // Only a non-empty page after the first page has loaded moves the
                            // cursor. The snapshot's last document becomes lastVisible and
                            // counted_dates adds the full size on every event, so a later update
                            // of the same page moves the cursor and adds the size again.
                            if (!isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {
                                lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                counted_dates = documentSnapshots.size() + counted_dates;
                                Log.d("CARDS3x", String.valueOf(counted_dates));
                                // Setting isdoneloading lets usersListener bring the controls back
                                // later if something hides them.
                                playlayout.setVisibility(View.VISIBLE);
                                isdoneloading = true;
                            } else {
                                // An empty page means no matching profile lies after lastVisible.
                                // Instead of paging, the controls and stack are hidden and the
                                // hosting activity is restarted from its own intent.
                                if (documentSnapshots.isEmpty()) {
                                    Toasty.normal(getActivity(), "Refreshing App with new Dates", Toast.LENGTH_LONG).show();
                                    playlayout.setVisibility(View.GONE);
                                    cardStackView.setVisibility(View.GONE);

                                    // The restart is posted, so it runs after this snapshot
                                    // callback, including the loop below and the HUD dismissal,
                                    // has returned.
                                    System.gc();
                                    // Restart the hosting activity without animation
                                    new android.os.Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reusing getActivity().getIntent() restarts the same
                                            // activity with the extras it was started with.
                                            // overridePendingTransition(0, 0) around finish()
                                            // suppresses the close and open animations, and
                                            // FLAG_ACTIVITY_NO_ANIMATION covers the new start.
                                            Intent intent = getActivity().getIntent();
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            getActivity().overridePendingTransition(0, 0);
                                            getActivity().finish();
                                            getActivity().overridePendingTransition(0, 0);

                                            startActivity(intent);
                                        }
                                    });

                                    progressHud.dismiss();
                                }

                            }

                            // Each ADDED change is one profile of this page, appended in query
                            // order. On later events only documents newly entering the page arrive
                            // as ADDED; MODIFIED and REMOVED changes leave the list as it is.
                            for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                                if (doc.getType() == DocumentChange.Type.ADDED) {
                                    // toObject maps the document's fields onto a UserProfile.
                                    final UserProfile user_profile = doc.getDocument().toObject(UserProfile.class);
                                    abanonya_user.add(user_profile);
                                    AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                    // Called for every added profile; the first call hides the
                                    // HUD.
                                    progressHud.dismiss();

                                }

                            }
                        } else {
                            // An error event carries no snapshot.
                            progressHud.dismiss();
                            // Firestore passes a non-null exception whenever the snapshot is null,
                            // so e.getMessage() can be read here.
                            Toasty.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                        }


                    }
                });
    }


    @Override
    public void onAttach(Context context) {
        // Only forwards to the superclass.
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Arguments are optional here. onCreateView reads the same bundle again for isVIPx and
        // needs it to be present.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Upgrade opens WelcomeActivityVIP with flutterwave_enabled, and Later only dismisses. This
     * dialog differs from showUpgradeDialog only in the boolean passed to setCancelable().
     */
    public void showFreeLimitDialog() {

        // Shown by the reset button for a non-VIP user, when a free user's swipe reaches card
        // index 7, and at the fifth page end of a free user.
        new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("This is a Free Account. We only give you access to 8 latest VIP Dates. You need to upgrade to a VIP package to access WhatsApp Phone numbers of all dating profiles available. ")
                .setBody("Example Dating Team")
                .setPositiveButtonText("Upgrade")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void OnClick(View view, Dialog dialog) {
                        // The Upgrade handler does not dismiss the dialog; it opens
                        // WelcomeActivityVIP on top, reading flutterwave_enabled at click time.
                        Intent vipima = new Intent(getActivity(), WelcomeActivityVIP.class);
                        vipima.putExtra("flutterwave_enabled", flutterwave_enabled);
                        startActivity(vipima);
                    }
                })
                .setNegativeButtonText("Later")
                .setNegativeColor(R.color.colorPrimaryDark)
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void OnClick(View view, Dialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(false)
                .build()
                .show();

    }

    /**
     * Shown right after the page-one query is built for free and expired users, and whenever a
     * free user reaches the end of a page, just before the activity restarts. Unlike
     * showFreeLimitDialog it can be cancelled.
     */
    public void showUpgradeDialog() {

        new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("This is a Free Account. We only give you access to 8 latest VIP Dates. You need to upgrade to a VIP package to access WhatsApp Phone numbers of all dating profiles available. ")
                .setBody("Example Dating Team")
                .setPositiveButtonText("Upgrade")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void OnClick(View view, Dialog dialog) {
                        // flutterwave_enabled is read when the button is pressed, so a press after
                        // the payments/constants read has completed passes its value.
                        Intent vipima = new Intent(getActivity(), WelcomeActivityVIP.class);
                        vipima.putExtra("flutterwave_enabled", flutterwave_enabled);
                        startActivity(vipima);
                    }
                })
                .setNegativeButtonText("Later")
                .setNegativeColor(R.color.colorPrimaryDark)
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void OnClick(View view, Dialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build()
                .show();
    }

    /**
     * Builds the view, wires the card stack and buttons, and starts the chain of Firestore reads
     * that ends in a first-page listener. The reads are asynchronous, so the view is returned
     * before isVIP, gender_p or any card is known. Buttons pressed meanwhile act on the defaults;
     * for example, the reset button shows the free-limit dialog because isVIP is still false.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_home_new_algo, container, false);


        new InternetChecker(getActivity()).showNoInternetDialog();

        // A new list each time the view is built; the adapter below is made over this same list
        // object, so later adds and clears reach it.
        abanonya_user = new ArrayList<>();
        list = view.findViewById(R.id.list);
        tv_dates = view.findViewById(R.id.tvdates);
        playlayout = view.findViewById(R.id.playoutlayout);
        floatingActionButton = view.findViewById(R.id.gohome);
        cardStackView = view.findViewById(R.id.card_stack_view);

        playdate_btn = view.findViewById(R.id.playdate);
        rewinddate_btn = view.findViewById(R.id.rewinddate);
        resetdate_btn = view.findViewById(R.id.resetdates);

        // The page-end count starts at zero for each new view; onCardSwiped raises it.
        ripe_count = 0;
        // Has to come before setLayoutManager below, which takes managerx.
        setupCardStackManager();


        arguments = getArguments();
        // The fragment has to be given an arguments bundle; a missing isVIPx reads as false. The
        // value only configures the adapter.
        vipFromArguments = arguments.getBoolean("isVIPx");


        // Starts the ads SDK. Its completion is not waited on; the interstitial below is requested
        // right away.
        MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });


        // loadAd here gets an ad ready for the first page end; the listener below requests the
        // next one.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.loadAd(new AdRequest.Builder().build());


        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClicked() {

                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {


                // Requests a new ad as soon as one is closed, because a shown interstitial cannot
                // be shown again.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdOpened() {

                super.onAdOpened();
            }
        });

        samp = SaveSharedPreference.getPrefComingBack(getActivity());

        abanonya_user.clear();
        firebaseAuth = FirebaseAuth.getInstance();
        // The adapter holds abanonya_user itself, which the listeners change before each
        // notifyDataSetChanged.
        AbanonyaRecyclerAdapter = new ProfileListAdapter(abanonya_user,vipFromArguments);

        // The stack uses managerx and the shared adapter, so swipes there reach onCardSwiped.
        cardStackView.setLayoutManager(managerx);
        cardStackView.setAdapter(AbanonyaRecyclerAdapter);


        firebaseFirestore = FirebaseFirestore.getInstance();
        // Firestore clears its local cache only while the instance has not yet started; otherwise
        // the returned task fails. The task is not waited on, so the reads below start either way.
        firebaseFirestore.clearPersistence();

        // Sets the automatic swipe to go up over 200 ms with acceleration, then swipes the top
        // card. That ends in onCardSwiped just as a swipe by hand does.
        playdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                        .setDirection(Direction.Top)
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .build();
                managerx.setSwipeAnimationSetting(setting);
                cardStackView.swipe();
            }
        });

        // Brings back the last swiped card, sliding in from the bottom over 200 ms. onCardRewound
        // only logs, so ripe_count and paging are not undone.
        rewinddate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RewindAnimationSetting setting = new RewindAnimationSetting.Builder()
                        .setDirection(Direction.Bottom)
                        .setDuration(200)
                        .setInterpolator(new DecelerateInterpolator())
                        .build();
                managerx.setRewindAnimationSetting(setting);
                cardStackView.rewind();
            }
        });

        // For a non-VIP user, or before the VIP lookups have set isVIP, this shows the free-limit
        // dialog. A VIP user gets a full process restart into MainActivity through ProcessPhoenix.
        resetdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isVIP) {
                    showFreeLimitDialog();
                } else {
                    Toasty.normal(getActivity(), "App refreshing", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    ProcessPhoenix.triggerRebirth(getActivity(), intent);
                }

            }
        });


        // Restarts the whole app process into MainActivity whatever the VIP state.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toasty.normal(getActivity(), "App refreshing2", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                ProcessPhoenix.triggerRebirth(getActivity(), intent);

            }
        });
        // Everything below needs a signed-in user; without one no HUD is shown, no query runs and
        // the card stack stays empty.
        if (firebaseAuth.getCurrentUser() != null) {

            // progressHud cannot be cancelled by the user. It is dismissed by the first ADDED
            // change of a first-page listener, by an empty or failed first page or by a failed
            // read of the user document or of a VIP lookup below.
            final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please Wait ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();

            // Runs alongside the support read below and only fills flutterwave_enabled. Nothing
            // waits for it, and a failed read or a missing document leaves the field as it was.
            firebaseFirestore.collection("payments").document("constants").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    Map newdata = document.getData();
                                    // Stored as text; for example, a stored true becomes "true".
                                    flutterwave_enabled = String.valueOf(newdata.get("flutterwave_enabled"));

                                }
                            }


                        }
                    });

            // Everything after this point, including the user read, usersListener and the page
            // queries, runs only when this read succeeds and the document exists.
            firebaseFirestore.collection("support").document("available").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {

                                    Map newdata = document.getData();
                                    // Groups digits in threes with the locale's separator; for
                                    // example, 1234567 becomes 1,234,567 in an English locale.
                                    // format(Object) accepts only numbers, so both fields have to
                                    // be numeric.
                                    DecimalFormat formatter = new DecimalFormat("###,###,###,###,###");
                                    men_available = formatter.format(newdata.get("men_available_new"));
                                    women_available = formatter.format(newdata.get("women_available_new"));


                                    // Reads the signed-in user's own document to learn gender and
                                    // seeking before any Users query can be built.
                                    String user_id = firebaseAuth.getCurrentUser().getUid();

                                    firebaseFirestore.collection("Users").document(user_id).get()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(Task<DocumentSnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        DocumentSnapshot document = task.getResult();
                                                        if (document.exists()) {

                                                            Map newdata = document.getData();

                                                            // Both fields have to be strings or absent, since
                                                            // any other stored type fails the cast.
                                                            gender_ = (String) newdata.get("gender");
                                                            seek_p = (String) newdata.get("seek");


                                                            // Links the push profile to the registration phone
                                                            // number; the completion result is ignored.
                                                            OneSignal.setExternalUserId((String) newdata.get("reg_phonenumber"), new OneSignal.OSExternalUserIdUpdateCompletionHandler() {
                                                                @Override
                                                                public void onComplete(JSONObject results) {

                                                                }
                                                            });


                                                            // org.json removes a key whose value is null, so
                                                            // profile fields absent from the document are simply
                                                            // not tagged.
                                                            JSONObject tags = new JSONObject();

                                                            try {
                                                                tags.put("gender", gender_);
                                                                tags.put("seeking", seek_p);
                                                                tags.put("name", (String) newdata.get("name"));
                                                                tags.put("dob", (String) newdata.get("dob"));
                                                                tags.put("reg_phonenumber", (String) newdata.get("reg_phonenumber"));
                                                                tags.put("alt_phonenumber", (String) newdata.get("phonenumber"));
                                                                tags.put("user_id", (String) newdata.get("user_id"));
                                                                tags.put("location", (String) newdata.get("location"));
                                                                tags.put("country", (String) newdata.get("country"));
                                                                tags.put("about_u", (String) newdata.get("about_u"));
                                                                tags.put("interests", (String) newdata.get("interests"));

                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }


                                                            // Sends all of the collected profile tags in one
                                                            // call.
                                                            OneSignal.sendTags(tags);

                                                            Map<String, Object> eventValue = new HashMap<>();
                                                            eventValue.put("af_param_1", (String) newdata.get("reg_phonenumber"));
                                                            eventValue.put("af_param_2", (String) newdata.get("user_id"));
                                                            eventValue.put("af_param_3", (String) newdata.get("name"));

                                                            // Logs a content-view event with phone number, user
                                                            // id and name as its three parameters.
                                                            AppsFlyerLib.getInstance().logEvent(getActivity(), "af_content_view", eventValue);


                                                            // An empty or missing gender stops here: no count is
                                                            // shown and no listener or page query is set up.
                                                            if (!TextUtils.isEmpty(gender_)) {

                                                                // Matching ignores case, so "man" or "MAN" also
                                                                // selects women. A gender other than Man or Woman
                                                                // leaves gender_p as it was, while the listener and
                                                                // queries below still run with it.
                                                                if (gender_.equalsIgnoreCase("Man")) {
                                                                    gender_p = "Woman";
                                                                    if (women_available != null && !women_available.isEmpty()) {
                                                                        tv_dates.setText("Women Available: " + women_available);
                                                                        tv_dates.setVisibility(View.VISIBLE);
                                                                    } else {
                                                                        tv_dates.setText("Women Available");
                                                                        tv_dates.setVisibility(View.VISIBLE);
                                                                    }

                                                                } else if (gender_.equalsIgnoreCase("Woman")) {
                                                                    gender_p = "Man";

                                                                    if (men_available != null && !men_available.isEmpty()) {
                                                                        tv_dates.setText("Men Available: " + men_available);
                                                                        tv_dates.setVisibility(View.VISIBLE);
                                                                    } else {
                                                                        tv_dates.setText("Men Available");
                                                                        tv_dates.setVisibility(View.VISIBLE);
                                                                    }
                                                                }


                                                                // This window scopes only usersListener; each page
                                                                // query builds its own window from the time it runs.
                                                                Calendar windowEnd = Calendar.getInstance();
                                                                windowEnd.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                Log.d("DATEDX", windowEnd.toString());
                                                                Log.d("DATEDXo1e", windowEnd.getTime().toString());

                                                                Calendar windowStart = Calendar.getInstance();
                                                                windowStart.add(Calendar.DATE, ApiLimits.minOffset);
                                                                Log.d("DATEDXo11e", windowStart.getTime().toString());


                                                                // Show the play controls again when users change after the first load
                                                                usersListener = firebaseFirestore.collection("Users")
                                                                        .whereEqualTo("gender", gender_p)
                                                                        .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                                                                        .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                                                                        .addSnapshotListener(new EventListener<QuerySnapshot>() {

                                                                            @Override
                                                                            public void onEvent(QuerySnapshot snapshots,
                                                                                                FirebaseFirestoreException e) {
                                                                                // Errors are only logged; Firestore delivers no
                                                                                // further events to a listener after an error.
                                                                                if (e != null) {
                                                                                    Log.w("TAGO", "listen:error", e);
                                                                                    return;
                                                                                }

                                                                                // All three change types act alike. Once a page has
                                                                                // loaded, any change among the matching users shows
                                                                                // the play controls again, for instance after a
                                                                                // later first-page event has hidden them.
                                                                                for (DocumentChange dc : snapshots.getDocumentChanges()) {
                                                                                    switch (dc.getType()) {
                                                                                        case ADDED:
                                                                                            if (isdoneloading && playlayout.getVisibility() != View.VISIBLE) {
                                                                                                playlayout.setVisibility(View.VISIBLE);
                                                                                            }
                                                                                            break;
                                                                                        case MODIFIED:
                                                                                            if (isdoneloading && playlayout.getVisibility() != View.VISIBLE) {
                                                                                                playlayout.setVisibility(View.VISIBLE);
                                                                                            }
                                                                                            break;
                                                                                        case REMOVED:
                                                                                            if (isdoneloading && playlayout.getVisibility() != View.VISIBLE) {
                                                                                                playlayout.setVisibility(View.VISIBLE);
                                                                                            }
                                                                                            break;
                                                                                    }
                                                                                }

                                                                            }
                                                                        });


                                                                // Checked again in this later callback; with no user
                                                                // the VIP lookup and page queries are skipped and
                                                                // the HUD stays up.
                                                                if (firebaseAuth.getCurrentUser() != null) {


                                                                    String userideo = firebaseAuth.getCurrentUser().getUid();

                                                                    // A VIPPaidUsers document by itself grants VIP. Only
                                                                    // when none exists is VIPPaidSubscribers checked for
                                                                    // remaining days.
                                                                    firebaseFirestore.collection("VIPPaidUsers").document(userideo).get()
                                                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                                @Override
                                                                                public void onComplete(Task<DocumentSnapshot> task) {

                                                                                    if (task.isSuccessful()) {
                                                                                        DocumentSnapshot documentSnapshot = task.getResult();
                                                                                        if (documentSnapshot.exists()) {
                                                                                            // The VIP status is saved in preferences before the
                                                                                            // page query is built. isVIP1 marks VIPPaidUsers as
                                                                                            // the source.
                                                                                            isVIP = true;
                                                                                            SaveSharedPreference.setPrefVipStatus(getActivity(), true);
                                                                                            isVIP1 = true;

                                                                                            // && binds tighter than ||, so this reads (!isVIP &&
                                                                                            // ripe_count < 6) || ((isVIP2 || isVIP1) && isVIP).
                                                                                            // With isVIP and isVIP1 just set to true, the second
                                                                                            // part holds.
                                                                                            if ((!isVIP && ripe_count < 6) || (isVIP2 || isVIP1) && isVIP) {


                                                                                                // samp was read once in onCreateView, so writing the
                                                                                                // coming-back preference in the else branch affects
                                                                                                // only later views. Both pages are ordered newest
                                                                                                // first; only a returning user gets the tag.
                                                                                                if (samp) {
                                                                                                    if (isVIP || (!isVIP && ripe_count < 6)) {

                                                                                                        // Window rebuilt from the current time, so it starts
                                                                                                        // later than the usersListener window by however
                                                                                                        // long the lookups took.
                                                                                                        Calendar windowEnd = Calendar.getInstance();
                                                                                                        windowEnd.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                                                        Log.d("DATEDX", windowEnd.toString());
                                                                                                        Log.d("DATEDXo1", windowEnd.getTime().toString());

                                                                                                        Calendar windowStart = Calendar.getInstance();
                                                                                                        windowStart.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                        Log.d("DATEDXo11", windowStart.getTime().toString());

                                                                                                        // The eight most recent logins of gender_p among
                                                                                                        // active users inside the day window.
                                                                                                        firstQuery = firebaseFirestore.collection("Users")
                                                                                                                .whereEqualTo("gender", gender_p)
                                                                                                                .whereEqualTo("status", "active")
                                                                                                                .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                                                                                                                .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                                                                                                                .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                                .limit(8);


                                                                                                        // Tags the push profile as VIP. The free paths tag
                                                                                                        // false and the lapsed-subscriber path tags expired.
                                                                                                        JSONObject tags = new JSONObject();
                                                                                                        try {
                                                                                                            tags.put("vip_status", "true");
                                                                                                        } catch (JSONException ew) {
                                                                                                            ew.printStackTrace();
                                                                                                        }

                                                                                                        OneSignal.sendTags(tags);

                                                                                                    }
                                                                                                } else {
                                                                                                    // Marks the user as coming back, so a later view
                                                                                                    // takes the samp branch and sends the VIP tag.
                                                                                                    SaveSharedPreference.setPrefComingBack(getActivity(), true);

                                                                                                    Calendar windowEnd = Calendar.getInstance();
                                                                                                    windowEnd.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                                                    Log.d("DATEDXo2", windowEnd.getTime().toString());

                                                                                                    Calendar windowStart = Calendar.getInstance();
                                                                                                    windowStart.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                    Log.d("DATEDXo22", windowStart.getTime().toString());


                                                                                                    // Newest logins first, the order loadMoreDates pages
                                                                                                    // on in. No vip_status tag is sent on this path.
                                                                                                    firstQuery = firebaseFirestore.collection("Users")
                                                                                                            .whereEqualTo("gender", gender_p)
                                                                                                            .whereEqualTo("status", "active")
                                                                                                            .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                                                                                                            .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                                                                                                            .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                            .limit(8);
                                                                                                }

                                                                                            } else if (!isVIP && ripe_count < 6) {

                                                                                                Calendar windowEnd = Calendar.getInstance();
                                                                                                windowEnd.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                                                Log.d("DATEDX", windowEnd.toString());
                                                                                                Log.d("DATEDX", windowEnd.getTime().toString());

                                                                                                Calendar windowStart = Calendar.getInstance();
                                                                                                windowStart.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                Log.d("DATEDXo1", windowStart.getTime().toString());


                                                                                                // This form has no orderBy, unlike the other
                                                                                                // page-one queries, and is followed by the false tag
                                                                                                // and the upgrade dialog.
                                                                                                firstQuery = firebaseFirestore.collection("Users")
                                                                                                        .whereEqualTo("gender", gender_p)
                                                                                                        .whereEqualTo("status", "active")
                                                                                                        .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                                                                                                        .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                                                                                                        .limit(8);


                                                                                                // The tag is sent and the dialog shown before the
                                                                                                // page's first event arrives.
                                                                                                JSONObject tags = new JSONObject();
                                                                                                try {
                                                                                                    tags.put("vip_status", "false");
                                                                                                } catch (JSONException ew) {
                                                                                                    ew.printStackTrace();
                                                                                                }

                                                                                                OneSignal.sendTags(tags);

                                                                                                showUpgradeDialog();


                                                                                            }

                                                                                            // Attached after whichever branch assigned
                                                                                            // firstQuery. The first event fills the stack; later
                                                                                            // events of the same query carry only the changes.
                                                                                            firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                @Override
                                                                                                public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                                                                                                    if (documentSnapshots != null) {
                                                                                                        // On the first event a non-empty page sets
                                                                                                        // lastVisible and counted_dates and shows the
                                                                                                        // controls. Every later event finds
                                                                                                        // isFirstPageFirstLoad false and hides the play
                                                                                                        // controls until usersListener or another page shows
                                                                                                        // them.
                                                                                                        if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {
                                                                                                            lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                            // counted_dates starts again from the page size,
                                                                                                            // such as 8; loadMoreDates events add to it.
                                                                                                            counted_dates = documentSnapshots.size();
                                                                                                            Log.d("DATEDXcc", String.valueOf(counted_dates));
                                                                                                            playlayout.setVisibility(View.VISIBLE);
                                                                                                            isdoneloading = true;
                                                                                                        } else {
                                                                                                            playlayout.setVisibility(View.GONE);
                                                                                                            // An empty first page has no ADDED change that would dismiss the HUD.
                                                                                                            progressHud.dismiss();
                                                                                                        }

                                                                                                        for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                                                                                                            if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                                final UserProfile user_profile = doc.getDocument().toObject(UserProfile.class);

                                                                                                                // The first event appends in query order. Later
                                                                                                                // ADDED changes go to index 0, so a profile entering
                                                                                                                // this query later becomes the top card, even after
                                                                                                                // loadMoreDates has replaced the list with another
                                                                                                                // page.
                                                                                                                if (isFirstPageFirstLoad) {
                                                                                                                    abanonya_user.add(user_profile);

                                                                                                                } else {

                                                                                                                    abanonya_user.add(0, user_profile);


                                                                                                                }
                                                                                                                AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                                progressHud.dismiss();

                                                                                                            }
                                                                                                        }

                                                                                                    } else {
                                                                                                        // An error event carries no snapshot.
                                                                                                        progressHud.dismiss();
                                                                                                        Toasty.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                                                                                                    }
                                                                                                    // Set after the first event of a first-page
                                                                                                    // listener, including an error event, so only that
                                                                                                    // first event counts as the initial load.
                                                                                                    isFirstPageFirstLoad = false;

                                                                                                }
                                                                                            });

                                                                                        } else {
                                                                                            // Not in VIPPaidUsers: isVIP is reset and saved, and
                                                                                            // the subscriber record decides the rest.
                                                                                            isVIP = false;
                                                                                            SaveSharedPreference.setPrefVipStatus(getActivity(), false);
                                                                                            firebaseFirestore.collection("VIPPaidSubscribers").document(userideo).get()
                                                                                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                                                        @Override
                                                                                                        public void onComplete(Task<DocumentSnapshot> task) {

                                                                                                            if (task.isSuccessful()) {
                                                                                                                DocumentSnapshot documentSnapshot2 = task.getResult();
                                                                                                                if (documentSnapshot2.exists()) {

                                                                                                                    // The field has to hold a whole number: a stored 12
                                                                                                                    // becomes "12" and then 12, while a missing field
                                                                                                                    // becomes "null", which Integer.valueOf rejects with
                                                                                                                    // NumberFormatException.
                                                                                                                    days_left = Integer.valueOf(String.valueOf(documentSnapshot2.getData().get("days_left")));
                                                                                                                    Log.d("DAYS LEFT NOW FRAGMENT", String.valueOf(days_left));


                                                                                                                    // Only negative values above -10000 count as
                                                                                                                    // expired. For example, -3 ends VIP here, while 0,
                                                                                                                    // 15 or -10000 take the else branch and keep VIP.
                                                                                                                    if (days_left < 0 && days_left > -10000) {

                                                                                                                        isVIP = false;
                                                                                                                        SaveSharedPreference.setPrefVipStatus(getActivity(), false);


                                                                                                                        Calendar windowEnd = Calendar.getInstance();
                                                                                                                        windowEnd.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                                                                        Log.d("DATEDX", windowEnd.toString());
                                                                                                                        Log.d("DATEDXo3", windowEnd.getTime().toString());

                                                                                                                        Calendar windowStart = Calendar.getInstance();
                                                                                                                        windowStart.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                                        Log.d("DATEDXo33", windowStart.getTime().toString());


                                                                                                                        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);

                                                                                                                        // Expired subscribers get the same ordered page one
                                                                                                                        // as VIP users, but they are tagged expired, shown
                                                                                                                        // the upgrade dialog, and with isVIP false they
                                                                                                                        // cannot page further.
                                                                                                                        firstQuery = firebaseFirestore.collection("Users")
                                                                                                                                .whereEqualTo("gender", gender_p)
                                                                                                                                .whereEqualTo("status", "active")
                                                                                                                                .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                                                                                                                                .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                                                                                                                                .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                                                .limit(8);


                                                                                                                        JSONObject tags = new JSONObject();
                                                                                                                        try {
                                                                                                                            tags.put("vip_status", "expired");
                                                                                                                        } catch (JSONException ew) {
                                                                                                                            ew.printStackTrace();
                                                                                                                        }

                                                                                                                        OneSignal.sendTags(tags);

                                                                                                                        showUpgradeDialog();

                                                                                                                        // Handled as in the VIPPaidUsers listener: the first
                                                                                                                        // event appends and sets the cursor, and later
                                                                                                                        // events prepend and hide the play controls.
                                                                                                                        firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                                            @Override
                                                                                                                            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                                                                                                                                if (documentSnapshots != null) {
                                                                                                                                    if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {
                                                                                                                                        lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                                                        counted_dates = documentSnapshots.size();
                                                                                                                                        playlayout.setVisibility(View.VISIBLE);
                                                                                                                                        isdoneloading = true;
                                                                                                                                    } else {
                                                                                                                                        playlayout.setVisibility(View.GONE);
                                                                                                                                        // An empty first page has no ADDED change that would dismiss the HUD.
                                                                                                                                        progressHud.dismiss();
                                                                                                                                    }

                                                                                                                                    for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                                                                                                                                        if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                                                            final UserProfile user_profile = doc.getDocument().toObject(UserProfile.class);

                                                                                                                                            if (isFirstPageFirstLoad) {
                                                                                                                                                abanonya_user.add(user_profile);

                                                                                                                                            } else {

                                                                                                                                                abanonya_user.add(0, user_profile);


                                                                                                                                            }
                                                                                                                                            AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                                                            progressHud.dismiss();

                                                                                                                                        }
                                                                                                                                    }

                                                                                                                                } else {
                                                                                                                                    // An error event carries no snapshot.
                                                                                                                                    progressHud.dismiss();
                                                                                                                                    Toasty.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                                                                                                                                }
                                                                                                                                isFirstPageFirstLoad = false;

                                                                                                                            }
                                                                                                                        });


                                                                                                                    } else {
                                                                                                                        // Live subscription: isVIP2 marks VIPPaidSubscribers
                                                                                                                        // as the source, and the test below then holds just
                                                                                                                        // as in the VIPPaidUsers branch.
                                                                                                                        isVIP = true;
                                                                                                                        SaveSharedPreference.setPrefVipStatus(getActivity(), true);
                                                                                                                        isVIP2 = true;

                                                                                                                        // As above, && binds first, and isVIP with isVIP2
                                                                                                                        // just set makes this true.
                                                                                                                        if ((!isVIP && ripe_count < 6) || (isVIP2 || isVIP1) && isVIP) {

                                                                                                                            if (samp) {
                                                                                                                                if (isVIP || (!isVIP && ripe_count < 6)) {

                                                                                                                                    Calendar windowEnd = Calendar.getInstance();
                                                                                                                                    windowEnd.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                                                                                    Log.d("DATEDXo4", windowEnd.getTime().toString());

                                                                                                                                    Calendar windowStart = Calendar.getInstance();
                                                                                                                                    windowStart.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                                                    Log.d("DATEDXo44", windowStart.getTime().toString());


                                                                                                                                    firstQuery = firebaseFirestore.collection("Users")
                                                                                                                                            .whereEqualTo("gender", gender_p)
                                                                                                                                            .whereEqualTo("status", "active")
                                                                                                                                            .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                                                                                                                                            .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                                                                                                                                            .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                                                            .limit(8);


                                                                                                                                    JSONObject tags = new JSONObject();
                                                                                                                                    try {
                                                                                                                                        tags.put("vip_status", "true");
                                                                                                                                    } catch (JSONException ew) {
                                                                                                                                        ew.printStackTrace();
                                                                                                                                    }

                                                                                                                                    OneSignal.sendTags(tags);


                                                                                                                                }
                                                                                                                            } else {
                                                                                                                                // First-visit path as for VIPPaidUsers: mark the
                                                                                                                                // user as coming back, build the ordered page one
                                                                                                                                // and send no tag.
                                                                                                                                SaveSharedPreference.setPrefComingBack(getActivity(), true);

                                                                                                                                Calendar windowEnd = Calendar.getInstance();
                                                                                                                                windowEnd.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                                                                                Log.d("DATEDXo5", windowEnd.getTime().toString());

                                                                                                                                Calendar windowStart = Calendar.getInstance();
                                                                                                                                windowStart.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                                                Log.d("DATEDXo55", windowStart.getTime().toString());


                                                                                                                                firstQuery = firebaseFirestore.collection("Users")
                                                                                                                                        .whereEqualTo("gender", gender_p)
                                                                                                                                        .whereEqualTo("status", "active")
                                                                                                                                        .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                                                                                                                                        .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                                                                                                                                        .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                                                        .limit(8);
                                                                                                                            }


                                                                                                                        } else if (!isVIP && ripe_count < 6) {

                                                                                                                            Calendar windowEnd = Calendar.getInstance();
                                                                                                                            windowEnd.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                                                                            Log.d("DATEDXo6", windowEnd.getTime().toString());

                                                                                                                            Calendar windowStart = Calendar.getInstance();
                                                                                                                            windowStart.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                                            Log.d("DATEDXo66", windowStart.getTime().toString());


                                                                                                                            // Free form without orderBy, as in the VIPPaidUsers
                                                                                                                            // branch.
                                                                                                                            firstQuery = firebaseFirestore.collection("Users")
                                                                                                                                    .whereEqualTo("gender", gender_p)
                                                                                                                                    .whereEqualTo("status", "active")
                                                                                                                                    .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                                                                                                                                    .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                                                                                                                                    .limit(8);

                                                                                                                            JSONObject tags = new JSONObject();
                                                                                                                            try {
                                                                                                                                tags.put("vip_status", "false");
                                                                                                                            } catch (JSONException ew) {
                                                                                                                                ew.printStackTrace();
                                                                                                                            }

                                                                                                                            OneSignal.sendTags(tags);


                                                                                                                            showUpgradeDialog();

                                                                                                                        }
                                                                                                                        // Attached after whichever of the branches above
                                                                                                                        // assigned firstQuery.
                                                                                                                        firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                                            @Override
                                                                                                                            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                                                                                                                                if (documentSnapshots != null) {
                                                                                                                                    if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {
                                                                                                                                        lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                                                        counted_dates = documentSnapshots.size();
                                                                                                                                        playlayout.setVisibility(View.VISIBLE);
                                                                                                                                        isdoneloading = true;
                                                                                                                                    } else {
                                                                                                                                        playlayout.setVisibility(View.GONE);
                                                                                                                                        // An empty first page has no ADDED change that would dismiss the HUD.
                                                                                                                                        progressHud.dismiss();
                                                                                                                                    }

                                                                                                                                    for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                                                                                                                                        if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                                                            final UserProfile user_profile = doc.getDocument().toObject(UserProfile.class);

                                                                                                                                            if (isFirstPageFirstLoad) {
                                                                                                                                                abanonya_user.add(user_profile);

                                                                                                                                            } else {

                                                                                                                                                abanonya_user.add(0, user_profile);


                                                                                                                                            }
                                                                                                                                            AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                                                            progressHud.dismiss();

                                                                                                                                        }
                                                                                                                                    }

                                                                                                                                } else {
                                                                                                                                    // An error event carries no snapshot.
                                                                                                                                    progressHud.dismiss();
                                                                                                                                    Toasty.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                                                                                                                                }
                                                                                                                                isFirstPageFirstLoad = false;

                                                                                                                            }
                                                                                                                        });

                                                                                                                    }
                                                                                                                } else {
                                                                                                                    // No subscriber record, so the user is free. The
                                                                                                                    // ordered eight-profile page is loaded, tagged false
                                                                                                                    // and followed by the upgrade dialog.
                                                                                                                    isVIP = false;
                                                                                                                    SaveSharedPreference.setPrefVipStatus(getActivity(), false);


                                                                                                                    Calendar windowEnd = Calendar.getInstance();
                                                                                                                    windowEnd.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                                                                    Log.d("DATEDXo7", windowEnd.getTime().toString());

                                                                                                                    Calendar windowStart = Calendar.getInstance();
                                                                                                                    windowStart.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                                    Log.d("DATEDXo77", windowStart.getTime().toString());


                                                                                                                    SimpleDateFormat formatter = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);

                                                                                                                    firstQuery = firebaseFirestore.collection("Users")
                                                                                                                            .whereEqualTo("gender", gender_p)
                                                                                                                            .whereEqualTo("status", "active")
                                                                                                                            .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                                                                                                                            .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                                                                                                                            .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                                            .limit(8);


                                                                                                                    JSONObject tags = new JSONObject();
                                                                                                                    try {
                                                                                                                        tags.put("vip_status", "false");
                                                                                                                    } catch (JSONException ew) {
                                                                                                                        ew.printStackTrace();
                                                                                                                    }

                                                                                                                    OneSignal.sendTags(tags);

                                                                                                                    showUpgradeDialog();

                                                                                                                    // Same first-page handling as in the other branches.
                                                                                                                    firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                                        @Override
                                                                                                                        public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                                                                                                                            if (documentSnapshots != null) {
                                                                                                                                if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {
                                                                                                                                    lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                                                    counted_dates = documentSnapshots.size();
                                                                                                                                    playlayout.setVisibility(View.VISIBLE);
                                                                                                                                    isdoneloading = true;
                                                                                                                                } else {
                                                                                                                                    playlayout.setVisibility(View.GONE);
                                                                                                                                    // An empty first page has no ADDED change that would dismiss the HUD.
                                                                                                                                    progressHud.dismiss();
                                                                                                                                }

                                                                                                                                for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                                                                                                                                    if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                                                        final UserProfile user_profile = doc.getDocument().toObject(UserProfile.class);

                                                                                                                                        if (isFirstPageFirstLoad) {
                                                                                                                                            abanonya_user.add(user_profile);

                                                                                                                                        } else {

                                                                                                                                            abanonya_user.add(0, user_profile);


                                                                                                                                        }
                                                                                                                                        AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                                                        progressHud.dismiss();

                                                                                                                                    }
                                                                                                                                }

                                                                                                                            } else {
                                                                                                                                // An error event carries no snapshot.
                                                                                                                                progressHud.dismiss();
                                                                                                                                Toasty.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                                                                                                                            }
                                                                                                                            isFirstPageFirstLoad = false;

                                                                                                                        }
                                                                                                                    });


                                                                                                                }
                                                                                                            } else {
                                                                                                                // A failed subscriber lookup ends the flow with an
                                                                                                                // error toast; no page query is built.
                                                                                                                String error = task.getException().getMessage();
                                                                                                                Toasty.error(container.getContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                                                                progressHud.dismiss();
                                                                                                            }

                                                                                                        }
                                                                                                    });

                                                                                        }

                                                                                    } else {
                                                                                        // A failed VIPPaidUsers lookup ends the flow the
                                                                                        // same way.
                                                                                        String error = task.getException().getMessage();
                                                                                        Toasty.error(container.getContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                                        progressHud.dismiss();
                                                                                    }
                                                                                }
                                                                            });


                                                                }


                                                            }

                                                        }


                                                    } else {
                                                        // Like the VIP lookup failures, this one dismisses
                                                        // progressHud.
                                                        String error = task.getException().getMessage();
                                                        Toasty.error(getActivity(), "Error: " + error,
                                                                Toast.LENGTH_LONG, true).show();
                                                        progressHud.dismiss();

                                                    }
                                                }
                                            });
                                }
                            }
                        }
                    });


        }


        // Watches list for its bottom edge. RecyclerView also calls onScrolled with dx and dy of 0
        // after a layout pass, so this check can run without a user scroll.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Boolean reached = !recyclerView.canScrollVertically(1);


                // canScrollVertically(1) false means no more content below. At least a full page
                // of eight is needed, so a shorter final page triggers neither paging nor the
                // restart here.
                if (reached && AbanonyaRecyclerAdapter.getItemCount() >= 8) {

                    if (!isVIP) {
                        // The toast comes first; the free path below then restarts the activity.
                        Toasty.normal(container.getContext(), "VIP subscription needed to view more dates.", Toast.LENGTH_LONG).show();
                    }

                    // Each call to loadMoreDates removes the previous page's listener, so repeated
                    // bottom events replace listeners rather than stacking them.
                    if (isVIP) {
                        loadMoreDates();
                    } else {
                        // Free users: the restart is posted and runs after this callback, so the
                        // tag and the upgrade dialog below are issued first.
                        System.gc();
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {

                                Intent intent = getActivity().getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();
                                getActivity().overridePendingTransition(0, 0);

                                startActivity(intent);
                            }
                        });


                        // Marks the push profile as not VIP each time a free user reaches the
                        // bottom.
                        JSONObject tags = new JSONObject();
                        try {
                            tags.put("vip_status", "false");
                        } catch (JSONException ew) {
                            ew.printStackTrace();
                        }

                        OneSignal.sendTags(tags);

                        showUpgradeDialog();
                    }

                }
            }
        });


        return view;
    }


    /**
     * The first-page listeners registered with the activity are not removed here. usersListener,
     * which was registered without an activity, and the last page's listener, which would outlive
     * the view, are removed by hand; each is null when the flow never registered it.
     */
    @Override
    public void onDestroyView() {
        // The list is emptied so the adapter holds no cards once the view is gone. Fields such as
        // isVIP, isFirstPageFirstLoad and lastVisible keep their values on this instance;
        // onCreateView resets only the list and ripe_count.
        super.onDestroyView();


        System.gc();
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();
        if (usersListener != null) {
            usersListener.remove();
        }
        if (pageListener != null) {
            pageListener.remove();
        }
        Log.d("Tag", "FragmentA.onDestroyView() has been called.");
    }


    @Override
    public void onDetach() {
        super.onDetach();

    }


    /**
     * Declares no methods.
     */
    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onCardDisappeared(View view, int position) {
        // Log-only card callbacks from managerx; position is the adapter index of the card.
        Log.d("CardStackView", "onCardDisappeared: (" + position + ") ");
    }

    @Override
    public void onCardAppeared(View view, int position) {
        Log.d("CardStackView", "onCardAppeared: (" + position + ") ");
    }

    @Override
    public void onCardRewound() {
        // Logs the new top position after a rewind; ripe_count is not changed.
        Log.d("CardStackView", "onCardRewound: " + managerx.getTopPosition());
    }

    @Override
    public void onCardCanceled() {
        // A drag released short of the 20% threshold ends here and only logs.
        Log.d("CardStackView", "onCardCanceled:" + managerx.getTopPosition());
    }

    @Override
    public void onCardDragging(Direction direction, float ratio) {
        // ratio grows with drag distance toward the swipe threshold; only logged.
        Log.d("CardStackView", "onCardDragging: d = " + direction.name() + ", r = " + ratio);
    }

    /**
     * This callback applies the free-user card limit, counts in ripe_count each time managerx.getTopPosition()
     * matches the item count, schedules interstitials, and then loads the next page or restarts.
     */
    @Override
    public void onCardSwiped(Direction direction) {
        // getTopPosition() already points at the card after the swiped one, for example 1 after
        // the first swipe.
        Log.d("CardStackView", "onCardSwiped: p = " + managerx.getTopPosition() + ", d = " + direction);
        int position = managerx.getTopPosition();
        int totalCardCount = managerx.getItemCount();

        // For a free user, the swipe that brings index 7, the eighth card of a full page, to the
        // top sends the stack back to the first card and shows the limit dialog before that card
        // can be swiped.
        if (managerx.getTopPosition() == 7 && !isVIP) {
            cardStackView.scrollToPosition(0);
            showFreeLimitDialog();

        }

        // This block runs only when managerx.getTopPosition() equals the adapter's item count, e.g. 8 with a
        // full page. ripe_count therefore grows once each time that equality holds, not on every
        // call.
        if (AbanonyaRecyclerAdapter.getItemCount() == managerx.getTopPosition()) {

            ripe_count = ripe_count + 1;
            Log.d("CARDS1x", String.valueOf(ripe_count));
            // Free users: at counts 2, 4, 6 and so on an interstitial is shown when one is loaded.
            if (ripe_count % 2 == 0 && !isVIP) {
                Log.d("CARDS2x", String.valueOf(ripe_count));
                Boolean loaded = interstitialAd.isLoaded();
                Log.d("CARD3", "Not loaded");
                if (loaded) {
                    interstitialAd.show();
                }
            }

            // Count 2 only logs; its ad comes from the even-count check above.
            if (ripe_count == 2 && !isVIP) {

                Log.d("CARDS21x", String.valueOf(ripe_count));


            }


            // At the fifth page end a free user gets a toast and the free-limit dialog, besides
            // the restart below.
            if (ripe_count == 5 && !isVIP) {

                Log.d("CARDS21x", String.valueOf(ripe_count));

                Toasty.normal(getActivity(), "Daily maximum for Free profile reached", Toast.LENGTH_LONG).show();
                showFreeLimitDialog();

            }


            // VIP users see an ad only every eighth page end, for example at counts 8 and 16.
            if (ripe_count % 8 == 0 && isVIP) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("CARD3", "Not loaded");
                }

            }
            // VIP users load the next page with the controls hidden until it arrives. Free users
            // are tagged false, shown the upgrade dialog and restart the hosting activity.
            if (isVIP) {
                playlayout.setVisibility(View.GONE);
                loadMoreDates();
            } else {
                // The restart is posted, so the tag and dialog below run first, in this callback.
                System.gc();
                new android.os.Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = getActivity().getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        getActivity().overridePendingTransition(0, 0);
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, 0);

                        startActivity(intent);
                    }
                });


                JSONObject tags = new JSONObject();
                try {
                    tags.put("vip_status", "false");
                } catch (JSONException ew) {
                    ew.printStackTrace();
                }

                OneSignal.sendTags(tags);

                showUpgradeDialog();
            }


        }
    }


}
