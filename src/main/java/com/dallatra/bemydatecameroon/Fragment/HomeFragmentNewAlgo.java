/*
 * Shows a vertically swiped stack of profile cards for users of the opposite gender, read in pages
 * of eight from the Firestore Users collection and filtered on status and a window of last_login
 * instants. onCreateView sets up the stack, ads and buttons, then chains reads: availability
 * counts, the signed-in user's own document, then VIPPaidUsers and, if that document is absent,
 * VIPPaidSubscribers. Those reads decide isVIP, pick the first-page query and set the OneSignal
 * vip_status tag. The first page stores its last document in lastVisible, and loadMoreDates
 * continues from it once every card is swiped or the list reaches its end. Users without VIP get
 * an activity restart and a subscription dialog at that point, and onDestroyView removes the
 * listeners this class keeps handles to.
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

import es.dmoral.toasty.Toasty;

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

import java.text.DecimalFormat;
import java.text.ParseException;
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
 * Receives the card stack's callbacks because setupCardStack passes this fragment to
 * CardStackLayoutManager as its listener. Only onCardSwiped acts on them; the other
 * CardStackListener methods just log the event with a position. State is kept in fields because
 * the Firestore and Task callbacks started in onCreateView finish asynchronously, and later
 * callbacks read what earlier ones stored, such as gender_p, lastVisible and isVIP.
 */
public class HomeFragmentNewAlgo extends Fragment implements CardStackListener {


    /**
     * Bundle keys that onCreate reads from getArguments() into mParam1 and mParam2. A fragment
     * created without an arguments bundle leaves both fields null.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Backing list of the cards. The adapter is built around this same list instance in
     * onCreateView, so each add or clear here is followed by notifyDataSetChanged to make the
     * stack redraw. loadMoreDates and onDestroyView clear it and loadMoreDates appends to it. The
     * first-page listeners append on their first event and insert at index 0 on later events.
     */
    private List<UserProfile> abanonya_user;
    /**
     * Adapter shown by cardStackView, not by list. onCardSwiped compares its item count with the
     * layout manager's top position, and the scroll listener compares it with 8, so both
     * pagination triggers depend on it counting abanonya_user.
     */
    private ProfileListAdapter AbanonyaRecyclerAdapter;
    /**
     * RecyclerView found at R.id.list. The only thing attached to it here is a scroll listener,
     * and that listener tests this view's scroll extent together with the card adapter's item
     * count.
     */
    private RecyclerView list;
    /**
     * Label for the available count of the opposite gender. It is filled once the user's own
     * gender is known, from the counts already read from support/available.
     */
    private TextView tv_dates;
    /**
     * Holds the play, rewind and reset controls. It is shown after a non-empty page arrives and
     * hidden while loadMoreDates runs or when a page is empty. usersListener shows it again once
     * isdoneloading is true.
     */
    private LinearLayout playlayout;
    /**
     * First-page query. Each branch of the subscription checks assigns it, and one
     * addSnapshotListener call after those branches attaches whichever query was chosen. A branch
     * that reaches that call therefore has to assign it first.
     */
    private Query firstQuery;

    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;
    /**
     * Value of the user's own seek field. Here it is only sent as the seeking OneSignal tag; the
     * card queries filter on gender_p instead.
     */
    private  String seek_p;
    /**
     * The user's own gender as read from their Users document. An empty or null value ends the
     * loading chain after the tags and the analytics event have been sent.
     */
    private  String gender_;
    /**
     * Gender the cards show: Woman for a user whose gender is Man and Man for Woman, compared
     * ignoring case. Each Users query in this class filters gender on it, including loadMoreDates,
     * which reads it later and so needs onCreateView's chain to have set it. Any other own gender
     * leaves it at its previous value, null on the first load.
     */
    private  String gender_p;
    /**
     * Read from payments/constants and passed as an extra to WelcomeActivityVIP by both dialogs.
     * It is null while that read is pending, or if it failed or the document is absent. It is the
     * text "null" when the document lacks the field, because String.valueOf turns a null Object
     * into that text.
     */
    private  String flutterwave_enabled;
    /**
     * Coming-back preference read at view creation. With it true, a VIP user's first page sends
     * the vip_status tag "true"; otherwise the preference is set to true. Both first pages are
     * ordered by newest last_login, as loadMoreDates pages.
     */
    private Boolean samp;
    /**
     * Number of times the stack has been swiped past its last card. onCreateView sets it to 0
     * before any card can exist, and onCardSwiped unboxes it, so that start value has to come
     * before the first swipe.
     */
    private Integer ripe_count;
    /**
     * Running number of loaded profiles. The first page sets it to that page's size and each
     * non-empty later page adds its own size, e.g. 8 then 8 gives 16. Here it is only written to
     * the log.
     */
    private int counted_dates;
    private int all_dates;
    /**
     * Gate for the free-account notice on the second exhaustion of the stack. onCardSwiped shows
     * the toast and showUpgradeDialog only while it is true, and it starts false.
     */
    private Boolean isFreeTest = false;
    /**
     * Set true once a non-empty page has arrived. usersListener checks it so the controls are not
     * shown again before any card has been loaded.
     */
    private Boolean isdoneloading = false;
    private FloatingActionButton floatingActionButton;
    /**
     * Whether the user may page on through profiles. In onCardSwiped and the scroll listener it
     * chooses between loadMoreDates and restarting the activity with the subscription dialog. It
     * is set true by an existing VIPPaidUsers document, or by a VIPPaidSubscribers document whose
     * days_left lies outside -9999 to -1.
     */
    private Boolean isVIP = false;
    /**
     * isVIP1 marks a VIPPaidUsers match and isVIP2 an active VIPPaidSubscribers match. Each is set
     * together with isVIP = true just before the branch test that reads all three.
     */
    private Boolean isVIP1 = false;
    private Boolean isVIP2 = false;

    /**
     * Counts from support/available, formatted with digit grouping and shown after the gender word
     * in tv_dates. The label leaves out the number when the string is null or empty.
     */
    private String men_available;
    private String women_available;
    /**
     * True until a first-page listener has handled its first event; that listener sets it false at
     * the end of every event. While it is true, ADDED profiles are appended and lastVisible is
     * taken. Afterwards they are inserted at index 0 and the controls are hidden. loadMoreDates
     * moves lastVisible only once it is false.
     */
    private Boolean isFirstPageFirstLoad = true;

    /**
     * Created in onCreateView's nested callbacks without an activity scope, so onDestroyView
     * removes it explicitly. pageListener is the listener of the page loadMoreDates loaded last;
     * the next page and onDestroyView remove it.
     */
    ListenerRegistration usersListener, pageListener;
    /**
     * Days remaining from the VIPPaidSubscribers document, turned into text and then into an
     * Integer, so a stored 5 becomes 5. Values from -9999 to -1 count as expired. Zero, positive
     * values and -10000 or lower keep the user VIP.
     */
    private Integer days_left;



    private CardStackView cardStackView;
    /**
     * Layout manager of the card stack, created in setupCardStack with this fragment as its
     * listener. Its top position is the index of the card on top, which equals the adapter's item
     * count once every card has been swiped.
     */
    private CardStackLayoutManager managerx;
    private ProfileListAdapter adapter;
    private ImageButton playdate_btn;
    private ImageButton rewinddate_btn;
    private ImageButton resetdate_btn;


    /**
     * Interstitial ad loaded in onCreateView. onCardSwiped shows it on every eighth exhaustion of
     * the stack if it has finished loading, and its listener requests a new ad after each close.
     */
    InterstitialAd interstitialAd;

    private OnFragmentInteractionListener mListener;

    /**
     * Configures managerx and has to run before onCreateView calls setLayoutManager, because
     * managerx is null until here. Three cards are drawn, each offset by 8 and scaled by 0.9 from
     * the one above. Only vertical directions are allowed and horizontal scrolling is off, so the
     * stack moves up and down only. AutomaticAndManual lets both a finger drag and the play
     * button's cardStackView.swipe() remove the top card, and both reach onCardSwiped.
     */
    private void setupCardStack() {
        managerx = new CardStackLayoutManager( this.getActivity(),  this);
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
     * Pagination cursor: the last document of the latest non-empty page, in the order that page's
     * listener reports. loadMoreDates passes it to startAfter, so a first page has to have set it.
     * The VIP first pages order by last_login descending, as loadMoreDates does, so the cursor
     * continues that same sequence.
     */
    private DocumentSnapshot lastVisible;
    private int queryDocSize;
    /**
     * Replaces the visible cards with up to eight further users that come after lastVisible in
     * newest-last_login order. Only onCardSwiped and the scroll listener call it, and both do so
     * only when isVIP is true. It relies on firebaseFirestore, gender_p and lastVisible already
     * being set by onCreateView's chain. A new listener replaces the previous page's listener, so
     * only the latest page feeds the list.
     */
    public void loadMoreDates() {

        System.gc();
        // The list is emptied before the next page arrives, so the adapter count starts again from
        // zero and then grows to the new page's size. onCardSwiped's check then compares the top
        // position against that page alone.
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();
        // Not cancellable. It is dismissed by the first ADDED change, by the empty-page path or by
        // an error event, which arrives with snapshots null.
        final   KProgressHUD progressDialog = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading More Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();

        // Upper bound of the last_login window, maxOffset days from now. Calendar.add rolls
        // into the next month, e.g. day 30 of a 31-day month plus 3 days is day 2 of the following
        // month, and a negative offset moves backward the same way.
        Calendar windowEnd = Calendar.getInstance();
        windowEnd.add(Calendar.DAY_OF_MONTH,  ApiLimits.maxOffset);
        Log.d("DATEDXo8", windowEnd.getTime().toString());


        // Lower bound of the window. If minOffset gives a later instant than maxOffset,
        // the range is empty and the empty-page path below runs.
        Calendar windowStart = Calendar.getInstance();
        windowStart.add(Calendar.DAY_OF_MONTH, ApiLimits.minOffset);
        Log.d("DATEDXo88", windowStart.getTime().toString());


        // Same gender, status and last_login window as the first page, ordered newest first,
        // resuming after lastVisible and capped at 8 like the first page. For example, if the
        // previous page ended at a document with last_login T, this page returns up to eight later
        // documents in that order, with last_login at or before T and still inside the window.
        Query nextQuery = firebaseFirestore.collection("Users")
                .orderBy("last_login", Query.Direction.DESCENDING)
                .whereEqualTo("gender", gender_p)
                .whereEqualTo("status", "active")
                .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                .startAfter(lastVisible)
                .limit(8);


        // Scoped to the activity, so Firestore removes this listener when the activity stops. Each
        // call of this method removes the previous page's listener first, so earlier pages no
        // longer add to the list or move lastVisible.
        if (pageListener != null) {
            pageListener.remove();
        }
        pageListener = nextQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots,
                                FirebaseFirestoreException e) {
                if (snapshots != null) {

                    // Moves the cursor only after the first-page listener has run. If that first
                    // event has not arrived yet, the flag is still true and neither this branch
                    // nor the empty branch runs, but the loop below still adds the documents.
                    if (!isFirstPageFirstLoad && !snapshots.isEmpty()) {

                        // remember the last document for the next page
                        lastVisible = snapshots.getDocuments().get(snapshots.size() - 1);
                        // Adds this page's size to the running total, e.g. 16 after a first page
                        // of 8 and one more page of 8.
                        counted_dates = counted_dates +  snapshots.size();
                        Log.d("CARDS3x", String.valueOf(counted_dates));
                        playlayout.setVisibility(View.VISIBLE);
                        isdoneloading = true;

                    }else if(snapshots.isEmpty()){
                        Toasty.normal(getActivity(), "Refreshing App with new Dates", Toast.LENGTH_LONG).show();
                        playlayout.setVisibility(View.GONE);
                        cardStackView.setVisibility(View.GONE);
                        System.gc();
                        // Posting defers the restart until this listener callback has returned.
                        // The toast and the HUD dismissal below therefore run first, on the
                        // activity that is about to finish.
                        final Handler handler = new Handler();
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                // Reuses the activity's own launch intent with CLEAR_TOP, NEW_TASK
                                // and NO_ANIMATION added. The activity finishes and is started
                                // again, and overridePendingTransition(0, 0) around both steps
                                // suppresses the exit and enter transitions.
                                final Intent intent = getActivity().getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // restart the activity without animation

                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();

                                getActivity().overridePendingTransition(0, 0);
                                startActivity(intent);
                            }
                        });

                        progressDialog.dismiss();

                    }

                    // add newly loaded profiles to the stack
                    for (DocumentChange doc : snapshots.getDocumentChanges()) {
                        // On a listener's first event every result document arrives as ADDED.
                        // Later MODIFIED or REMOVED changes are ignored, so the card list does not
                        // follow edits to or removals from this page.
                        if (doc.getType() == DocumentChange.Type.ADDED) {

                            UserProfile userProfile = doc.getDocument().toObject(UserProfile.class);

                            // Appended at the end, after any cards already in the list, and the
                            // adapter is notified once per document.
                            abanonya_user.add(userProfile);
                            AbanonyaRecyclerAdapter.notifyDataSetChanged();

                            // Called for each added document. The first call hides the HUD and the
                            // later calls repeat the dismissal.
                            progressDialog.dismiss();
                        }

                    }

                } else {
                    // A null snapshot is an error event. The message comes from e, which the
                    // listener supplies in that case.
                    progressDialog.dismiss();
                    Toasty.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                }

            }
        });


    }



    /**
     * Only logs the index of the card that came into view.
     */
    @Override
    public void onCardAppeared(View view, int position) {
        Log.d("CardStackView", "onCardAppeared: (" + position + ") ");

    }

    /**
     * Called after each card leaves the stack. It acts only when the swiped card was the last one
     * of the current list. Each such exhaustion then counts toward ripe_count, may show the
     * free-account notice or an interstitial, and then either loads the next page for VIP users or
     * restarts the activity for everyone else.
     */
    @Override
    public void onCardSwiped(Direction direction) {
        Log.d("CardStackView", "onCardSwiped: p = " + managerx.getTopPosition() + ", d = " + direction);
        int topPosition =  managerx.getTopPosition();
        int itemCount = managerx.getItemCount();
        // Paginate once the last card of the current batch has been swiped
        if(AbanonyaRecyclerAdapter.getItemCount() ==  managerx.getTopPosition() ){

            // Counts exhaustions of the stack, not single swipes: after the first full page it is
            // 1, after the second it is 2.
            ripe_count = ripe_count + 1;
            Log.d("CARDS1x", String.valueOf(ripe_count));

            // An even count is only logged.
            if(ripe_count % 2 == 0){
                Log.d("CARDS2x", String.valueOf(ripe_count));

            }
            // Exactly the second exhaustion. With isFreeTest true, the toast and showUpgradeDialog
            // appear once here, before the VIP check below.
            if(ripe_count == 2){
                Log.d("CARDS21x", String.valueOf(ripe_count));

                if(isFreeTest){
                    Toasty.normal(getActivity(), "Daily maximum for Free profile reached", Toast.LENGTH_LONG).show();
                    showUpgradeDialog();
                }
            }

            // Fires at counts 8, 16, 24 and so on. The ad is shown only if loading has finished;
            // otherwise the attempt is just logged and the next chance comes at the following
            // multiple of 8.
            if(ripe_count % 8 == 0){
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("CARD3", "Not loaded");
                }

            }

            // VIP users stay in place: the controls are hidden and loadMoreDates clears the list
            // and loads the page after lastVisible. It shows them again once a page arrives.
            if(isVIP){
                playlayout.setVisibility(View.GONE);
                loadMoreDates();

            }else{
                // Non-VIP users cannot page. The activity restart is posted to run after this
                // callback, while the tag update and the dialog below happen at once.
                System.gc();
                final Handler handler = new Handler();
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        final Intent intent = getActivity().getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // restart the activity without animation

                        getActivity().overridePendingTransition(0, 0);
                        getActivity().finish();

                        getActivity().overridePendingTransition(0, 0);
                        startActivity(intent);
                    }
                });
                // Marks this user as non-VIP in OneSignal. JSONException from put is only printed,
                // and the tags are sent either way.
                JSONObject tags = new JSONObject();
                try {
                    tags.put("vip_status", "false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                OneSignal.sendTags(tags);
                // The dialog is shown synchronously, before the posted restart runs.
                showVipSubscriptionDialog();

            }




        }
    }


    /**
     * Logs the drag direction and ratio while a card is being moved and has not yet been swiped or
     * canceled.
     */
    @Override
    public void onCardDragging(Direction direction, float ratio) {
        Log.d("CardStackView", "onCardDragging: d = " + direction.name() + ", r = " + ratio);

    }



    /**
     * Cancellable dialog asking the user to subscribe. Its only button opens WelcomeActivityVIP
     * with flutterwave_enabled, which is whatever payments/constants gave at the time of the
     * click. Dismissing it by cancelling does nothing further.
     */
    public void showVipSubscriptionDialog(){
        new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("Registration only enables you to be added and displayed to available VIP Dates. You need to subscribe for a Daily/Weekly/Monthly package of VIP to access ALL dates on our platform. ")
                .setBody("BeMyDate Management")
                .setPositiveButtonText("Subscribe to VIP")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void OnClick(View view,  Dialog d) {

                        Intent  intent = new Intent(getActivity(), WelcomeActivityVIP.class);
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
     * Only logs. A rewind changes neither ripe_count nor the list.
     */
    @Override
    public void onCardRewound() {
        Log.d("CardStackView", "onCardRewound: " + managerx.getTopPosition());

    }
    /**
     * Only logs the position of the card that left the view.
     */
    @Override
    public void onCardDisappeared(View view, int position) {
        Log.d("CardStackView", "onCardDisappeared: (" + position + ") ");

    }

    /**
     * A drag released below the swipe threshold lands here and only logs the top position.
     */
    @Override
    public void onCardCanceled() {
        Log.d("CardStackView", "onCardCanceled:" + managerx.getTopPosition());

    }

    /**
     * Non-cancellable upgrade dialog shown on a free user's second exhaustion of the stack.
     * Upgrade opens WelcomeActivityVIP with flutterwave_enabled. Later restarts the activity the
     * same way as the other restart paths, so the user can leave it only through one of its two
     * buttons.
     */
    public void showUpgradeDialog(){
        new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("This is a Free Account. We only give you access to 40 latest VIP Dates. You need to upgrade to a VIP package to access WhatsApp Phone numbers of all dating profiles. ")
                .setBody("BeMyDate Management")
                .setPositiveButtonText("Upgrade")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void OnClick(View view,  Dialog d) {

                        Intent  intent = new Intent(getActivity(), WelcomeActivityVIP.class);
                        intent.putExtra("flutterwave_enabled", flutterwave_enabled);
                        startActivity(intent);

                    }
                })
                .setNegativeButtonText("Later")
                .setNegativeColor(R.color.colorPrimaryDark)
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    // Posts the same restart of the activity that onCardSwiped uses for non-VIP
                    // users, so it runs after this click handler returns.
                    @Override
                    public void OnClick(View view, Dialog act) {
                        System.gc();
                        final Handler handler = new Handler();
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                final Intent intent = getActivity().getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // restart the activity without animation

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
     * Fragments need a public no-argument constructor because the framework recreates them by
     * reflection, for example after a configuration change.
     */
    public HomeFragmentNewAlgo() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Copies the two optional string arguments into fields; nothing else in this class's setup
     * depends on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Builds the view and starts the whole load. First it runs the connectivity check, finds the
     * views, resets ripe_count, configures the stack and loads an interstitial. Then it attaches
     * the adapter and wires the buttons, and for a signed-in user it starts the chained Firestore
     * reads that end in a first-page listener. The scroll listener is attached last, after all
     * reads have only been started, since they complete later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_new_algo, container, false);
        // The connectivity check runs before any Firestore request is issued below.
        new InternetChecker(getActivity()).showNoInternetDialog();


        // A fresh list on each view creation. onDestroyView clears the old one, and the new
        // adapter below wraps this instance.
        abanonya_user = new ArrayList<>();
        list = view.findViewById(R.id.list);
        tv_dates = view.findViewById(R.id.tvdates);
        playlayout = view.findViewById(R.id.playoutlayout);
        floatingActionButton = view.findViewById(R.id.gohome);
        cardStackView = view.findViewById(R.id.card_stack_view);
        playdate_btn = view.findViewById(R.id.playdate);
        rewinddate_btn = view.findViewById(R.id.rewinddate);
        resetdate_btn = view.findViewById(R.id.resetdates);

        // Reset on every view creation, so the counts of 2 and multiples of 8 in onCardSwiped
        // start again after each activity restart.
        ripe_count = 0;

        setupCardStack();

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        //instantiate the interstitial
        interstitialAd = new InterstitialAd(getActivity());

        //set the ad unit ID
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Create ad request
        AdRequest adRequest = new AdRequest.Builder().build();

        // Load ads into Interstitial Ads
        interstitialAd.loadAd(adRequest);

        // Reloading in onAdClosed keeps an ad ready for the next multiple-of-8 exhaustion. Clicks
        // and openings only call the base implementations.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();

            }
        });

        // Read once per view creation, so setPrefComingBack(true) further down only changes the
        // value seen by the next view creation.
        samp = SaveSharedPreference.getPrefComingBack(getActivity());

        abanonya_user.clear();

        firebaseAuth = FirebaseAuth.getInstance();


        // Receives isVIP's value at this moment, false on a first creation. Assigning isVIP later
        // in the subscription callbacks does not reach the adapter, because Boolean is immutable
        // and only the reference was passed.
        AbanonyaRecyclerAdapter = new ProfileListAdapter(abanonya_user, isVIP);
        // managerx already exists because setupCardStack ran earlier in this method.
        cardStackView.setLayoutManager(managerx);
        cardStackView.setAdapter(AbanonyaRecyclerAdapter);



        firebaseFirestore = FirebaseFirestore.getInstance();

        // Clears Firestore's local cache. The returned task is not awaited, and the reads below
        // are issued right after it.
        firebaseFirestore.clearPersistence();


        // Swipes the top card up programmatically in 200 ms with an accelerating curve. It reaches
        // onCardSwiped like a finger swipe, so it can also trigger pagination or the restart. The
        // setting is rebuilt on each click and replaces the previous one on managerx.
        playdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                        .setDirection(Direction.Top)
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .build();
                managerx.setSwipeAnimationSetting(setting);
                cardStackView.swipe();
            }
        });
        // Brings the previous card back from the bottom in 200 ms with a decelerating curve.
        // onCardRewound only logs, so ripe_count and the list stay unchanged.
        rewinddate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RewindAnimationSetting setting = new RewindAnimationSetting.Builder()
                        .setDirection(Direction.Bottom)
                        .setDuration(200)
                        .setInterpolator(new DecelerateInterpolator())
                        .build();
                managerx.setRewindAnimationSetting(setting);
                cardStackView.rewind();

            }

        });
        // Restarts the whole process into MainActivity through ProcessPhoenix, which ends this
        // fragment and every listener with it. The floating button below does the same with a
        // different toast.
        resetdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Toasty.normal(getActivity(), "App refreshing1", Toast.LENGTH_LONG).show();
                final Intent intent = new Intent(getActivity(), MainActivity.class);
                ProcessPhoenix.triggerRebirth(getActivity(), intent);

            }
        });
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Toasty.normal(getActivity(), "App refreshing2", Toast.LENGTH_LONG).show();
                final Intent intent = new Intent(getActivity(), MainActivity.class);
                ProcessPhoenix.triggerRebirth(getActivity(), intent);
            }
        });

        // Without a signed-in user nothing is loaded: no HUD is shown, no query runs and the stack
        // stays empty.
        if (firebaseAuth.getCurrentUser() != null) {

            // Not cancellable. It is dismissed by the first added profile of the first page, by an
            // empty or failed first page, or by a failed read of the user's own document or of
            // either subscription collection. A failed read of support/available and an empty
            // gender leave it showing.
            final   KProgressHUD progressDialog = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please Wait ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();

            // Independent of the chain below and not ordered with it, so the dialogs may pass
            // flutterwave_enabled as null if they open before this read completes.
            firebaseFirestore.collection("payments").document("constants")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    flutterwave_enabled = String.valueOf(document.getData().get("flutterwave_enabled"));

                                }

                            }
                        }
                    });

            // Start of the chain that leads to the cards. Each step is issued from the previous
            // step's callback, so they run strictly in order: availability counts, own profile,
            // VIPPaidUsers, and then VIPPaidSubscribers when needed. A failed read or a missing
            // support/available document ends the chain here.
            firebaseFirestore.collection("support").document("available")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    //Men available
                                    DecimalFormat formatter = new DecimalFormat("###,###,###,###,###");

                                    // The pattern groups whole numbers in threes with the default
                                    // locale's separator and has no decimal places, e.g. 12500
                                    // becomes 12,500 in an English locale.
                                    men_available = formatter.format (document.getData().get("men_available_new"));
                                    //women available
                                    women_available = formatter.format (document.getData().get("women_available_new"));

                                    // The signed-in user's uid is the document id of their own
                                    // Users document.
                                    final String user_id = firebaseAuth.getCurrentUser().getUid();

                                    // load the current user's profile to find out who they want to see
                                    firebaseFirestore.collection("Users").document(user_id)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(Task<DocumentSnapshot> task) {
                                                    // A missing own document skips everything else and
                                                    // leaves the HUD showing; only a failed read reaches
                                                    // the dismissal below.
                                                    if (task.isSuccessful()) {
                                                        DocumentSnapshot document = task.getResult();
                                                        if (document.exists()) {
                                                            // gender and seek are cast to String, so the chain
                                                            // depends on these fields being stored as strings.
                                                            gender_ = (String) document.getData().get("gender");
                                                            seek_p = (String) document.getData().get("seek");

                                                            // sending profile details for OneSignal to use
                                                            OneSignal.setExternalUserId((String) document.getData().get("reg_phonenumber"), new OneSignal.OSExternalUserIdUpdateCompletionHandler() {
                                                                @Override
                                                                public void onComplete(JSONObject results) {
                                                                }
                                                            });

                                                            // Builds OneSignal tags from the user's document.
                                                            // JSONObject.put with a null value removes the key
                                                            // instead of storing it, so a missing field simply
                                                            // produces no tag.
                                                            JSONObject tags = new JSONObject();
                                                            try {
                                                                tags.put("gender", gender_);
                                                                tags.put("seeking", seek_p);
                                                                tags.put("name", (String) document.getData().get("name"));
                                                                tags.put("dob", (String) document.getData().get("dob"));
                                                                tags.put("reg_phonenumber", (String) document.getData().get("reg_phonenumber"));
                                                                tags.put("alt_phonenumber",(String) document.getData().get("phonenumber"));
                                                                tags.put("user_id", (String) document.getData().get("user_id"));
                                                                tags.put("location",(String) document.getData().get("location"));
                                                                tags.put("country",(String) document.getData().get("country"));
                                                                tags.put("about_u", (String) document.getData().get("about_u"));
                                                                tags.put("interests",(String) document.getData().get("interests"));

                                                            } catch (final JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            // Sends all the profile tags at once; the vip_status
                                                            // tag is sent separately once the subscription is
                                                            // known.
                                                            OneSignal.sendTags(tags);

                                                            // AppsFlyer event parameters: phone number, user id
                                                            // and name, each cast to String from the same
                                                            // document.
                                                            Map<String, Object> afValues = new HashMap<>();
                                                            afValues.put("af_param_1",(String) document.getData().get("reg_phonenumber"));
                                                            afValues.put("af_param_2", (String) document.getData().get("user_id"));
                                                            afValues.put("af_param_3", (String) document.getData().get("name"));

                                                            // Logs an af_content_view event each time this view
                                                            // loads its data for a signed-in user with an
                                                            // existing profile.
                                                            AppsFlyerLib.getInstance().logEvent(getActivity(), "af_content_view",afValues);


                                                            if(!TextUtils.isEmpty(gender_)){
                                                                // show the opposite gender and its availability count
                                                                if(gender_.equalsIgnoreCase("Man")){

                                                                    // Only this branch and the Woman branch set gender_p
                                                                    // and the label; any other own gender goes on to the
                                                                    // queries with gender_p unchanged.
                                                                    gender_p = "Woman"; // set the seek var accordingly

                                                                    // A null or empty count gives the bare "Women
                                                                    // Available" text.
                                                                    if(women_available == null || women_available.isEmpty() ){
                                                                        tv_dates.setText("Women Available");
                                                                    }else {
                                                                        tv_dates.setText("Women Available: " + women_available);
                                                                    }
                                                                    tv_dates.setVisibility(View.VISIBLE);

                                                                }else if(gender_.equalsIgnoreCase("Woman")){

                                                                    gender_p = "Man"; // set the seek var accordingly
                                                                    if(men_available == null || men_available.isEmpty() ){
                                                                        tv_dates.setText("Men Available");
                                                                    }else {
                                                                        tv_dates.setText("Men Available: " + men_available);
                                                                    }
                                                                    tv_dates.setVisibility(View.VISIBLE);

                                                                }

                                                                // Window for usersQuery, computed in the same way as
                                                                // in loadMoreDates. For example, offsets of -7 and 1
                                                                // would cover users whose last_login lies between
                                                                // seven days ago and one day ahead, measured from
                                                                // this moment.
                                                                Calendar  windowEnd = Calendar.getInstance();
                                                                windowEnd.add(Calendar.DAY_OF_MONTH, ApiLimits.maxOffset);
                                                                Log.d("DATEDX", windowEnd.toString());
                                                                Log.d("DATEDXo1e", windowEnd.getTime().toString());

                                                                Calendar windowStart = Calendar.getInstance();
                                                                windowStart.add(Calendar.DAY_OF_MONTH, ApiLimits.minOffset);
                                                                Log.d("DATEDXo11e", windowStart.getTime().toString());

                                                                // No status filter and no ordering, so this listener
                                                                // watches every user of gender_p inside the window,
                                                                // including those the card queries skip.
                                                                Query usersQuery = firebaseFirestore.collection("Users")
                                                                        .whereEqualTo("gender", gender_p)
                                                                        .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                                                                        .whereLessThanOrEqualTo("last_login", windowEnd.getTime());

                                                                // It never changes the card list. Any change among
                                                                // the watched users only re-shows the controls, and
                                                                // only after a page has loaded. Because later
                                                                // first-page events hide the controls, this is the
                                                                // path that shows them again.
                                                                usersListener = usersQuery.addSnapshotListener(new EventListener<QuerySnapshot>() {

                                                                    @Override
                                                                    public void onEvent(QuerySnapshot value,
                                                                                        FirebaseFirestoreException e) {
                                                                        // On an error the event is logged and dropped; value
                                                                        // is null in that case and is not read.
                                                                        if (e != null) {

                                                                            Log.w("TAGO", "listen:error", e);
                                                                            return;
                                                                        }

                                                                        // All three change types get the same check; the
                                                                        // switch keeps them separate without acting on them
                                                                        // differently.
                                                                        for (DocumentChange dc : value.getDocumentChanges()) {
                                                                            switch (dc.getType()) {
                                                                                case ADDED:
                                                                                    if(isdoneloading && playlayout.getVisibility() != View.VISIBLE) {
                                                                                        // show the controls again once the first page has loaded
                                                                                        playlayout.setVisibility(View.VISIBLE);
                                                                                    }

                                                                                    break;
                                                                                case MODIFIED:
                                                                                    if(isdoneloading && playlayout.getVisibility() != View.VISIBLE) {
                                                                                        // show the controls again once the first page has loaded
                                                                                        playlayout.setVisibility(View.VISIBLE);
                                                                                    }
                                                                                    break;
                                                                                case REMOVED:
                                                                                    if(isdoneloading && playlayout.getVisibility() != View.VISIBLE) {
                                                                                        // show the controls again once the first page has loaded
                                                                                        playlayout.setVisibility(View.VISIBLE);
                                                                                    }
                                                                                    break;
                                                                            }
                                                                        }

                                                                    }
                                                                });






                                                                // Checked again because the user may have signed out
                                                                // while the earlier reads were running.
                                                                if(firebaseAuth.getCurrentUser() !=null){

                                                                    final String user_id = firebaseAuth.getCurrentUser().getUid();


                                                                    // check the user's subscription before loading the feed
                                                                    firebaseFirestore.collection("VIPPaidUsers").document(user_id)
                                                                            .get()
                                                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                                @Override
                                                                                public void onComplete(Task<DocumentSnapshot> task) {
                                                                                    // A failed VIPPaidUsers read ends the chain with an
                                                                                    // error toast; a missing document falls through to
                                                                                    // the VIPPaidSubscribers check.
                                                                                    if (task.isSuccessful()) {
                                                                                        DocumentSnapshot document = task.getResult();
                                                                                        if (document.exists()) {

                                                                                            // An existing VIPPaidUsers document alone makes the
                                                                                            // user VIP, with no expiry check.
                                                                                            isVIP = true;
                                                                                            isVIP1 = true;

                                                                                            // With isVIP and isVIP1 both just set true, both
                                                                                            // !isVIP2 && !isVIP1 and !isVIP are false. The test
                                                                                            // is false, so control goes on to the samp check.
                                                                                            if(!isVIP2 && !isVIP1 || !isVIP){
                                                                                                if(!isVIP){
                                                                                                    Calendar windowEnd = Calendar.getInstance();
                                                                                                    windowEnd.add(Calendar.DAY_OF_MONTH, 30);
                                                                                                    Log.d("DATEDX", windowEnd.toString());
                                                                                                    Log.d("DATEDX", windowEnd.getTime().toString());

                                                                                                    Calendar windowStart = Calendar.getInstance();
                                                                                                    windowStart.add(Calendar.DAY_OF_MONTH, ApiLimits.minOffset);
                                                                                                    Log.d("DATEDXo1", windowStart.getTime().toString());

                                                                                                    firstQuery = firebaseFirestore.collection("Users")
                                                                                                            .whereEqualTo("gender", gender_p)
                                                                                                            .whereEqualTo("status", "active")
                                                                                                            .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                                                                                                            .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                                                                                                            .limit(8);

                                                                                                    JSONObject tags = new JSONObject();
                                                                                                    try {
                                                                                                        tags.put("vip_status", "false");
                                                                                                    } catch (JSONException e2) {
                                                                                                        e2.printStackTrace();
                                                                                                    }
                                                                                                    OneSignal.sendTags(tags);
                                                                                                    showVipSubscriptionDialog();
                                                                                                }
                                                                                            }else if(samp){

                                                                                                //VIP USERS PATH
                                                                                                if(isVIP){

                                                                                                    // Window for the returning VIP user's first page, in
                                                                                                    // the same form as loadMoreDates uses.
                                                                                                    Calendar  windowEnd = Calendar .getInstance ();
                                                                                                    windowEnd.add(Calendar.DAY_OF_MONTH, ApiLimits.maxOffset);
                                                                                                    Log.d("DATEDX", windowEnd.toString());
                                                                                                    Log.d("DATEDXo1", windowEnd.getTime().toString());

                                                                                                    Calendar windowStart = Calendar.getInstance();
                                                                                                    windowStart.add(Calendar.DAY_OF_MONTH, ApiLimits.minOffset);
                                                                                                    Log.d("DATEDXo11", windowStart.getTime().toString());

                                                                                                    // Ordered newest first with limit 8, which matches
                                                                                                    // loadMoreDates, so lastVisible from this page is a
                                                                                                    // valid starting point for the next page.
                                                                                                    firstQuery = firebaseFirestore.collection("Users")
                                                                                                            .whereEqualTo("gender", gender_p)
                                                                                                            .whereEqualTo("status", "active")
                                                                                                            .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                                                                                                            .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                                                                                                            .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                            .limit(8);

                                                                                                    // Marks the user as VIP in OneSignal. JSONException
                                                                                                    // from put is only printed.
                                                                                                    JSONObject tags = new JSONObject();
                                                                                                    try {
                                                                                                        tags.put("vip_status", "true");
                                                                                                    } catch (JSONException e) {
                                                                                                        e.printStackTrace();
                                                                                                    }
                                                                                                    OneSignal.sendTags(tags);

                                                                                                }

                                                                                            }else{
                                                                                                // Taken while the coming-back preference is false.
                                                                                                // It records the preference so later loads take the
                                                                                                // branch above.
                                                                                                SaveSharedPreference.setPrefComingBack(getActivity(), true);

                                                                                                // Same window as the returning-user branch; only the
                                                                                                // preference write and the missing vip_status tag
                                                                                                // differ.
                                                                                                Calendar  windowEnd = Calendar .getInstance ();
                                                                                                windowEnd.add(Calendar.DAY_OF_MONTH, ApiLimits.maxOffset);
                                                                                                Log.d("DATEDXo2", windowEnd.getTime().toString());

                                                                                                Calendar windowStart = Calendar.getInstance();
                                                                                                windowStart.add(Calendar.DAY_OF_MONTH, ApiLimits.minOffset);
                                                                                                Log.d("DATEDXo22", windowStart.getTime().toString());

                                                                                                // Newest first, like the branch above, so lastVisible
                                                                                                // is a cursor in the order loadMoreDates uses.
                                                                                                firstQuery = firebaseFirestore.collection("Users")
                                                                                                        .whereEqualTo("gender", gender_p)
                                                                                                        .whereEqualTo("status", "active")
                                                                                                        .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                                                                                                        .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                                                                                                        .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                        .limit(8);
                                                                                            }




                                                                                            // Activity-scoped, so Firestore detaches it when the
                                                                                            // activity stops. No handle is kept, so
                                                                                            // onDestroyView cannot remove it and the activity
                                                                                            // scope is what ends it. Each event may update
                                                                                            // lastVisible, the list and the controls.
                                                                                            firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                @Override
                                                                                                public void onEvent(QuerySnapshot snapshots,
                                                                                                                    FirebaseFirestoreException e) {
                                                                                                    // A null snapshot means the listener reported an
                                                                                                    // error; nothing is loaded, the HUD is dismissed
                                                                                                    // and the error shown, and the flag below still flips.
                                                                                                    if (snapshots != null) {

                                                                                                        // The first event with documents sets the cursor and
                                                                                                        // the count. For example, eight results put the
                                                                                                        // eighth document in lastVisible and set
                                                                                                        // counted_dates to 8.
                                                                                                        if (isFirstPageFirstLoad && !snapshots.isEmpty()) {

                                                                                                            // remember the last document for the next page
                                                                                                            lastVisible = snapshots.getDocuments().get(snapshots.size() - 1);
                                                                                                            // Replaces the count instead of adding to it, so
                                                                                                            // each first page starts the total afresh.
                                                                                                            counted_dates = snapshots.size();
                                                                                                            Log.d("DATEDXcc", String.valueOf(counted_dates));
                                                                                                            playlayout.setVisibility(View.VISIBLE);
                                                                                                            isdoneloading = true;

                                                                                                        }else{
                                                                                                            // Later events also land here, because
                                                                                                            // isFirstPageFirstLoad is false by then. Any change
                                                                                                            // to this page's results therefore hides the
                                                                                                            // controls until usersListener shows them again.
                                                                                                            playlayout.setVisibility(View.GONE);
                                                                                                            // An empty first page has no ADDED change that would dismiss the HUD.
                                                                                                            progressDialog.dismiss();
                                                                                                        }
                                                                                                        // add newly loaded profiles to the stack
                                                                                                        for (DocumentChange doc : snapshots.getDocumentChanges()) {
                                                                                                            if (doc.getType() == DocumentChange.Type.ADDED) {

                                                                                                                UserProfile userProfile = doc.getDocument().toObject(UserProfile.class);

                                                                                                                // During the first event results are appended in
                                                                                                                // query order, so the stack shows the newest login
                                                                                                                // first when the query is ordered.
                                                                                                                if(isFirstPageFirstLoad){
                                                                                                                    abanonya_user.add(userProfile);

                                                                                                                }else {
                                                                                                                    // Documents that newly enter this page's results
                                                                                                                    // later go to the front of the list rather than the
                                                                                                                    // end.
                                                                                                                    abanonya_user.add(0, userProfile);

                                                                                                                }
                                                                                                                AbanonyaRecyclerAdapter.notifyDataSetChanged();

                                                                                                                progressDialog.dismiss();
                                                                                                            }

                                                                                                        }

                                                                                                    } else {
                                                                                                        // An error event carries no snapshot.
                                                                                                        progressDialog.dismiss();
                                                                                                        Toasty.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                                                                                                    }

                                                                                                    // The first event ends the first-load phase whatever
                                                                                                    // it carried, data or an error.
                                                                                                    isFirstPageFirstLoad = false;
                                                                                                }
                                                                                            });



                                                                                        }else{
                                                                                            // Cleared before the second read. That read's
                                                                                            // callback decides the final value and attaches the
                                                                                            // first-page listener.
                                                                                            isVIP = false;

                                                                                            // Second subscription source, read only when no
                                                                                            // VIPPaidUsers document exists. Its task failure is
                                                                                            // the only path in this branch that dismisses the
                                                                                            // HUD without a snapshot event.
                                                                                            firebaseFirestore.collection("VIPPaidSubscribers").document(user_id)
                                                                                                    .get()
                                                                                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                                                        @Override
                                                                                                        public void onComplete(Task<DocumentSnapshot> task) {
                                                                                                            if (task.isSuccessful()) {
                                                                                                                DocumentSnapshot document = task.getResult();

                                                                                                                if (document.exists()) {

                                                                                                                    // The stored value goes through its text form, so a
                                                                                                                    // stored 12 becomes the Integer 12.
                                                                                                                    days_left = Integer.valueOf(String.valueOf(document.getData().get("days_left")));

                                                                                                                    Log.d("DAYS LEFT NOW FRAGMENT", String.valueOf(days_left));


                                                                                                                    // For example, -3 counts as expired; 0, 7 and -10000
                                                                                                                    // do not, and go to the active branch.
                                                                                                                    if(days_left < 0 && days_left > -10000){
                                                                                                                        // subscription expired
                                                                                                                        isVIP =false;

                                                                                                                        Calendar windowEnd = Calendar.getInstance();
                                                                                                                        windowEnd.add(Calendar.DAY_OF_MONTH, ApiLimits.maxOffset);
                                                                                                                        Log.d("DATEDX", windowEnd.toString());
                                                                                                                        Log.d("DATEDXo3", windowEnd.getTime().toString());

                                                                                                                        Calendar windowStart = Calendar.getInstance();
                                                                                                                        windowStart.add(Calendar.DAY_OF_MONTH, ApiLimits.minOffset);
                                                                                                                        Log.d("DATEDXo33", windowStart.getTime().toString());

                                                                                                                        // The expired branch filters last_login between two
                                                                                                                        // fixed instants, parsed with this English-locale
                                                                                                                        // pattern, instead of the ApiLimits window. This
                                                                                                                        // query has no orderBy.
                                                                                                                        SimpleDateFormat format = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);
                                                                                                                        try {
                                                                                                                            firstQuery = firebaseFirestore.collection("Users")
                                                                                                                                    .whereEqualTo("gender", gender_p)
                                                                                                                                    .whereEqualTo("status", "active")
                                                                                                                                    .whereGreaterThanOrEqualTo("last_login", format.parse("23 Mar 2021 23:56"))
                                                                                                                                    .whereLessThanOrEqualTo("last_login", format.parse("27 Mar 2021 23:56"))
                                                                                                                                    .limit(8);
                                                                                                                        } catch (ParseException e1) {
                                                                                                                            e1.printStackTrace();
                                                                                                                        }

                                                                                                                        // Expired subscribers get the distinct tag value
                                                                                                                        // "expired", not "false", and then see the
                                                                                                                        // subscription dialog.
                                                                                                                        JSONObject tags = new JSONObject();
                                                                                                                        try {
                                                                                                                            tags.put("vip_status", "expired");
                                                                                                                        } catch (JSONException e1) {
                                                                                                                            e1.printStackTrace();
                                                                                                                        }
                                                                                                                        OneSignal.sendTags(tags);
                                                                                                                        showVipSubscriptionDialog();


                                                                                                                    }else{
                                                                                                                        // An active subscription sets all VIP flags that
                                                                                                                        // this branch uses, and the test below then
                                                                                                                        // evaluates to false as in the VIPPaidUsers path.
                                                                                                                        isVIP = true;
                                                                                                                        isVIP2 = true;
                                                                                                                        // With isVIP and isVIP2 just set true, the test is
                                                                                                                        // false and control goes on to the samp check.
                                                                                                                        if(!isVIP2 && !isVIP1 || !isVIP){
                                                                                                                            if(!isVIP){

                                                                                                                                Calendar windowEnd = Calendar.getInstance();
                                                                                                                                windowEnd.add(Calendar.DAY_OF_MONTH, ApiLimits.maxOffset);
                                                                                                                                Log.d("DATEDXo6", windowEnd.getTime().toString());

                                                                                                                                Calendar windowStart = Calendar.getInstance();
                                                                                                                                windowStart.add(Calendar.DAY_OF_MONTH, ApiLimits.minOffset);
                                                                                                                                Log.d("DATEDXo66", windowStart.getTime().toString());

                                                                                                                                firstQuery = firebaseFirestore.collection("Users")
                                                                                                                                        .whereEqualTo("gender", gender_p)
                                                                                                                                        .whereEqualTo("status", "active")
                                                                                                                                        .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                                                                                                                                        .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                                                                                                                                        .limit(8);


                                                                                                                                JSONObject tags = new JSONObject();
                                                                                                                                try {
                                                                                                                                    tags.put("vip_status", "false");
                                                                                                                                } catch (JSONException e1) {
                                                                                                                                    e1.printStackTrace();
                                                                                                                                }
                                                                                                                                OneSignal.sendTags(tags);
                                                                                                                                showVipSubscriptionDialog();

                                                                                                                            }

                                                                                                                        }else if(samp){

                                                                                                                            // isVIP was set true just above, so a returning
                                                                                                                            // active subscriber always gets the ordered VIP
                                                                                                                            // query and the "true" tag.
                                                                                                                            if(isVIP){

                                                                                                                                Calendar windowEnd = Calendar.getInstance();
                                                                                                                                windowEnd.add(Calendar.DAY_OF_MONTH, ApiLimits.maxOffset);
                                                                                                                                Log.d("DATEDXo4", windowEnd.getTime().toString());

                                                                                                                                Calendar windowStart = Calendar.getInstance();
                                                                                                                                windowStart.add(Calendar.DAY_OF_MONTH, ApiLimits.minOffset);
                                                                                                                                Log.d("DATEDXo44", windowStart.getTime().toString());

                                                                                                                                // Ordered newest first with limit 8, so the cursor
                                                                                                                                // it yields lines up with loadMoreDates.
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
                                                                                                                                } catch (JSONException e1) {
                                                                                                                                    e1.printStackTrace();
                                                                                                                                }
                                                                                                                                OneSignal.sendTags(tags);

                                                                                                                            }

                                                                                                                        }else{

                                                                                                                            // First load with the preference false: it is
                                                                                                                            // recorded for later loads, and the page is ordered
                                                                                                                            // newest first as above.
                                                                                                                            SaveSharedPreference.setPrefComingBack(getActivity(), true);

                                                                                                                            // First load for an active subscriber: the window
                                                                                                                            // matches the other VIP queries, and no vip_status
                                                                                                                            // tag is sent on this path.
                                                                                                                            Calendar windowEnd = Calendar.getInstance();
                                                                                                                            windowEnd.add(Calendar.DAY_OF_MONTH, ApiLimits.maxOffset);
                                                                                                                            Log.d("DATEDXo5", windowEnd.getTime().toString());

                                                                                                                            Calendar windowStart = Calendar.getInstance();
                                                                                                                            windowStart.add(Calendar.DAY_OF_MONTH, ApiLimits.minOffset);
                                                                                                                            Log.d("DATEDXo55", windowStart.getTime().toString());

                                                                                                                            firstQuery = firebaseFirestore.collection("Users")
                                                                                                                                    .whereEqualTo("gender", gender_p)
                                                                                                                                    .whereEqualTo("status", "active")
                                                                                                                                    .whereGreaterThanOrEqualTo("last_login", windowStart.getTime())
                                                                                                                                    .whereLessThanOrEqualTo("last_login", windowEnd.getTime())
                                                                                                                                    .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                                                                    .limit(8);

                                                                                                                        }


                                                                                                                    }

                                                                                                                } else {

                                                                                                                    // never subscribed
                                                                                                                    isVIP = false;

                                                                                                                    // No subscriber document: handled like an expired
                                                                                                                    // subscription, except that the tag sent is "false"
                                                                                                                    // instead of "expired".
                                                                                                                    Calendar  windowEnd = Calendar .getInstance ();
                                                                                                                    windowEnd.add(Calendar.DAY_OF_MONTH, ApiLimits.maxOffset);
                                                                                                                    Log.d("DATEDXo7", windowEnd.getTime().toString());

                                                                                                                    Calendar windowStart = Calendar.getInstance();
                                                                                                                    windowStart.add(Calendar.DAY_OF_MONTH, ApiLimits.minOffset);
                                                                                                                    Log.d("DATEDXo77", windowStart.getTime().toString());

                                                                                                                    // Same fixed-range query as the expired branch,
                                                                                                                    // built with the same pattern and locale.
                                                                                                                    SimpleDateFormat format = new SimpleDateFormat("dd MMMMM yyyy HH:mm", Locale.ENGLISH);
                                                                                                                    try {
                                                                                                                        firstQuery = firebaseFirestore.collection("Users")
                                                                                                                                .whereEqualTo("gender", gender_p)
                                                                                                                                .whereEqualTo("status", "active")
                                                                                                                                .whereGreaterThanOrEqualTo("last_login", format.parse("23 Mar 2021 23:56"))
                                                                                                                                .whereLessThanOrEqualTo("last_login", format.parse("27 Mar 2021 23:56"))
                                                                                                                                .limit(8);
                                                                                                                    } catch (ParseException e1) {
                                                                                                                        e1.printStackTrace();
                                                                                                                    }


                                                                                                                    // Tag and dialog for a user with no subscription
                                                                                                                    // record.
                                                                                                                    JSONObject tags = new JSONObject();
                                                                                                                    try {
                                                                                                                        tags.put("vip_status", "false");
                                                                                                                    } catch (JSONException e1) {
                                                                                                                        e1.printStackTrace();
                                                                                                                    }
                                                                                                                    OneSignal.sendTags(tags);
                                                                                                                    showVipSubscriptionDialog();

                                                                                                                }


                                                                                                                // Same handling as the listener attached after a
                                                                                                                // VIPPaidUsers match. It runs for each successful
                                                                                                                // VIPPaidSubscribers read, whichever of the three
                                                                                                                // branches above chose firstQuery.
                                                                                                                firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                                    @Override
                                                                                                                    public void onEvent(QuerySnapshot snapshots,
                                                                                                                                        FirebaseFirestoreException e) {
                                                                                                                        if (snapshots != null) {

                                                                                                                            // As in the other first-page listener: only the
                                                                                                                            // first non-empty event sets lastVisible,
                                                                                                                            // counted_dates and isdoneloading.
                                                                                                                            if (isFirstPageFirstLoad && !snapshots.isEmpty()) {

                                                                                                                                // remember the last document for the next page
                                                                                                                                lastVisible = snapshots.getDocuments().get(snapshots.size() - 1);
                                                                                                                                counted_dates = snapshots.size();
                                                                                                                                playlayout.setVisibility(View.VISIBLE);
                                                                                                                                isdoneloading = true;
                                                                                                                            }else{
                                                                                                                                playlayout.setVisibility(View.GONE);
                                                                                                                                // An empty first page has no ADDED change that would dismiss the HUD.
                                                                                                                                progressDialog.dismiss();
                                                                                                                            }
                                                                                                                            // add newly loaded profiles to the stack
                                                                                                                            for (DocumentChange doc : snapshots.getDocumentChanges()) {
                                                                                                                                if (doc.getType() == DocumentChange.Type.ADDED) {

                                                                                                                                    UserProfile userProfile = doc.getDocument().toObject(UserProfile.class);


                                                                                                                                    // First-event results are appended; later ADDED
                                                                                                                                    // changes go to index 0.
                                                                                                                                    if(isFirstPageFirstLoad){
                                                                                                                                        abanonya_user.add(userProfile);

                                                                                                                                    }else {
                                                                                                                                        abanonya_user.add(0, userProfile);

                                                                                                                                    }
                                                                                                                                    AbanonyaRecyclerAdapter.notifyDataSetChanged();

                                                                                                                                    progressDialog.dismiss();
                                                                                                                                }

                                                                                                                            }

                                                                                                                        } else {
                                                                                                                            // An error event carries no snapshot.
                                                                                                                            progressDialog.dismiss();
                                                                                                                            Toasty.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                                                                                                                        }

                                                                                                                        // Cleared after every event, so only the first event
                                                                                                                        // counts as the first load.
                                                                                                                        isFirstPageFirstLoad = false;
                                                                                                                    }
                                                                                                                });


                                                                                                            } else {

                                                                                                                // The exception is non-null for an unsuccessful
                                                                                                                // task, but its message may be null, which shows as
                                                                                                                // "Error: null". The HUD is dismissed on this path.
                                                                                                                String error = task.getException().getMessage();
                                                                                                                Toasty.error(container.getContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                                                                progressDialog.dismiss();

                                                                                                            }
                                                                                                        }
                                                                                                    });



                                                                                        }

                                                                                    } else {

                                                                                        String error = task.getException().getMessage();
                                                                                        // Same dependency on container as the
                                                                                        // subscriber-read error, and the HUD is dismissed
                                                                                        // here as well.
                                                                                        Toasty.error(container.getContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                                        progressDialog.dismiss();


                                                                                    }
                                                                                }
                                                                            });
                                                                }
                                                            }

                                                        }

                                                    } else {
                                                        String error = task.getException().getMessage();
                                                        // Like the subscription-read failures, this one
                                                        // dismisses the HUD.
                                                        Toasty.error(   getActivity(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                        progressDialog.dismiss();

                                                    }
                                                }
                                            });
                                }

                            }
                        }
                    });
        }

        // Pagination trigger for scrolling: it fires when list cannot scroll further down and the
        // card adapter holds at least 8 items. For example, 8 loaded cards pass the test and 7 do
        // not, so a short last page never triggers it.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // reached the bottom of the list
                if (Boolean.valueOf(!recyclerView.canScrollVertically(1)) && AbanonyaRecyclerAdapter.getItemCount() >= 8 ) {

                    // VIP users load the next page in place; the list is cleared first, so the
                    // count drops to zero until that page arrives.
                    if(isVIP){

                        loadMoreDates();

                    }else{
                        // Non-VIP users get the posted restart, the "false" tag and the
                        // subscription dialog, just as when their stack runs out in onCardSwiped.
                        System.gc();
                        final Handler handler = new Handler();
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                final Intent intent = getActivity().getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // restart the activity without animation

                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();

                                getActivity().overridePendingTransition(0, 0);
                                startActivity(intent);
                            }
                        });
                        // Sent on every qualifying scroll event, so the same tag may be sent more
                        // than once before the restart runs.
                        JSONObject tags = new JSONObject();
                        try {
                            tags.put("vip_status", "false");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        OneSignal.sendTags(tags);
                        showVipSubscriptionDialog();




                    }




                }

            }
        });




        return view;
    }

    /**
     * Empties the card list and removes the two listeners this class keeps handles to. The
     * activity-scoped first-page listeners are detached by Firestore when the activity stops.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        System.gc();
        // The list and adapter outlive the view, so clearing them here drops the loaded profiles
        // before the next onCreateView creates new ones.
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();

        // stop listening for user updates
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
     * Interface for activities that host this fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
