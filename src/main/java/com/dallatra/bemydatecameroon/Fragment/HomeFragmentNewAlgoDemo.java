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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own CardStackListener: managerx is built with this fragment as its listener, so
 * every swipe, drag, rewind, cancel and card appearance is reported here. Only onCardSwiped
 * changes any state; the other callbacks just write to the log.
 */
public class HomeFragmentNewAlgoDemo extends Fragment implements CardStackListener {
    /**
     * Set true when the VIPPaidUsers document exists, or when a VIPPaidSubscribers document has
     * days_left outside -9999..-1; the non-VIP branches set it false. Until those asynchronous
     * reads finish it stays false. Until then, an exhausted stack or a list scrolled to its end
     * restarts the activity instead of paging.
     */
    private Boolean isVIP = false;
    /**
     * Read only when ripe_count reaches 2 in onCardSwiped; when true, that step adds the
     * daily-maximum toast and the upgrade dialog. Starts false.
     */
    private Boolean isFreeTest = false;
    /**
     * Set true when a page with at least one document arrives, either from a first-page listener
     * or from loadMoreDates. usersListener checks it, so a later change in Firestore makes
     * playlayout visible again only after some cards have loaded.
     */
    private Boolean isdoneloading = false;
    /**
     * isVIP1 is set by the VIPPaidUsers branch and isVIP2 by the VIPPaidSubscribers branch. Each
     * is set together with isVIP just before the combined check that picks the VIP first-page
     * query.
     */
    private Boolean isVIP1 = false;
    private Boolean isVIP2 = false;
    /**
     * Kept so onDestroyView can remove the listener. The firstQuery listeners are activity scoped
     * instead, so they are not tracked here. pageListener is the listener of the page
     * loadMoreDates loaded last; the next page and onDestroyView remove it.
     */
    ListenerRegistration usersListener, pageListener;
    /**
     * Counts from the support/available document, formatted with comma grouping, so 1234567
     * becomes "1,234,567". They only decide whether tv_dates is shown; the label text does not
     * contain them.
     */
    private String men_available;
    private String women_available;
    /**
     * Bundle keys that onCreate reads into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Holds the play, rewind and reset controls. It is shown once a page has documents, and hidden
     * when a page is empty and while loadMoreDates fetches. usersListener can show it again after
     * loading has happened.
     */
    private LinearLayout playlayout;
    private String mParam1;
    private String mParam2;
    /**
     * Gender to search for, the opposite of the user's own: "Man" gives "Woman" and "Woman" gives
     * "Man". Any other value leaves it unset. Every Users query below filters on it, so it has to
     * be assigned before firstQuery or loadMoreDates builds a query.
     */
    private String gender_p;
    /**
     * First-page query built by whichever VIP branch runs. The VIP arms order it by last_login,
     * newest first, so loadMoreDates can continue from it; the non-VIP arms leave it unordered.
     */
    private Query firstQuery;
    /**
     * gender_ and seek_p are copied from the user's own Users document and sent as OneSignal tags;
     * gender_ also decides gender_p.
     */
    private String gender_;
    private String seek_p;
    private int queryDocSize;
    /**
     * Label whose text is fixed to "Women Available" or "Men Available". Its visibility follows
     * whether the matching count could be read and formatted to a non-empty string.
     */
    private TextView tv_dates;
    /**
     * The list AbanonyaRecyclerAdapter wraps, so every change has to be followed by a notify call
     * before the stack updates. The first page appends in query order and later real-time
     * additions go to index 0. loadMoreDates and onDestroyView empty it.
     */
    private List<UserProfile> abanonya_user;
    /**
     * Created in onCreateView from abanonya_user and vipArg and set on cardStackView. onCardSwiped
     * and the scroll listener both compare positions against its item count.
     */
    private ProfileListAdapter AbanonyaRecyclerAdapter;
    private FragmentListener mListener;
    private FirebaseAuth firebaseAuth;
    /**
     * True until the first event of a first-page listener has been handled; each such event sets
     * it false at its end. While true, ADDED profiles are appended and the cursor is recorded.
     * Afterwards, ADDED profiles go to the front, and loadMoreDates only advances lastVisible when
     * it is false.
     */
    private Boolean isFirstPageFirstLoad = true;
    /**
     * RecyclerView from the layout whose scroll listener triggers paging. That listener reads the
     * item count of AbanonyaRecyclerAdapter, the adapter set on cardStackView.
     */
    private RecyclerView list;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Value of the flutterwave_enabled field in payments/constants, passed as an extra to
     * WelcomeActivityVIP. It stays null until that read succeeds. If the document lacks the field,
     * String.valueOf turns the null into the text "null".
     */
    private String flutterwave_enabled;
    /**
     * Last document of the most recently loaded page, passed to startAfter by loadMoreDates. A
     * first-page listener sets it from its first non-empty event, and each non-empty loadMoreDates
     * page moves it forward.
     */
    private DocumentSnapshot lastVisible;
    private CardStackView cardStackView;
    /**
     * Built by setupCardStack. It reports the top position that marks an exhausted stack, and it
     * holds the swipe and rewind animation settings that the buttons replace.
     */
    private CardStackLayoutManager managerx;
    private ProfileListAdapter adapter;
    private FloatingActionButton floatingActionButton;
    /**
     * Parsed from the subscriber's days_left field through its text form, so a stored 5 becomes
     * "5" and then 5. Values from -9999 to -1 count as expired. Values of 0 and above, and of
     * -10000 and below, count as VIP.
     */
    private Integer days_left;
    /**
     * How many times the user has reached the end of the card stack since the view was created;
     * onCreateView resets it to 0. It drives the free-account limit at 2 and the interstitial on
     * each multiple of 8.
     */
    private Integer ripe_count;
    /**
     * Running total of profiles loaded: the first page sets it to its own size and each
     * loadMoreDates page adds its size, so 8 and then 16. It is only logged.
     */
    private int counted_dates;
    /**
     * Loaded in onCreateView and loaded again after each close. onCardSwiped shows it only if
     * isLoaded() is true at that moment.
     */
    InterstitialAd interstitialAd;
    private int all_dates;

    /**
     * Play swipes the top card up, rewind brings the last swiped card back, and reset restarts the
     * app process.
     */
    private ImageButton playdate_btn, rewinddate_btn, resetdate_btn;

    /**
     * Read once in onCreateView. The VIP branches send the vip_status tag "true" only when this is
     * true, and they set the stored preference to true otherwise; both paths order the first page
     * newest first, as loadMoreDates pages.
     */
    private Boolean samp;

    /**
     * Has to run before cardStackView.setLayoutManager in onCreateView, which installs this
     * managerx. Three cards are drawn stacked from the top. Each lower card is offset by 8 and
     * scaled to 0.9 of the one above, and a dragged card tilts up to 45 degrees.
     */
    private void setupCardStack() {
        managerx = new CardStackLayoutManager(getActivity(), this);
        managerx.setStackFrom(StackFrom.Top);
        managerx.setVisibleCount(3);
        managerx.setTranslationInterval(8.0f);
        managerx.setScaleInterval(0.9f);
        // A drag whose ratio passes 0.2 completes as a swipe and reaches onCardSwiped. A shorter
        // drag is cancelled and reaches onCardCanceled instead.
        managerx.setSwipeThreshold(0.2f);
        managerx.setMaxDegree(45.0f);
        // Only vertical directions are allowed, and horizontal scrolling is turned off, so cards
        // leave upward or downward, matching the Direction.Top setting of the play button.
        managerx.setDirections(Direction.VERTICAL);
        managerx.setCanScrollHorizontal(false);
        managerx.setCanScrollVertical(true);
        // AutomaticAndManual lets both the button's swipe() call and a finger drag remove a card,
        // so both paths end in onCardSwiped and count toward an exhausted stack.
        managerx.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);
    }


    /**
     * Replaces the current cards with the next page of up to 8 profiles that follows lastVisible.
     * Only the VIP paths call it. Each call removes the previous page's listener and registers
     * an activity-scoped one for its own page.
     */
    public void loadMoreDates() {
        //clear previous data
        System.gc();
        // Emptying the list before the next page arrives makes each page replace the stack rather
        // than extend it. The notify call clears the cards on screen while the HUD shows.
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();
        //show progress loading dialog
        final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading More Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();

        // windowEnd and windowStart come from the ApiLimits offsets but are only logged. The query
        // below takes its last_login range from the two fixed strings parsed with dateFormatx.
        Calendar cal1 = Calendar.getInstance();
        cal1.add(Calendar.DATE, ApiLimits.maxOffset);
        Date windowEnd = cal1.getTime();
        Log.d("DATEDXo8", windowEnd.toString());
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, ApiLimits.minOffset);
        Date windowStart = cal.getTime();
        Log.d("DATEDXo88", windowStart.toString());
        // do query
        SimpleDateFormat dateFormatx = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);
        // Assigned inside the try because SimpleDateFormat.parse declares ParseException.
        Query nextQuery = null;
        try {
            // Uses the same filters and newest-first order as the VIP first-page queries, so
            // startAfter(lastVisible) continues where the previous page ended. Firestore needs a
            // composite index for equality filters on gender and status combined with a last_login
            // range and order; without that index the listener receives an error event. limit(8)
            // keeps each page at eight profiles or fewer.
            nextQuery = firebaseFirestore.collection("Users")
                    .orderBy("last_login", Query.Direction.DESCENDING)
                    .whereEqualTo("gender", gender_p)
                    .whereEqualTo("status", "active")
                    .whereGreaterThanOrEqualTo("last_login", dateFormatx.parse("23 Mar 2021 23:56"))
                    .whereLessThanOrEqualTo("last_login", dateFormatx.parse("27 Mar 2021 23:56"))
                    .startAfter(lastVisible)
                    .limit(8);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Listen for real time updates, no longer to those of the previous page
        if (pageListener != null) {
            // Removing the previous page's listener stops its late events from adding old profiles
            // into the list that was just cleared.
            pageListener.remove();
        }
        // Passing the activity ties the listener to it, so Firestore also removes it when the
        // activity stops. The registration is still kept in pageListener so the next page or
        // onDestroyView can remove it sooner.
        pageListener = nextQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {

                // A null snapshot means the listener received an error: the progress dialog is
                // dismissed and the error shown.
                if (documentSnapshots != null) {

                    // By the time paging runs, a first-page listener has already set
                    // isFirstPageFirstLoad to false, so a non-empty page moves the cursor and adds
                    // to counted_dates here. Later non-empty events of this same listener repeat
                    // the step.
                    if (!isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {
                        //get last vissible
                        lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() -1);
                        // For example, a first page of 8 and a second page of 8 give 16.
                        counted_dates = documentSnapshots.size()+counted_dates;
                        Log.d("CARDS3x",String.valueOf(counted_dates));


                        //show layout
                        playlayout.setVisibility(View.VISIBLE);
                        isdoneloading =true;


                    }
                    else if (documentSnapshots.isEmpty()){
                        //hide layout
                        playlayout.setVisibility(View.GONE);
                        // An empty page leaves nothing to show, since the list was already
                        // cleared. The stack is hidden and the host activity is restarted.
                        cardStackView.setVisibility(View.GONE);
                        System.gc();
                        // restart the host activity
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Reusing getIntent() keeps the activity's original extras for the
                                // new instance. finish() ends the current instance before
                                // startActivity opens the next one. NO_ANIMATION and the
                                // overridePendingTransition(0, 0) calls around finish() keep the
                                // switch from animating. Posting the Runnable lets the running
                                // callback return before the activity goes away.
                                Intent intent = getActivity().getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();
                                getActivity().overridePendingTransition(0, 0);
                                startActivity(intent);
                            }
                        });
                        // The HUD has to be dismissed here, because an empty page brings no ADDED
                        // change to dismiss it below.
                        progressHud.dismiss();

                    }

                    // new User found
                    for (DocumentChange documentChange : documentSnapshots.getDocumentChanges()) {
                        // Only ADDED changes are handled. The first event of a query reports each
                        // of its documents as ADDED, so up to eight profiles are appended;
                        // MODIFIED and REMOVED changes leave the list as it is.
                        switch (documentChange.getType()) {
                            case ADDED:
                                UserProfile user = documentChange.getDocument().toObject(UserProfile.class);
                                abanonya_user.add(user);

                                // Called once per added document, so a page of eight rebinds the
                                // whole stack eight times. The HUD is dismissed on the first
                                // addition.
                                AbanonyaRecyclerAdapter.notifyDataSetChanged();

                                //hide progress loading dialog
                                progressHud.dismiss();

                        }
                    }

                } else {
                    // A null snapshot arrives together with a non-null exception from Firestore,
                    // which is why e.getMessage() is read here.
                    progressHud.dismiss();
                    Toasty.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }

        });
    }


    /**
     * Runs after each swipe. All the paging, ad and upgrade logic happens only when the value from
     * managerx.getTopPosition() equals the adapter's item count.
     */
    @Override
    public void onCardSwiped(Direction direction) {
        Log.d("CardStackView", "onCardSwiped: p = " + managerx.getTopPosition() + ", d = " + direction);


        // getTopPosition() is the index of the card now on top. After the last swipe it equals the
        // number of cards: with eight cards it becomes 8 after the eighth swipe and matches the
        // adapter's getItemCount().
        int currentpostion = managerx.getTopPosition();
        int repstacksize = managerx.getItemCount();
        int cardstackadaptercount = AbanonyaRecyclerAdapter.getItemCount();
        if (cardstackadaptercount == currentpostion) {
            // Counted once per exhausted stack, not once per swipe.
            ripe_count = ripe_count + 1;
            Log.d("CARDS1x", String.valueOf(ripe_count));
            // Even counts are only logged.
            if (ripe_count % 2 == 0) {

                Log.d("CARDS2x", String.valueOf(ripe_count));

            }
            // Reached on the second exhausted stack. The toast and the upgrade dialog appear only
            // when isFreeTest is true.
            if (ripe_count == 2) {
                Log.d("CARDS21x", String.valueOf(ripe_count));
                if (isFreeTest==true){
                    Toasty.normal(getActivity(),"Daily maximum for Free profile reached",Toast.LENGTH_LONG).show();
                    showUpgradeDialog();
                }
            }

            // Every eighth exhausted stack (8, 16, 24, and so on) tries the interstitial. If the
            // ad has not finished loading, the chance is only logged and the next try waits
            // another eight exhaustions.
            if(ripe_count%8 == 0){
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("CARD3", "Not loaded");
                }
            }

            // VIP users get the next page in place. Everyone else is sent back through an activity
            // restart.
            if (isVIP==true){
                playlayout.setVisibility(View.GONE);
                // playlayout stays hidden until the new page reports documents.
                loadMoreDates();
            }
            else {
                System.gc();
                // The restart is posted, so the tag and the dialog below still run first during
                // this same call.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = getActivity().getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        getActivity().overridePendingTransition(0, 0);
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, 0);
                        startActivity(intent);
                    }
                });

                // Records the user as non-VIP in OneSignal. The put is wrapped because it declares
                // JSONException.
                JSONObject tags = new JSONObject();
                try {
                    tags.put("vip_status", "false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                OneSignal.sendTags(tags);
                // Shown on every exhaustion by a non-VIP user, alongside the posted restart.
                showVipDialog();
            }
        }


    }

    /**
     * Cancelable subscription prompt with one button, which opens WelcomeActivityVIP with
     * flutterwave_enabled as an extra; closing the prompt does nothing else. It is used when a
     * non-VIP user runs out of cards or scrolls to the end, and by the non-VIP and expired
     * first-page branches.
     */
    public void showVipDialog() {
        new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("Registration only enables you to be added and displayed to available VIP Dates. You need to subscribe for a Daily/Weekly/Monthly package of VIP to access ALL dates on our platform. ")
                .setBody("Heartmatch Management")
                .setPositiveButtonText("Subscribe to VIP")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void OnClick(View view, Dialog dialog) {
                        // flutterwave_enabled can still be null here if the payments read has not
                        // finished or did not succeed.
                        Intent intent = new Intent(getActivity(), WelcomeActivityVIP.class);
                        intent.putExtra("flutterwave_enabled", flutterwave_enabled);
                        startActivity(intent);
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
     * This and the rewind, cancel, appear and disappear callbacks below only log. Rewinding a card
     * changes neither ripe_count nor the list.
     */
    @Override
    public void onCardDragging(Direction direction, float ratio) {
        Log.d("CardStackView", "onCardDragging: d = " + direction.name() + ", r = " + ratio);
    }

    @Override
    public void onCardRewound() {
        Log.d("CardStackView", "onCardRewound: " + managerx.getTopPosition());
    }

    @Override
    public void onCardCanceled() {
        Log.d("CardStackView", "onCardCanceled:" + managerx.getTopPosition());
    }

    @Override
    public void onCardAppeared(View view, int position) {
        Log.d("CardStackView", "onCardAppeared: (" + position + ") ");

    }

    @Override
    public void onCardDisappeared(View view, int position) {
        Log.d("CardStackView", "onCardDisappeared: (" + position + ") ");


    }


    /**
     * Not cancelable, so the user has to pick a button. Upgrade opens WelcomeActivityVIP, and
     * Later restarts the host activity. onCardSwiped is its only caller.
     */
    public void showUpgradeDialog() {
        new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("This is a Free Account. We only give you access to a few latest VIP Dates. You need to upgrade to a VIP package to access WhatsApp Phone numbers of all dating profiles. ")
                .setBody("Heartmatch Management")
                .setPositiveButtonText("Upgrade")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void OnClick(View view, Dialog dialog) {
                        Intent intent = new Intent(getActivity(), WelcomeActivityVIP.class);
                        intent.putExtra("flutterwave_enabled", flutterwave_enabled);
                        startActivity(intent);
                    }
                })
                .setNegativeButtonText("Later")
                .setNegativeColor(R.color.colorPrimaryDark)
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void OnClick(View view, Dialog dialog) {
                        // Later reloads the screen through the same posted restart used elsewhere,
                        // so the stack is rebuilt from a first page.
                        System.gc();
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = getActivity().getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();
                                getActivity().overridePendingTransition(0, 0);
                                startActivity(intent);
                            }
                        });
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
     * Android recreates fragments through this no-argument constructor, so the VIP flag has to
     * arrive through the arguments Bundle rather than through constructor parameters.
     */
    public HomeFragmentNewAlgoDemo() {
        // Required empty public constructor
    }

    /**
     * Read from the isVIPx argument and passed to ProfileListAdapter. getBoolean returns false
     * when the key is absent. It is separate from isVIP, which comes from Firestore.
     */
    Boolean vipArg;
    /**
     * Read in onCreateView without a null check, so the fragment has to be created with an
     * arguments Bundle.
     */
    Bundle arguments;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Copies the two optional string arguments when a Bundle is present; without one, both stay
     * null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_home_new_algo_demo, container, false);
        new InternetChecker(getActivity()).showNoInternetDialog();

        // A fresh list for each view, created before the adapter below so that the adapter wraps
        // this instance.
        abanonya_user = new ArrayList<>();
        list = view.findViewById(R.id.list);
        tv_dates = view.findViewById(R.id.tvdates);
        playlayout = view.findViewById(R.id.playoutlayout);

        floatingActionButton = view.findViewById(R.id.gohome);

        cardStackView = view.findViewById(R.id.card_stack_view);

        playdate_btn = view.findViewById(R.id.playdate);
        rewinddate_btn = view.findViewById(R.id.rewinddate);
        resetdate_btn = view.findViewById(R.id.resetdates);

        // ripe_count restarts at 0 for each new view, and managerx has to exist before
        // setLayoutManager runs further down.
        ripe_count = 0;
        setupCardStack();

        arguments = getArguments();
        // Returns false when isVIPx is missing from the Bundle.
        vipArg = arguments.getBoolean("isVIPx");

        //ads

        MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            // Initialization completion is not waited on; the ad load below starts right away.
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Created and loaded for each view, so it has time to be ready by the eighth exhausted
        // stack.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();

        interstitialAd.loadAd(adRequest);

        // Attached after loadAd. onAdClosed requests a fresh ad so that the next multiple of 8 can
        // show one.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                //load another add
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });


        // samp holds the stored preference as it was when this view was created. The first-start
        // branches store true, but samp keeps its old value until onCreateView runs again.
        samp = SaveSharedPreference.getPrefComingBack(getActivity());

        abanonya_user.clear();

        firebaseAuth = FirebaseAuth.getInstance();



        // Wraps the same abanonya_user object, so changes to that list followed by a notify call
        // update the stack.
        AbanonyaRecyclerAdapter = new ProfileListAdapter(abanonya_user,vipArg);

        // Installs managerx, whose top position onCardSwiped compares with this adapter's count.
        cardStackView.setLayoutManager(managerx);
        cardStackView.setAdapter(AbanonyaRecyclerAdapter);


        //initialize firebase services
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Asks Firestore to drop its local cache. The returned Task is not awaited, and the reads
        // below start at once.
        firebaseFirestore.clearPersistence();


        // A new swipe setting built from Direction.Top is given to managerx on each click before
        // cardStackView.swipe() runs. Whichever button was pressed last decides the setting managerx
        // holds.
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

        // Same pattern as the play button, using a rewind setting built from Direction.Bottom and
        // then cardStackView.rewind().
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

        // Reset restarts the whole process into MainActivity through ProcessPhoenix, unlike the
        // activity-only restarts elsewhere, so process-wide state is rebuilt as well.
        resetdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toasty.normal(getActivity(), "App refreshing", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                ProcessPhoenix.triggerRebirth(getActivity(), intent);
            }
        });


        // Performs the same process restart as the reset button.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toasty.normal(getActivity(), "App refreshing", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                ProcessPhoenix.triggerRebirth(getActivity(), intent);

            }
        });


        //query to data from store
        if (firebaseAuth.getCurrentUser() != null) {


            //show progress loading dialog
            final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please Wait ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();

            //get flutterwave flag info

            firebaseFirestore.collection("payments").document("constants")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                            // The payments read runs alongside the available-counts chain. If it
                            // fails or the document is missing, flutterwave_enabled stays null.
                            if (task.isSuccessful()) {
                                DocumentSnapshot doc = task.getResult();
                                if (doc.exists()) {
                                    flutterwave_enabled = String.valueOf(doc.getData().get("flutterwave_enabled"));

                                }
                            }
                        }
                    });


            //get number of available dates
            firebaseFirestore.collection("support").document("available")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                            // The user document read and every later step, including the VIP
                            // checks and the first page, run only inside this branch, after a
                            // successful read of an existing document.
                            if (task.isSuccessful()) {
                                DocumentSnapshot doc = task.getResult();
                                if (doc.exists()) {

                                    // Groups thousands with commas and shows no decimals, so 25000
                                    // becomes "25,000".
                                    DecimalFormat formatter = new DecimalFormat("###,###,###,###,###");
                                    men_available = formatter.format(doc.getData().get("men_available_new"));
                                    women_available = formatter.format(doc.getData().get("women_available_new"));

                                    //Get current user gender from firebase
                                    String current_user = firebaseAuth.getCurrentUser().getUid();
                                    // Reads the signed-in user's own document by uid to learn the
                                    // gender and profile fields.
                                    firebaseFirestore.collection("Users").document(current_user)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        DocumentSnapshot doc = task.getResult();
                                                        if (doc.exists()) {
                                                            // Both values are cast to String, so the stored
                                                            // fields are expected to hold strings.
                                                            gender_ = (String) doc.getData().get("gender");
                                                            seek_p = (String) doc.getData().get("seek");

                                                            //set playerid
                                                            OneSignal.setExternalUserId((String) doc.getData().get("reg_phonenumber"), new OneSignal.OSExternalUserIdUpdateCompletionHandler() {
                                                                @Override
                                                                public void onComplete(JSONObject results) {
                                                                }
                                                            });

                                                            // Sends the profile fields as OneSignal tags.
                                                            // Android's JSONObject.put removes the key when the
                                                            // value is null, so missing fields are left out of
                                                            // the tag set.
                                                            JSONObject tags = new JSONObject();
                                                            try {
                                                                tags.put("gender", gender_);
                                                                tags.put("seeking",seek_p);
                                                                tags.put("name", (String) doc.getData().get("name"));
                                                                tags.put("dob", (String) doc.getData().get("dob"));
                                                                tags.put("reg_phonenumber", (String) doc.getData().get("reg_phonenumber"));
                                                                tags.put("alt_phonenumber", (String) doc.getData().get("phonenumber"));
                                                                tags.put("user_id", (String) doc.getData().get("user_id"));
                                                                tags.put("location", (String) doc.getData().get("location"));
                                                                tags.put("country", (String) doc.getData().get("country"));
                                                                tags.put("about_u", (String) doc.getData().get("about_u"));
                                                                tags.put("interests", (String) doc.getData().get("interests"));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            OneSignal.sendTags(tags);

                                                            //Apps flyer log content view
                                                            Map<String,Object> eventValue = new HashMap<String, Object>();
                                                            // Logs an af_content_view event whose three
                                                            // parameters are the phone number, the user id and
                                                            // the name.
                                                            eventValue.put("af_param_1",(String) doc.getData().get("reg_phonenumber"));
                                                            eventValue.put("af_param_2",(String) doc.getData().get("user_id"));
                                                            eventValue.put("af_param_3",(String) doc.getData().get("name"));
                                                            //log an event
                                                            AppsFlyerLib.getInstance().logEvent(getActivity(),
                                                                    "af_content_view", eventValue);
                                                            // An empty or missing gender ends the chain here:
                                                            // usersListener is not registered, no VIP check runs
                                                            // and no first page is requested.
                                                            if (!TextUtils.isEmpty(gender_)) {
                                                                // equalsIgnoreCase also accepts "man" or "MAN". Any
                                                                // value other than the two genders leaves gender_p
                                                                // unset, and the steps below still run.
                                                                if (gender_.equalsIgnoreCase("Man")) {
                                                                    gender_p = "Woman";

                                                                    // Only the visibility depends on the count; the text
                                                                    // is the same in both arms.
                                                                    if (women_available == null || women_available.isEmpty()) {
                                                                        tv_dates.setText("Women Available");
                                                                        tv_dates.setVisibility(View.GONE);
                                                                    } else {
                                                                        tv_dates.setText("Women Available");
                                                                        tv_dates.setVisibility(View.VISIBLE);
                                                                    }
                                                                } else if (gender_.equalsIgnoreCase("Woman")) {
                                                                    gender_p = "Man";
                                                                    if (men_available == null || men_available.isEmpty()) {
                                                                        tv_dates.setText("Men Available");
                                                                        tv_dates.setVisibility(View.GONE);
                                                                    } else {
                                                                        tv_dates.setText("Men Available");
                                                                        tv_dates.setVisibility(View.VISIBLE);
                                                                    }
                                                                }

                                                                // calx ends maxOffset days from now and callx starts
                                                                // minOffset days from now; Calendar.add with a
                                                                // negative amount moves back in time. Together they
                                                                // bound the last_login range of usersListener.
                                                                Calendar calx = Calendar.getInstance();
                                                                calx.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                Log.d("DATEDX",calx.toString());
                                                                Log.d("DATEDXo1e",calx.getTime().toString());

                                                                Calendar callx = Calendar.getInstance();
                                                                callx.add(Calendar.DATE, ApiLimits.minOffset);
                                                                Log.d("DATEDXo11e",callx.getTime().toString());

                                                                //Listen to user changes
                                                                 usersListener = firebaseFirestore.collection("Users")
                                                                        .whereEqualTo("gender", gender_p)
                                                                        .whereGreaterThanOrEqualTo("last_login",callx.getTime())
                                                                        .whereLessThanOrEqualTo("last_login",calx.getTime())
                                                                        .addSnapshotListener(new EventListener<QuerySnapshot>() {
                                                                            @Override
                                                                            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                                                                                // An error event carries no snapshot, so the handler
                                                                                // returns before reading any changes.
                                                                                if (e != null) {
                                                                                    Log.w("TAGO", "listen:error", e);
                                                                                    return;
                                                                                }

                                                                                for (DocumentChange dc : snapshots.getDocumentChanges()) {
                                                                                    switch (dc.getType()) {
                                                                                        case ADDED:
                                                                                            // All three change types do the same thing: once a
                                                                                            // page has loaded, any change inside the window
                                                                                            // makes playlayout visible again. The changed
                                                                                            // documents themselves are not read.
                                                                                            if(isdoneloading && playlayout.getVisibility()!=View.VISIBLE){
                                                                                                playlayout.setVisibility(View.VISIBLE);
                                                                                            }
                                                                                            break;
                                                                                        case MODIFIED:
                                                                                            if(isdoneloading && playlayout.getVisibility()!=View.VISIBLE){
                                                                                                playlayout.setVisibility(View.VISIBLE);
                                                                                            }
                                                                                            break;
                                                                                        case REMOVED:
                                                                                            if(isdoneloading && playlayout.getVisibility()!=View.VISIBLE){
                                                                                                playlayout.setVisibility(View.VISIBLE);
                                                                                            }
                                                                                            break;
                                                                                    }
                                                                                }

                                                                            }
                                                                        });


                                                                // The VIP check needs the uid, hence the second
                                                                // sign-in check inside the callback.
                                                                if (firebaseAuth.getCurrentUser() != null) {

                                                                    final String currentUserId = firebaseAuth.getCurrentUser().getUid();
                                                                    // check if user in paid VIP
                                                                    firebaseFirestore.collection("VIPPaidUsers").document(currentUserId)
                                                                            .get()
                                                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                                    // An existing VIPPaidUsers document makes the user
                                                                                    // VIP at once. A missing one leads to the
                                                                                    // VIPPaidSubscribers check, and a failed read shows
                                                                                    // the error and dismisses the HUD.
                                                                                    if (task.isSuccessful()) {
                                                                                        DocumentSnapshot doc = task.getResult();
                                                                                        if (doc.exists()) {

                                                                                            // Set before the first page is requested, so the
                                                                                            // very first exhausted stack already pages through
                                                                                            // loadMoreDates.
                                                                                            isVIP = true;
                                                                                            isVIP1 = true;
                                                                                            if ((isVIP2 ||isVIP1)&& isVIP) {
                                                                                                // Both pages are ordered newest first, the order
                                                                                                // loadMoreDates pages in; only later starts (samp
                                                                                                // true) send the tag "true".
                                                                                                if (samp==true) {
                                                                                                    if (isVIP==true) {
                                                                                                        // These two windows are only logged; the query uses
                                                                                                        // the fixed range parsed below.
                                                                                                        Calendar calx = Calendar.getInstance();
                                                                                                        calx.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                                                        Log.d("DATEDX",calx.toString());
                                                                                                        Log.d("DATEDXo1",calx.getTime().toString());

                                                                                                        Calendar callx = Calendar.getInstance();
                                                                                                        callx.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                        Log.d("DATEDXo11",callx.getTime().toString());

                                                                                                        // do query
                                                                                                        SimpleDateFormat dateFormatx = new SimpleDateFormat("dd MMMMM yyyy HH:mm",Locale.ENGLISH);
                                                                                                        try{
                                                                                                            // Equality on gender and status plus a last_login
                                                                                                            // range, ordered newest first and capped at eight.
                                                                                                            // The last document of its result becomes
                                                                                                            // lastVisible.
                                                                                                            firstQuery = firebaseFirestore.collection("Users").whereEqualTo("gender", gender_p)
                                                                                                                    .whereEqualTo("status","active")
                                                                                                                    .whereGreaterThanOrEqualTo("last_login",dateFormatx.parse("23 Mar 2021 23:56"))
                                                                                                                    .whereLessThanOrEqualTo("last_login",dateFormatx.parse("27 Mar 2021 23:56"))
                                                                                                                    .orderBy("last_login",Query.Direction.DESCENDING)
                                                                                                                    .limit(8);
                                                                                                        }catch(ParseException e)
                                                                                                        {
                                                                                                            e.printStackTrace();
                                                                                                        }

                                                                                                        JSONObject tags = new JSONObject();
                                                                                                        try {
                                                                                                            // Records the user as VIP in OneSignal. This happens
                                                                                                            // only on starts after the first one on this device.
                                                                                                            tags.put("vip_status", "true");
                                                                                                        } catch (JSONException e) {
                                                                                                            e.printStackTrace();
                                                                                                        }
                                                                                                        OneSignal.sendTags(tags);
                                                                                                    }
                                                                                                }else {
                                                                                                    // In this instance samp keeps its false value; only
                                                                                                    // the next onCreateView reads the stored true.
                                                                                                    SaveSharedPreference.setPrefComingBack(getActivity(),true); //set to true
                                                                                                    Calendar cal = Calendar.getInstance();
                                                                                                    cal.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                                                    Calendar callx = Calendar.getInstance();
                                                                                                    callx.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                    Log.d("DATEDXo2",cal.getTime().toString());
                                                                                                    Log.d("DATEDXo22",callx.getTime().toString());

                                                                                                    // do query
                                                                                                    SimpleDateFormat dateFormatx = new SimpleDateFormat("dd MMMMM yyyy HH:mm",Locale.ENGLISH);
                                                                                                    try{
                                                                                                        // Newest first, the order loadMoreDates pages on in.
                                                                                                        firstQuery = firebaseFirestore.collection("Users").whereEqualTo("gender", gender_p)
                                                                                                                .whereEqualTo("status","active")
                                                                                                                .whereGreaterThanOrEqualTo("last_login",dateFormatx.parse("23 Mar 2021 23:56"))
                                                                                                                .whereLessThanOrEqualTo("last_login",dateFormatx.parse("27 Mar 2021 23:56"))
                                                                                                                .orderBy("last_login",Query.Direction.DESCENDING)
                                                                                                                .limit(8);
                                                                                                    }catch(ParseException e)
                                                                                                    {
                                                                                                        e.printStackTrace();
                                                                                                    }
                                                                                                }
                                                                                            } else {
                                                                                                // The 30-day calendar here is only logged, like the
                                                                                                // other windows.
                                                                                                if (!isVIP) {
                                                                                                    Calendar cal = Calendar.getInstance();
                                                                                                    cal.add(Calendar.DATE, 30);
                                                                                                    Log.d("DATEDX",cal.toString());
                                                                                                    Log.d("DATEDX",cal.getTime().toString());

                                                                                                    Calendar callx = Calendar.getInstance();
                                                                                                    callx.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                    Log.d("DATEDXo1",callx.getTime().toString());

                                                                                                    // do query
                                                                                                    SimpleDateFormat dateFormatx = new SimpleDateFormat("dd MMMMM yyyy HH:mm",Locale.ENGLISH);
                                                                                                    try{
                                                                                                        // Unlike the VIP queries, this has no orderBy. With
                                                                                                        // isVIP false, the page is never followed by
                                                                                                        // loadMoreDates.
                                                                                                        firstQuery = firebaseFirestore.collection("Users").whereEqualTo("gender", gender_p)
                                                                                                                .whereEqualTo("status","active")
                                                                                                                .whereGreaterThanOrEqualTo("last_login",dateFormatx.parse("23 Mar 2021 23:56"))
                                                                                                                .whereLessThanOrEqualTo("last_login",dateFormatx.parse("27 Mar 2021 23:56"))
                                                                                                                .limit(8);
                                                                                                    }catch(ParseException e)
                                                                                                    {
                                                                                                        e.printStackTrace();
                                                                                                    }

                                                                                                    // Records the user as non-VIP in OneSignal and shows
                                                                                                    // the subscription prompt while the free first page
                                                                                                    // loads.
                                                                                                    JSONObject tags = new JSONObject();
                                                                                                    try {
                                                                                                        tags.put("vip_status", "false");
                                                                                                    } catch (JSONException e) {
                                                                                                        e.printStackTrace();
                                                                                                    }
                                                                                                    OneSignal.sendTags(tags);
                                                                                                    //Show dialog to get VIP here
                                                                                                    showVipDialog();
                                                                                                }
                                                                                            }


                                                                                            // Registered for whichever firstQuery the arm above
                                                                                            // built. It is tied to the activity, so it is not
                                                                                            // kept in a field. It keeps receiving events while
                                                                                            // the activity is started, not just the first one.
                                                                                            firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                @Override
                                                                                                public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {

                                                                                                    if (documentSnapshots != null) {

                                                                                                        // Only the first event with documents records the
                                                                                                        // cursor, counts the page and shows the controls.
                                                                                                        // Later real-time events leave lastVisible where the
                                                                                                        // first page ended.
                                                                                                        if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {
                                                                                                            // With a full first page of eight, the document at
                                                                                                            // index 7 becomes the cursor.
                                                                                                            lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                            counted_dates = documentSnapshots.size();
                                                                                                            Log.d("DATEDXcc",String.valueOf(counted_dates));


                                                                                                            //show layout
                                                                                                            playlayout.setVisibility(View.VISIBLE);
                                                                                                            isdoneloading =true;


                                                                                                        } else {
                                                                                                            //hide layout
                                                                                                            playlayout.setVisibility(View.GONE);
                                                                                                            // An empty first page has no ADDED change that would dismiss the HUD.
                                                                                                            progressHud.dismiss();
                                                                                                        }
                                                                                                        // new User found
                                                                                                        for (DocumentChange documentChange : documentSnapshots.getDocumentChanges()) {
                                                                                                            // The first event appends each profile in query
                                                                                                            // order. ADDED changes from later events, such as a
                                                                                                            // profile that newly matches the filters, are put at
                                                                                                            // index 0 instead.
                                                                                                            switch (documentChange.getType()) {
                                                                                                                case ADDED:
                                                                                                                    UserProfile user = documentChange.getDocument().toObject(UserProfile.class);
                                                                                                                    if (isFirstPageFirstLoad) {
                                                                                                                        abanonya_user.add(user);
                                                                                                                    } else {
                                                                                                                        abanonya_user.add(0, user);
                                                                                                                    }

                                                                                                                    AbanonyaRecyclerAdapter.notifyDataSetChanged();

                                                                                                                    //hide progress loading dialog
                                                                                                                    progressHud.dismiss();
                                                                                                                    break;

                                                                                                            }
                                                                                                        }
                                                                                                    } else {
                                                                                                        // An error event carries no snapshot.
                                                                                                        progressHud.dismiss();
                                                                                                        Toasty.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                                                                                                    }
                                                                                                        // Cleared after every event, error or not, so a
                                                                                                        // failed first event also ends the first-page phase.
                                                                                                        isFirstPageFirstLoad = false;

                                                                                                }
                                                                                                });


                                                                                        } else {
                                                                                            // check vip in paid susbcribers
                                                                                            //check status of subscription
                                                                                            isVIP = false;
                                                                                            // No VIPPaidUsers document exists, so isVIP is
                                                                                            // cleared before the subscriber document is read.
                                                                                            firebaseFirestore.collection("VIPPaidSubscribers").document(currentUserId)
                                                                                                    .get()
                                                                                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                                                        @Override
                                                                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                                                            if (task.isSuccessful()) {
                                                                                                                DocumentSnapshot doc = task.getResult();
                                                                                                                if (doc.exists()) {
                                                                                                                    // A whole number stored in Firestore gives text such
                                                                                                                    // as "12", which Integer.valueOf accepts.
                                                                                                                    days_left = Integer.valueOf(String.valueOf(doc.getData().get("days_left")));
                                                                                                                    Log.d("DAYS LEFT NOW FRAGMENT",String.valueOf(days_left));
                                                                                                                    // Expired means from -9999 to -1. A value of -3
                                                                                                                    // takes this branch, while 0, 12 or -10000 go to the
                                                                                                                    // VIP branch below.
                                                                                                                    if ((days_left < 0) && (days_left>-10000)) {
                                                                                                                        isVIP = false;
                                                                                                                        Calendar cal = Calendar.getInstance();
                                                                                                                        cal.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                                                                        Log.d("DATEDX", cal.toString());
                                                                                                                        Log.d("DATEDXo3", cal.getTime().toString());

                                                                                                                        Calendar callx = Calendar.getInstance();
                                                                                                                        callx.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                                        Log.d("DATEDXo33", callx.getTime().toString());

                                                                                                                        // do query
                                                                                                                        SimpleDateFormat dateFormatx = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);
                                                                                                                        try {
                                                                                                                            firstQuery = firebaseFirestore.collection("Users").whereEqualTo("gender", gender_p)
                                                                                                                                    .whereEqualTo("status","active")
                                                                                                                                    .whereGreaterThanOrEqualTo("last_login", dateFormatx.parse("23 Mar 2021 23:56"))
                                                                                                                                    .whereLessThanOrEqualTo("last_login", dateFormatx.parse("27 Mar 2021 23:56"))
                                                                                                                                    .limit(8);
                                                                                                                        } catch (ParseException e) {
                                                                                                                            e.printStackTrace();
                                                                                                                        }

                                                                                                                        JSONObject tags = new JSONObject();
                                                                                                                        try {
                                                                                                                            // Subscribers whose days have run out are tagged
                                                                                                                            // "expired" rather than "false".
                                                                                                                            tags.put("vip_status", "expired");
                                                                                                                        } catch (JSONException e) {
                                                                                                                            e.printStackTrace();
                                                                                                                        }
                                                                                                                        OneSignal.sendTags(tags);
                                                                                                                        showVipDialog();

                                                                                                                        // Handles events the same way as the listener in the
                                                                                                                        // VIPPaidUsers branch. The four first-page listeners
                                                                                                                        // are copies of each other, so a change to one has
                                                                                                                        // to be made in each.
                                                                                                                        firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                                            @Override
                                                                                                                            public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {
                                                                                                                                if (documentSnapshots != null) {

                                                                                                                                    if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {
                                                                                                                                        lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                                                        counted_dates = documentSnapshots.size();
                                                                                                                                        //show layout
                                                                                                                                        playlayout.setVisibility(View.VISIBLE);
                                                                                                                                        isdoneloading = true;


                                                                                                                                    } else {
                                                                                                                                        //hide layout
                                                                                                                                        playlayout.setVisibility(View.GONE);
                                                                                                                                        // An empty first page has no ADDED change that would dismiss the HUD.
                                                                                                                                        progressHud.dismiss();
                                                                                                                                    }

                                                                                                                                    for (DocumentChange documentChange : documentSnapshots.getDocumentChanges()) {
                                                                                                                                        if (documentChange.getType() == DocumentChange.Type.ADDED) {
                                                                                                                                            UserProfile user = documentChange.getDocument().toObject(UserProfile.class);
                                                                                                                                            if (isFirstPageFirstLoad) {
                                                                                                                                                abanonya_user.add(user);
                                                                                                                                            } else {
                                                                                                                                                abanonya_user.add(0, user);
                                                                                                                                            }

                                                                                                                                            AbanonyaRecyclerAdapter.notifyDataSetChanged();

                                                                                                                                            //hide progress loading dialog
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
                                                                                                                        // A days_left of 0 or more, or of -10000 or less,
                                                                                                                        // counts as an active subscription.
                                                                                                                        isVIP = true;
                                                                                                                        isVIP2 = true;
                                                                                                                        if ((isVIP2 ||isVIP1)&& isVIP) {
                                                                                                                            // As in the VIPPaidUsers branch, later starts with
                                                                                                                            // samp true order the page newest first and send the
                                                                                                                            // "true" tag.
                                                                                                                            if (samp==true) {
                                                                                                                                if (isVIP==true) {

                                                                                                                                    Calendar cal = Calendar.getInstance();
                                                                                                                                    cal.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                                                                                    Log.d("DATEDXo4",cal.getTime().toString());

                                                                                                                                    Calendar callx = Calendar.getInstance();
                                                                                                                                    callx.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                                                    Log.d("DATEDXo44",callx.getTime().toString());

                                                                                                                                    // do query
                                                                                                                                    SimpleDateFormat dateFormatx = new SimpleDateFormat("dd MMMMM yyyy HH:mm",Locale.ENGLISH);
                                                                                                                                    try{
                                                                                                                                        firstQuery = firebaseFirestore.collection("Users").whereEqualTo("gender", gender_p)
                                                                                                                                                .whereEqualTo("status","active")
                                                                                                                                                .whereGreaterThanOrEqualTo("last_login",dateFormatx.parse("23 Mar 2021 23:56"))
                                                                                                                                                .whereLessThanOrEqualTo("last_login",dateFormatx.parse("27 Mar 2021 23:56"))
                                                                                                                                                .orderBy("last_login",Query.Direction.DESCENDING)
                                                                                                                                                .limit(8);
                                                                                                                                    }catch(ParseException e)
                                                                                                                                    {
                                                                                                                                        e.printStackTrace();
                                                                                                                                    }

                                                                                                                                    JSONObject tags = new JSONObject();
                                                                                                                                    try {
                                                                                                                                        tags.put("vip_status", "true");
                                                                                                                                    } catch (JSONException e) {
                                                                                                                                        e.printStackTrace();
                                                                                                                                    }
                                                                                                                                    OneSignal.sendTags(tags);
                                                                                                                                }
                                                                                                                            }else {
                                                                                                                                // The first VIP start on this device: the preference
                                                                                                                                // is stored and no vip_status tag is sent.
                                                                                                                                SaveSharedPreference.setPrefComingBack(getActivity(),true); //set to true
                                                                                                                                Calendar cal = Calendar.getInstance();
                                                                                                                                cal.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                                                                                Log.d("DATEDXo5",cal.getTime().toString());

                                                                                                                                Calendar callx = Calendar.getInstance();
                                                                                                                                callx.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                                                Log.d("DATEDXo55",callx.getTime().toString());

                                                                                                                                // do query
                                                                                                                                SimpleDateFormat dateFormatx = new SimpleDateFormat("dd MMMMM yyyy HH:mm",Locale.ENGLISH);
                                                                                                                                try{
                                                                                                                                    // Newest first, the order loadMoreDates pages on in.
                                                                                                                                    firstQuery = firebaseFirestore.collection("Users").whereEqualTo("gender", gender_p)
                                                                                                                                            .whereEqualTo("status","active")
                                                                                                                                            .whereGreaterThanOrEqualTo("last_login",dateFormatx.parse("23 Mar 2021 23:56"))
                                                                                                                                            .whereLessThanOrEqualTo("last_login",dateFormatx.parse("27 Mar 2021 23:56"))
                                                                                                                                            .orderBy("last_login",Query.Direction.DESCENDING)
                                                                                                                                            .limit(8);
                                                                                                                                }catch(ParseException e)
                                                                                                                                {
                                                                                                                                    e.printStackTrace();
                                                                                                                                }
                                                                                                                            }
                                                                                                                        } else {
                                                                                                                            // Matches the corresponding arm of the VIPPaidUsers
                                                                                                                            // branch: an unordered free first page, the "false"
                                                                                                                            // tag and the prompt.
                                                                                                                            if (!isVIP) {
                                                                                                                                Calendar cal = Calendar.getInstance();
                                                                                                                                cal.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                                                                                Log.d("DATEDXo6",cal.getTime().toString());

                                                                                                                                Calendar callx = Calendar.getInstance();
                                                                                                                                callx.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                                                Log.d("DATEDXo66",callx.getTime().toString());

                                                                                                                                // do query
                                                                                                                                SimpleDateFormat dateFormatx = new SimpleDateFormat("dd MMMMM yyyy HH:mm",Locale.ENGLISH);
                                                                                                                                try{
                                                                                                                                    firstQuery = firebaseFirestore.collection("Users").whereEqualTo("gender", gender_p)
                                                                                                                                            .whereEqualTo("status","active")
                                                                                                                                            .whereGreaterThanOrEqualTo("last_login",dateFormatx.parse("23 Mar 2021 23:56"))
                                                                                                                                            .whereLessThanOrEqualTo("last_login",dateFormatx.parse("27 Mar 2021 23:56"))
                                                                                                                                            .limit(8);
                                                                                                                                }catch(ParseException e)
                                                                                                                                {
                                                                                                                                    e.printStackTrace();
                                                                                                                                }

                                                                                                                                JSONObject tags = new JSONObject();
                                                                                                                                try {
                                                                                                                                    tags.put("vip_status", "false");
                                                                                                                                } catch (JSONException e) {
                                                                                                                                    e.printStackTrace();
                                                                                                                                }
                                                                                                                                OneSignal.sendTags(tags);
                                                                                                                                //Show dialog to get VIP here
                                                                                                                                showVipDialog();
                                                                                                                            }
                                                                                                                        }

                                                                                                                        // Registered for the firstQuery built by either arm
                                                                                                                        // above, and handles events like the other
                                                                                                                        // first-page listeners.
                                                                                                                        firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                                            @Override
                                                                                                                            public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {
                                                                                                                                if (documentSnapshots != null) {

                                                                                                                                    if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {
                                                                                                                                        lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                                                        counted_dates = documentSnapshots.size();
                                                                                                                                        //show layout
                                                                                                                                        playlayout.setVisibility(View.VISIBLE);
                                                                                                                                        isdoneloading =true;


                                                                                                                                    } else {
                                                                                                                                        //hide layout
                                                                                                                                        playlayout.setVisibility(View.GONE);
                                                                                                                                        // An empty first page has no ADDED change that would dismiss the HUD.
                                                                                                                                        progressHud.dismiss();
                                                                                                                                    }

                                                                                                                                    for (DocumentChange documentChange : documentSnapshots.getDocumentChanges()) {
                                                                                                                                        if (documentChange.getType() == DocumentChange.Type.ADDED) {
                                                                                                                                            UserProfile user = documentChange.getDocument().toObject(UserProfile.class);
                                                                                                                                            if (isFirstPageFirstLoad) {
                                                                                                                                                abanonya_user.add(user);
                                                                                                                                            } else {
                                                                                                                                                abanonya_user.add(0, user);
                                                                                                                                            }

                                                                                                                                            AbanonyaRecyclerAdapter.notifyDataSetChanged();

                                                                                                                                            //hide progress loading dialog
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
                                                                                                                }

                                                                                                                else{
                                                                                                                    //not vip
                                                                                                                    isVIP = false;
                                                                                                                    // There is no subscriber document either, so the
                                                                                                                    // user is not VIP and gets the unordered first page,
                                                                                                                    // the "false" tag and the subscription prompt.
                                                                                                                    Calendar cal = Calendar.getInstance();
                                                                                                                    cal.add(Calendar.DATE, ApiLimits.maxOffset);
                                                                                                                    Log.d("DATEDXo7",cal.getTime().toString());

                                                                                                                    Calendar callx = Calendar.getInstance();
                                                                                                                    callx.add(Calendar.DATE, ApiLimits.minOffset);
                                                                                                                    Log.d("DATEDXo77",callx.getTime().toString());

                                                                                                                    // do query
                                                                                                                    SimpleDateFormat dateFormatx = new SimpleDateFormat("dd MMMMM yyyy HH:mm",Locale.ENGLISH);
                                                                                                                    try{
                                                                                                                        firstQuery = firebaseFirestore.collection("Users").whereEqualTo("gender", gender_p)
                                                                                                                                .whereEqualTo("status","active")
                                                                                                                                .whereGreaterThanOrEqualTo("last_login",dateFormatx.parse("23 Mar 2021 23:56"))
                                                                                                                                .whereLessThanOrEqualTo("last_login",dateFormatx.parse("27 Mar 2021 23:56"))
                                                                                                                                .limit(8);
                                                                                                                    }catch(ParseException e)
                                                                                                                    {
                                                                                                                        e.printStackTrace();
                                                                                                                    }


                                                                                                                    JSONObject tags = new JSONObject();
                                                                                                                    try {
                                                                                                                        tags.put("vip_status", "false");
                                                                                                                    } catch (JSONException e) {
                                                                                                                        e.printStackTrace();
                                                                                                                    }

                                                                                                                    OneSignal.sendTags(tags);

                                                                                                                    showVipDialog();
                                                                                                                    // The fourth copy of the first-page listener,
                                                                                                                    // attached after the prompt is shown.
                                                                                                                    firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                                        @Override
                                                                                                                        public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {
                                                                                                                            if (documentSnapshots != null) {

                                                                                                                                if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {
                                                                                                                                    lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                                                    counted_dates = documentSnapshots.size();
                                                                                                                                    //show layout
                                                                                                                                    playlayout.setVisibility(View.VISIBLE);
                                                                                                                                    isdoneloading = true;


                                                                                                                                } else {
                                                                                                                                    //hide layout
                                                                                                                                    playlayout.setVisibility(View.GONE);
                                                                                                                                    // An empty first page has no ADDED change that would dismiss the HUD.
                                                                                                                                    progressHud.dismiss();
                                                                                                                                }

                                                                                                                                for (DocumentChange documentChange : documentSnapshots.getDocumentChanges()) {
                                                                                                                                    if (documentChange.getType() == DocumentChange.Type.ADDED) {
                                                                                                                                        UserProfile user = documentChange.getDocument().toObject(UserProfile.class);
                                                                                                                                        if (isFirstPageFirstLoad) {
                                                                                                                                            abanonya_user.add(user);
                                                                                                                                        } else {
                                                                                                                                            abanonya_user.add(0, user);
                                                                                                                                        }

                                                                                                                                        AbanonyaRecyclerAdapter.notifyDataSetChanged();

                                                                                                                                        //hide progress loading dialog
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
                                                                                                                //Error
                                                                                                                String errorMessage = task.getException().getMessage();
                                                                                                                // Shows the task's exception message and takes the
                                                                                                                // progress dialog down.
                                                                                                                Toasty.error(container.getContext(), "Error: " + errorMessage,
                                                                                                                        Toast.LENGTH_LONG, true).show();
                                                                                                                progressHud.dismiss();
                                                                                                            }
                                                                                                        }
                                                                                                    });

                                                                                        }
                                                                                    }
                                                                                    else {
                                                                                        //Error
                                                                                        String errorMessage = task.getException().getMessage();
                                                                                        // A failed VIPPaidUsers read ends the chain with an
                                                                                        // error toast; no first page is requested.
                                                                                        Toasty.error(container.getContext(),  "Error: " + errorMessage,
                                                                                                Toast.LENGTH_LONG, true).show();
                                                                                        progressHud.dismiss();

                                                                                    }
                                                                                }
                                                                            });

                                                                }
                                                            }
                                                        }

                                                    } else {
                                                        //Error
                                                        String errorMessage = task.getException().getMessage();
                                                        // A failed read of the user's own document stops the
                                                        // chain here, before gender_p or any query is set.
                                                        Toasty.error(getActivity(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                        //hide progress loading dialog
                                                        progressHud.dismiss();
                                                    }
                                                }
                                            });

                                }
                            }
                        }
                    });

        }


        //Pagination
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Paging from the list repeats the end-of-stack handling of onCardSwiped, without
            // ripe_count or ads.
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false when the list cannot move further down, which
                // includes content short enough to fit on screen.
                Boolean reachedBottom = !recyclerView.canScrollVertically(1);

                // if pagination is possible, load more
                if (reachedBottom == true && AbanonyaRecyclerAdapter.getItemCount()>=8) {

                    // At least eight items means a full page is loaded. VIP users page on; others
                    // get the restart, the "false" tag and the prompt.
                    if (isVIP==true){
                        loadMoreDates();
                    } else {
                        System.gc();
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = getActivity().getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();
                                getActivity().overridePendingTransition(0, 0);
                                startActivity(intent);
                            }
                        });
                        JSONObject tags = new JSONObject();
                        try {
                            tags.put("vip_status", "false");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        OneSignal.sendTags(tags);
                        showVipDialog();
                    }

                }
            }

        });

        return view;
    }


    /**
     * usersListener and the last page's listener are removed here. The firstQuery listeners are
     * tied to the activity and are removed by Firestore when it stops.
     */
    @Override
    public void onDestroyView() {
        // The list is emptied before the listeners are removed, so the adapter holds no cards from
        // a view that is going away.
        super.onDestroyView();

        System.gc();

        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();
        // Null when the chain never reached the registration, for example for a user without a
        // gender.
        if (usersListener != null) {
            usersListener.remove();
        }
        // Set only once loadMoreDates has run.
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
     * Declares no callbacks; it serves as the type of the mListener field.
     */
    public interface FragmentListener {
    }
}
