/*
 * Runs a VIP-gated partner search over Firestore "Users" documents and shows each page of matches
 * as a vertical swipe card stack. onCreateView binds the search form (a seek spinner and two age
 * number pickers), builds the card stack and an interstitial ad, and starts two lookups that fill
 * flutterwave_enabled and isVIP. The search button calls searchDates only when isVIP is set.
 * searchDates reads the current user's gender, searches for the other of "Man"/"Woman" and opens a
 * live query of 8 profiles into hook_user, the list the card adapter is built on. Swiping past the
 * last card calls loadNextDates, which continues after lastVisible; an empty next page restarts
 * searchDates from the first page, and onDestroyView removes both stored listeners.
 */
package com.dallatra.bemydatecameroon.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.michaelmuenzer.android.scrollablennumberpicker.ScrollableNumberPicker;
import com.michaelmuenzer.android.scrollablennumberpicker.ScrollableNumberPickerListener;
import com.onesignal.OneSignal;
import com.dallatra.bemydatecameroon.R;
import com.dallatra.bemydatecameroon.WelcomeActivityVIP;
import com.dallatra.bemydatecameroon.adapter.ProfileListAdapter;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.connections.ApiLimits;
import com.dallatra.bemydatecameroon.models.UserProfile;
import com.shawnlin.numberpicker.NumberPicker;
import com.dallatra.bemydatecameroon.SearchableSpinner.SearchableSpinner;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.RewindAnimationSetting;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;
import com.yuyakaido.android.cardstackview.SwipeableMethod;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CardStackListener so the layout manager made in configureCardStack reports card
 * events back to this fragment; of those callbacks only onCardSwiped has a body.
 */
public class SearchFragment extends Fragment implements CardStackListener {

    private SearchableSpinner searchableSpinner;
    private SearchableSpinner searchableSpinner_seek;
    private SearchableSpinner searchableSpinner_color;
    private Button search_btn_;
    private ImageButton search_back_;
    private ScrollableNumberPicker fromNumberPicker;
    private ScrollableNumberPicker toNumberPicker;
    private ScrollView scrollView;
    private LottieAnimationView emptyitem;
    /**
     * seek_, from_age and to_age hold the last values read from the form, as Strings, before they
     * are passed to searchDates or loadNextDates, and district is set to "" each time.
     * flutterwave_enabled stays null until the payments/constants lookup in onCreateView
     * completes, and is forwarded as is to WelcomeActivityVIP.
     */
    private String district, seek_, from_age, to_age, color_, flutterwave_enabled;
    /**
     * These two pickers, not the ScrollableNumberPicker fields, supply the age range that the
     * search button and onCardSwiped read through getValue().
     */
    private NumberPicker numberPicker_from, numberPicker_to;
    private LinearLayout linearLayout;
    private LinearLayout play_btns;
    private ImageButton playdate_btn;
    private ImageButton rewinddate_btn;
    private ImageButton resetdate_btn;
    private Context context;
    private FirebaseAuth firebaseAuth;
    private TextView tv_dates;
    ListenerRegistration snapshotListener;
    /**
     * This holds the current results page's listener, removed before the next page or search and in
     * onDestroyView.
     */
    ListenerRegistration pageListener;
    /**
     * partnerGender is set only in searchDates and reused unchanged by loadNextDates, so a next
     * page is only meaningful after a searchDates call has got past the gender and age check.
     */
    String userGender, partnerGender;
    /**
     * The same list object is handed to ProfileListAdapter in onCreateView and is afterwards only
     * cleared or added to, never replaced. The page listeners, the reset and back buttons and
     * onDestroyView all change it in place.
     */
    private List<UserProfile> hook_user;
    private RecyclerView abanonya_list;
    private CardStackView cardStackView;
    private CardStackLayoutManager managerx;
    /**
     * Both start at 0 in onCreateView. ripe_count counts the swipes that reach the end of the
     * stack, and every fourth such swipe tries to show the interstitial.
     */
    private Integer objects_count_all;
    private Integer ripe_count;
    private ProfileListAdapter adapter;
    /**
     * The two keys under which onCreate reads mParam1 and mParam2 from the arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private SearchListener mListener;
    Bundle arguments;
    /**
     * Taken from the "isVIPx" argument, which is false when the key is absent, and passed to
     * ProfileListAdapter. The search gate uses isVIP, not this value.
     */
    Boolean vipArgument;
    InterstitialAd interstitialAd;
    private CardView cardView;
    private ProfileListAdapter AbanonyaRecyclerAdapter;
    private FirebaseFirestore firebaseFirestore;
    /**
     * lastVisible is the last document of the most recent page and is the cursor that
     * loadNextDates starts after.
     */
    private int queryDocSize;
    private DocumentSnapshot lastVisible;
    /**
     * isFirstPageFirstLoad is true from the start of searchDates until its page listener's first
     * event, and loadNextDates sets it back to true after a short page. isVIP stays false until
     * the VIP lookups in onCreateView complete, so taps before then get the subscribe dialog.
     */
    private Boolean isFirstPageFirstLoad = true, isVIP = false;
    private static String TAG = "SearchFragment";
    /**
     * Read from the VIPPaidSubscribers document; it decides isVIP when no VIPPaidUsers document
     * exists.
     */
    private Integer days_left;


    /**
     * The framework re-creates fragments through this no-argument constructor, so any input has to
     * come through getArguments().
     */
    public SearchFragment() {
        // Required empty public constructor
    }

    /**
     * Builds managerx with this fragment as its listener. Cards stack from the top with three
     * visible, each further card offset by 8 and scaled by 0.9. Only Top and Bottom swipes are
     * allowed and horizontal scrolling is off, so sideways drags do nothing. The swipe threshold
     * is 0.2 and the tilt is capped at 45 degrees. AutomaticAndManual lets both touch drags and
     * the swipe() call from the play button complete a swipe. It has to run before
     * cardStackView.setLayoutManager in onCreateView, which passes managerx.
     */
    private void configureCardStack() {
        managerx = new CardStackLayoutManager(getActivity(), this);
        managerx.setStackFrom(StackFrom.Top);
        managerx.setVisibleCount(3);
        managerx.setTranslationInterval(8.0F);
        managerx.setScaleInterval(0.9F);
        managerx.setSwipeThreshold(0.2F);
        managerx.setMaxDegree(45.0F);
        managerx.setDirections(Direction.VERTICAL);
        managerx.setCanScrollHorizontal(false);
        managerx.setCanScrollVertical(true);
        managerx.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);
    }

    /**
     * Shows a toast and returns false when the seek spinner has no selection. The search button
     * calls it before getSelectedItem().toString(), which would throw a NullPointerException on a
     * null selection.
     */
    private boolean validateSeekSelection() {
        if (searchableSpinner_seek.getSelectedItem() == null) {
            Toasty.normal(context, "Select What you Seek", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Shows a cancelable dialog whose positive button opens WelcomeActivityVIP with
     * flutterwave_enabled as an extra. That extra is null if the payments lookup has not completed
     * yet.
     */
    public void showVipDialog() {
        new FancyAlertDialog.Builder(getActivity()).setBackgroundColor(R.color.colorAccent).setImageRecourse(R.drawable.ic_update_black_24dp).setTextTitle("VIP Subscription").setTextSubTitle("You need to subscribe for a Daily/Weekly/Monthly package of VIP to enable our Search Functionality ").setBody("BeMyDate Management").setPositiveButtonText("Subscribe to VIP").setPositiveColor(R.color.colorPrimaryDark).setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
            @Override
            public void OnClick(View view, Dialog dialog) {
                Intent intent = new Intent(getActivity(), WelcomeActivityVIP.class);
                intent.putExtra("flutterwave_enabled", flutterwave_enabled);
                startActivity(intent);
            }
        }).setTitleGravity(FancyAlertDialog.TextGravity.CENTER).setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER).setBodyGravity(FancyAlertDialog.TextGravity.CENTER).setCancelable(true).build().show();
    }

    @Override
    public void onCardAppeared(View view, int i) {
    }

    /**
     * Called after each completed swipe. The direction is not checked, so swipes up and down are
     * treated the same.
     */
    @Override
    public void onCardSwiped(Direction swipeDirection) {
        // Swipe handling acts only when the adapter's item count equals managerx.getTopPosition().
        if (AbanonyaRecyclerAdapter.getItemCount() == managerx.getTopPosition()) {
            objects_count_all.intValue();
            managerx.getTopPosition();
            // For example, with 8 cards the 8th swipe moves the top position to 8, which matches
            // the item count and makes this the 1st counted swipe. Counts 4, 8, 12 and so on show
            // the interstitial only if it is loaded; otherwise a log line is written and the count
            // goes on, so the next try comes four counted swipes later.
            ripe_count = Integer.valueOf(ripe_count.intValue() + 1);
            if (ripe_count.intValue() % 4 == 0) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("CARD3", "Not loaded");
                }
            }

            // VIP users get the next page from the current form values, rebuilt the same way as in
            // the search button. Here the seek spinner is read without validateSeekSelection.
            if (isVIP) {
                this.district = "";
                this.seek_ = this.searchableSpinner_seek.getSelectedItem().toString();
                this.to_age = String.valueOf(this.numberPicker_to.getValue());
                this.from_age = String.valueOf(this.numberPicker_from.getValue());
                loadNextDates(this.district, this.seek_, this.from_age, this.to_age);
        } else {
                // Non-VIP users get the subscribe dialog, and the OneSignal tag vip_status is sent
                // with the string value "false".
                showVipDialog();
                JSONObject tags = new JSONObject();
                try {
                    tags.put("vip_status", "false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                OneSignal.sendTags(tags);
            }
        }
    }

    @Override
    public void onCardDragging(Direction swipeDirection, float f) {
    }

    /**
     * Starts a new search from the first page. It resets paging state, empties hook_user, hides
     * the form and shows a blocking progress HUD. It then fetches the current user's Users
     * document to learn their gender before any profile query runs. The card stack's visibility
     * before the fetch depends on AbanonyaRecyclerAdapter.getItemCount() read right after the
     * clear; the page listener sets it again when results arrive.
     */
    public void searchDates(final String district, final String seek, final String from_age, final String to_age) {
        // The reset makes the first snapshot of the new page query record lastVisible and append
        // its documents in query order.
        isFirstPageFirstLoad = true;
        //clear contents in the list
        hook_user.clear();

        scrollView.setVisibility(View.GONE);//That's the searchview

        tv_dates.setText("Dates Found .. ");

        if (AbanonyaRecyclerAdapter.getItemCount() == 0) {
            //No dates found

            abanonya_list.setVisibility(View.GONE);
            cardStackView.setVisibility(View.GONE);
        } else {
            //Dates found

            abanonya_list.setVisibility(View.GONE);
            cardStackView.setVisibility(View.VISIBLE);
            emptyitem.setVisibility(View.GONE);
        }

        // Because the HUD cannot be cancelled, it stays on screen until one of the dismiss calls
        // in the callbacks below runs.
        final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please Wait ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        // getCurrentUser() is used without a null check. The search button reaches this only with
        // isVIP true, and isVIP is only set inside lookups that run when a user is signed in.
        String current_user_id = firebaseAuth.getCurrentUser().getUid();
        firebaseFirestore.collection("Users").document(current_user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {

                if (task.isSuccessful()) {

                    DocumentSnapshot document = task.getResult();
                    if (!document.exists()) {// Nothing found
                        // A missing user document returns before the dismiss at the end of this
                        // callback, so it dismisses the progress dialog itself.
                        Toasty.error(getActivity(), "Error: Your profile was not found", Toast.LENGTH_LONG, true).show();
                        progressHud.dismiss();
                        return;
                    } else {
                        // gender is cast to String. If the field is missing, userGender is null,
                        // and the branch below falls to the age warning even when the ages are in
                        // order.
                        userGender = (String) document.getData().get("gender");


                        //Short out currentuser gender
                        if (userGender != null && Integer.parseInt(from_age) < (Integer.parseInt(to_age))) {

                            // The comparison ignores case. Any gender other than "Man", such as
                            // "woman" or "Other", searches for "Man". The age test before it is
                            // strict: 25 to 30 passes, but 30 to 30 and 40 to 25 do not.
                            // Integer.parseInt gets the String forms of the number picker values.
                            if (userGender.equalsIgnoreCase("Man")) {
                                partnerGender = "Woman";
                            } else {
                                partnerGender = "Man";
                            }

                            //Filtering contents to be loaded
                            Calendar offsetCal = Calendar.getInstance();
                            // The last_login window runs from today plus
                            // ApiLimits.defaultMinOffset days to today plus
                            // ApiLimits.defaultMaxOffset days. Both ends come from the device
                            // clock at the moment of the call.
                            offsetCal.add(Calendar.DATE, ApiLimits.defaultMaxOffset);
                            Log.d("DATEDX", offsetCal.toString());
                            Log.d("DATEDXo1e", offsetCal.getTime().toString());

                            Calendar offsetYesterdayCal = Calendar.getInstance();
                            offsetYesterdayCal.add(Calendar.DATE, ApiLimits.defaultMinOffset);
                            Log.d("DATEDXo11e", offsetYesterdayCal.getTime().toString());

                            // This registration is stored so the next search and onDestroyView
                            // can remove it. Its switch takes no action for any change type, so
                            // the listener only logs errors.
                            if (snapshotListener != null) {
                                snapshotListener.remove();
                            }
                            snapshotListener = firebaseFirestore.collection("Users")
                                    .whereEqualTo("gender", partnerGender)
                                    .whereGreaterThanOrEqualTo("last_login", offsetYesterdayCal.getTime())
                                    .whereLessThanOrEqualTo("last_login", offsetCal.getTime())
                                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                                        @Override
                                        public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                                            if (e != null) {
                                                Log.w("TAGO", "listen:error", e);
                                                return;
                                            }

                                            for (DocumentChange dc : snapshots.getDocumentChanges()) {
                                                switch (dc.getType()) {
                                                    case ADDED:
                                                    case MODIFIED:
                                                    case REMOVED:
                                                        break;
                                                }
                                            }

                                        }
                                    });

                            // This is the page query, 8 per page, newest last_login first. Age must
                            // lie from from_age to to_age, compared as Strings; the pickers give
                            // two-digit ages (18 to 99), so this is the numeric order. Documents
                            // keeping age as a number do not match, because Firestore comparison is
                            // type-sensitive. The previous page listener is removed first.
                            if (pageListener != null) {
                                pageListener.remove();
                            }
                            // This listener is registered with getActivity() as its scope, so
                            // Firestore also detaches it when the activity stops, apart from the
                            // explicit removals.
                            pageListener = firebaseFirestore.collection("Users").whereEqualTo("gender", partnerGender).whereEqualTo("seek", seek).whereEqualTo("status", "active").whereGreaterThanOrEqualTo("age", from_age).whereLessThanOrEqualTo("age", to_age).whereGreaterThanOrEqualTo("last_login", offsetYesterdayCal.getTime()).whereLessThanOrEqualTo("last_login", offsetCal.getTime()).orderBy("last_login", Query.Direction.DESCENDING).limit(8)
                                    .addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                        @Override
                                        public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException error) {

                                            // An error event arrives with a null snapshot and is
                                            // skipped, but isFirstPageFirstLoad is still cleared
                                            // afterwards.
                                            if (snapshot != null) {

                                                abanonya_list.setVisibility(View.GONE);
                                                cardStackView.setVisibility(View.VISIBLE);
                                                emptyitem.setVisibility(View.GONE);

                                                // isFirstPageFirstLoad is cleared after the first
                                                // event. A later non-empty snapshot of this live
                                                // query goes to neither branch; only an empty one
                                                // shows the toast and puts the search form back.
                                                if (isFirstPageFirstLoad && !snapshot.isEmpty()) {
                                                    // lastVisible becomes the page's last document, the
                                                    // 8th of a full page, and loadNextDates continues
                                                    // after it.
                                                    lastVisible = snapshot.getDocuments().get(snapshot.size() - 1);
                                                    play_btns.setVisibility(View.VISIBLE);
                                                    tv_dates.setText("Dates Found ..");
                                                    tv_dates.setVisibility(View.VISIBLE);
                                                } else if (snapshot.isEmpty()) {
                                                    //Nothing found step here

                                                    Toasty.normal(getActivity(), "No Search Results found", Toast.LENGTH_LONG).show();
                                                    // An empty first page brings no ADDED changes to
                                                    // dismiss the HUD, so this branch dismisses it
                                                    // itself after putting the form back.
                                                    abanonya_list.setVisibility(View.GONE);
                                                    cardStackView.setVisibility(View.GONE);
                                                    emptyitem.setVisibility(View.GONE);

                                                    play_btns.setVisibility(View.GONE);
                                                    tv_dates.setVisibility(View.GONE);
                                                    scrollView.setVisibility(View.VISIBLE);
                                                    hook_user.clear();
                                                    progressHud.dismiss();
                                                }

                                                // On the first event every page document arrives as
                                                // ADDED in query order and is appended. On later
                                                // events of this live query, a newly matching
                                                // profile is inserted at the front of hook_user
                                                // instead. The adapter is notified and the HUD
                                                // dismissed for each added document; dismissing an
                                                // already dismissed HUD again has no effect here.
                                                for (DocumentChange doc : snapshot.getDocumentChanges()) {
                                                    if (doc.getType() == DocumentChange.Type.ADDED) {
                                                        UserProfile profile = doc.getDocument().toObject(UserProfile.class);
                                                        if (isFirstPageFirstLoad) {
                                                            hook_user.add(profile);
                                                        } else {
                                                            hook_user.add(0, profile);
                                                        }
                                                        AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                                        progressHud.dismiss();
                                                    }
                                                }

                                            }

                                            // This runs after every event, error events included,
                                            // so only the very first event can take the first-page
                                            // branch above.
                                            isFirstPageFirstLoad = false;

                                        }
                                    });
                            // The progress dialog is dismissed by the results listener
                            return;

                        } else {

                            //Nothing found step here
                            Toasty.warning(context, "First/Start Age has to be lower", Toast.LENGTH_LONG, true).show();
                            // Reached when gender is missing or from_age is not below to_age. The
                            // form is shown again, and the dismiss at the end of the callback
                            // removes the HUD.
                            abanonya_list.setVisibility(View.GONE);
                            cardStackView.setVisibility(View.GONE);
                            emptyitem.setVisibility(View.GONE);

                            play_btns.setVisibility(View.GONE);
                            tv_dates.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                            hook_user.clear();
                        }


                    }
                } else {
                    // On a failed read the error message is shown in a toast. Control then reaches
                    // the shared dismiss below, so the HUD does not stay on screen.
                    String message = task.getException().getMessage();
                    Toasty.error(getActivity(), "Error: " + message, Toast.LENGTH_LONG, true).show();

                }
                progressHud.dismiss();
            }
        });
    }

    @Override
    public void onCardDisappeared(View view, int i) {

    }

    /**
     * Replaces the current cards with the page that follows lastVisible, using the same filters
     * and window as searchDates. It depends on partnerGender and lastVisible left by an earlier
     * searchDates. The district argument is only passed back to searchDates when the results run
     * out.
     */
    public void loadNextDates(String district, String seek, String from_age, String to_age) {
        // System.gc() is only a request to the runtime to collect garbage, and the runtime may
        // ignore it.
        System.gc();//Forcing memory cleanup

        play_btns.setVisibility(View.GONE);

        //clear contents in the list
        hook_user.clear();
        // The old page is removed and the adapter told before the query starts, so the stack is
        // empty while the HUD shows.
        AbanonyaRecyclerAdapter.notifyDataSetChanged();

        final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();

        //Filtering contents to be loaded
        Calendar offsetCal = Calendar.getInstance();
        offsetCal.add(Calendar.DATE, ApiLimits.defaultMaxOffset);
        Log.d("DATEDX", offsetCal.toString());
        Log.d("DATEDXo1e", offsetCal.getTime().toString());

        Calendar offsetYesterdayCal = Calendar.getInstance();
        // The window is recomputed from the clock, so a long session can shift its ends slightly
        // from those of the first page.
        offsetYesterdayCal.add(Calendar.DATE, ApiLimits.defaultMinOffset);
        Log.d("DATEDXo11e", offsetYesterdayCal.getTime().toString());

        // This page query keeps the first page's last_login window and age range. The previous page
        // listener is removed first.
        if (pageListener != null) {
            pageListener.remove();
        }
        pageListener = firebaseFirestore.collection("Users")
                .orderBy("last_login", Query.Direction.DESCENDING)
                .whereEqualTo("gender", partnerGender).whereEqualTo("seek", seek).whereEqualTo("status", "active").whereGreaterThanOrEqualTo("age", from_age).whereLessThanOrEqualTo("age", to_age)
                .whereGreaterThanOrEqualTo("last_login", offsetYesterdayCal.getTime()).whereLessThanOrEqualTo("last_login", offsetCal.getTime()).startAfter(lastVisible).limit(8)
                .addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException error) {

                        if (snapshot != null) {

                            // The found branch needs a non-empty page, isFirstPageFirstLoad false
                            // and a lastVisible that exists. A page of fewer than 8 documents, for
                            // example 5, sets isFirstPageFirstLoad back to true. Nothing in this
                            // method clears it again, so any later page event skips this branch
                            // and leaves lastVisible and the play buttons as they are.
                            if (!snapshot.isEmpty() && !isFirstPageFirstLoad && lastVisible.exists()) {
                                lastVisible = snapshot.getDocuments().get(snapshot.size() - 1);


                                if (snapshot.size() != 8) {
                                    isFirstPageFirstLoad = true;
                                }

                                play_btns.setVisibility(View.VISIBLE);
                                tv_dates.setText("Dates Found ..");
                                tv_dates.setVisibility(View.VISIBLE);

                            } else {
                                // An empty page means nothing follows lastVisible. The form is
                                // shown briefly, then searchDates runs again with the same
                                // arguments. It removes this listener through pageListener before
                                // opening a fresh first-page query, and hides the form again.
                                if (snapshot.isEmpty()) {
                                    //Nothing found step here
                                    Toasty.normal(getActivity(), "No More Search Results ...", Toast.LENGTH_LONG).show();
                                    abanonya_list.setVisibility(View.GONE);
                                    cardStackView.setVisibility(View.GONE);
                                    emptyitem.setVisibility(View.GONE);

                                    play_btns.setVisibility(View.GONE);
                                    tv_dates.setVisibility(View.GONE);
                                    scrollView.setVisibility(View.VISIBLE);
                                    hook_user.clear();
                                    progressHud.dismiss();
                                    searchDates(district, seek, from_age, to_age);//Reload dates from the first page
                                }
                            }

                            // Unlike the first page, added documents are always appended here. A
                            // non-empty page that takes neither branch above still fills hook_user
                            // and dismisses the HUD.
                            for (DocumentChange doc : snapshot.getDocumentChanges()) {
                                if (doc.getType() == DocumentChange.Type.ADDED) {
                                    UserProfile profile = doc.getDocument().toObject(UserProfile.class);
                                    hook_user.add(profile);
                                    AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                    progressHud.dismiss();
                                }
                            }
                        }

                    }
                });
    }


    @Override
    public void onCardRewound() {
    }

    @Override
    public void onCardCanceled() {
    }

    /**
     * Reads mParam1 and mParam2 only when arguments were supplied; otherwise both stay null.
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
     * Builds the whole screen in one pass: it binds views, fills the spinners, styles the age
     * pickers, sets up the card stack and ads, starts the payment and VIP lookups, and wires the
     * buttons. Several steps depend on earlier ones. context must be set before any toast that
     * uses it, hook_user must exist before ProfileListAdapter receives it, and configureCardStack
     * must run before setLayoutManager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        //CHeck Internet Connectivity
        InternetChecker internetController = new InternetChecker(getActivity());
        // The setup below neither waits for this check nor branches on its result.
        internetController.showNoInternetDialog();

        searchableSpinner = view.findViewById(R.id.searchDistrict);
        searchableSpinner_seek = view.findViewById(R.id.searchSeek);
        searchableSpinner_color = view.findViewById(R.id.searchColor);
        fromNumberPicker = view.findViewById(R.id.from_age);
        toNumberPicker = view.findViewById(R.id.to_age);
        search_btn_ = view.findViewById(R.id.search_btn);
        scrollView = view.findViewById(R.id.scrollview);
        emptyitem = view.findViewById(R.id.empty_item);
        search_back_ = view.findViewById(R.id.search_back);
        linearLayout = view.findViewById(R.id.search);
        play_btns = view.findViewById(R.id.playlayout);
        playdate_btn = view.findViewById(R.id.playdate);
        rewinddate_btn = view.findViewById(R.id.rewinddate);
        resetdate_btn = view.findViewById(R.id.resetdates);


        // Each spinner's items come from a string-array resource, and the same row layout serves
        // the closed view and the drop-down. Of the three, only the seek spinner is read by the
        // search code.
        List<String> districtlist = Arrays.asList(getResources().getStringArray(R.array.districts));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.districtsearchviewtext, districtlist);
        dataAdapter.setDropDownViewResource(R.layout.districtsearchviewtext);
        searchableSpinner.setAdapter(dataAdapter);

        List<String> colorlist = Arrays.asList(getResources().getStringArray(R.array.color));
        ArrayAdapter<String> dataAdapter_colorlist = new ArrayAdapter<String>(getActivity(), R.layout.districtsearchviewtext, colorlist);
        dataAdapter_colorlist.setDropDownViewResource(R.layout.districtsearchviewtext);
        searchableSpinner_color.setAdapter(dataAdapter_colorlist);


        List<String> list = Arrays.asList(getResources().getStringArray(R.array.seek));
        ArrayAdapter<String> dataAdapter_seek = new ArrayAdapter<String>(getActivity(), R.layout.districtsearchviewtext, list);
        dataAdapter_seek.setDropDownViewResource(R.layout.districtsearchviewtext);
        searchableSpinner_seek.setAdapter(dataAdapter_seek);

        // context comes from the container rather than from getActivity(). It is used by the
        // toasts in validateSeekSelection and by the age warning.
        context = container.getContext();
        numberPicker_from = view.findViewById(R.id.number_picker_from);
        numberPicker_to = view.findViewById(R.id.number_picker_to);

        numberPicker_from.setTextSize(getResources().getDimension(R.dimen.text_size));
        numberPicker_from.setTextSize(R.dimen.text_size);
        numberPicker_from.setTypeface(Typeface.create(getString(R.string.roboto_light), Typeface.NORMAL));
        numberPicker_from.setTypeface(getString(R.string.roboto_light), Typeface.NORMAL);
        numberPicker_from.setTypeface(getString(R.string.roboto_light));
        numberPicker_from.setTypeface(R.string.roboto_light, Typeface.NORMAL);
        numberPicker_from.setTypeface(R.string.roboto_light);
        numberPicker_from.setFadingEdgeEnabled(true);
        numberPicker_from.setScrollerEnabled(true);
        // With wrap enabled, scrolling past the picker's maximum continues from its minimum.
        numberPicker_from.setWrapSelectorWheel(true);

        //add a click listener
        numberPicker_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click on current value");
            }
        });

        //add value change listener
        numberPicker_from.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Logs each change, for example "oldVal: 25, newVal: 26". Locale.US keeps the
                // digits ASCII on every device locale. The search reads getValue() when it runs
                // rather than tracking changes here.
                Log.d(TAG, String.format(Locale.US, "oldVal: %d, newVal: %d", oldVal, newVal));
            }
        });

        numberPicker_to.setTextSize(getResources().getDimension(R.dimen.text_size));
        numberPicker_to.setTextSize(R.dimen.text_size);
        numberPicker_to.setTypeface(Typeface.create(getString(R.string.roboto_light), Typeface.NORMAL));
        numberPicker_to.setTypeface(getString(R.string.roboto_light), Typeface.NORMAL);
        numberPicker_to.setTypeface(getString(R.string.roboto_light));
        numberPicker_to.setTypeface(R.string.roboto_light, Typeface.NORMAL);
        numberPicker_to.setTypeface(R.string.roboto_light);
        numberPicker_to.setFadingEdgeEnabled(true);
        numberPicker_to.setScrollerEnabled(true);
        numberPicker_to.setWrapSelectorWheel(true);

        //add a click listener
        numberPicker_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click on current value");
            }
        });

        //add value change listener
        numberPicker_to.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.d(TAG, String.format(Locale.US, "oldVal: %d, newVal: %d", oldVal, newVal));
            }
        });


        // Both ScrollableNumberPicker listeners have empty bodies, so picking a number there has
        // no effect on the search.
        fromNumberPicker.setListener(new ScrollableNumberPickerListener() {
            @Override
            public void onNumberPicked(int newValue) {
            }
        });

        toNumberPicker.setListener(new ScrollableNumberPickerListener() {
            @Override
            public void onNumberPicked(int newValue) {
            }
        });


        // The list is created here, before ProfileListAdapter receives it further down.
        hook_user = new ArrayList<>();
        abanonya_list = view.findViewById(R.id.hook_list_view);

        cardStackView = view.findViewById(R.id.card_stack_view);
        tv_dates = view.findViewById(R.id.tvdates);

        // The counters start at 0 on each new view, so the ad cadence in onCardSwiped starts again
        // whenever the view is re-created.
        ripe_count = 0;
        objects_count_all = 0;

        configureCardStack();
        arguments = getArguments();
        // getBoolean returns false when "isVIPx" is absent. Boolean.valueOf boxes the result for
        // ProfileListAdapter.
        vipArgument = Boolean.valueOf(arguments.getBoolean("isVIPx"));

        //Initializr ads
        MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        //Nitialize Interstitial Ad
        interstitialAd = new InterstitialAd(getActivity());
        // The interstitial is requested once here and requested again in onAdClosed, so a fresh ad
        // loads after each showing. onCardSwiped shows it only when isLoaded() is true.
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        //Loading Ads here
        interstitialAd.loadAd(new AdRequest.Builder().build());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                //Load the next ad
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

        });

        hook_user.clear();


        firebaseAuth = FirebaseAuth.getInstance();
        // The adapter gets hook_user and vipArgument; from then on, every change to the cards goes
        // through hook_user and notifyDataSetChanged.
        AbanonyaRecyclerAdapter = new ProfileListAdapter(hook_user, vipArgument);

        cardStackView.setLayoutManager(managerx);
        cardStackView.setAdapter(AbanonyaRecyclerAdapter);

        firebaseFirestore = FirebaseFirestore.getInstance();

        //Forcefully turn of Cache
        firebaseFirestore.clearPersistence();

        //Get Flutterwave enabled
        if (firebaseAuth.getCurrentUser() != null) {
            // String.valueOf stores the field's string form, so a missing field gives the
            // four-character string "null", and true gives "true". A failed or missing read leaves
            // flutterwave_enabled null.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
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

        }

        //Check if current user is VIP
        if (firebaseAuth.getCurrentUser() != null) {

            // isVIP is decided in up to two reads. A VIPPaidUsers document makes the user VIP at
            // once. Otherwise the VIPPaidSubscribers document decides, using days_left. Until
            // these reads finish, isVIP keeps its previous value.
            final String current_user_id = firebaseAuth.getCurrentUser().getUid();
            firebaseFirestore.collection("VIPPaidUsers").document(current_user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {

                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {// Someone Paid
                            isVIP = true;
                        } else {

                            isVIP = false;

                            //Dud he use the free daily package?
                            firebaseFirestore.collection("VIPPaidSubscribers").document(current_user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(Task<DocumentSnapshot> task) {

                                    if (task.isSuccessful()) {

                                        DocumentSnapshot document = task.getResult();
                                        if (document.exists()) {// There was a free plan used
                                            // days_left is parsed from its string form, so a
                                            // stored number 5 becomes 5. A missing field gives
                                            // "null", and Integer.valueOf throws a
                                            // NumberFormatException on it.
                                            days_left = Integer.valueOf(String.valueOf(document.getData().get("days_left")));
                                            // A days_left of 0 or more counts as VIP, and so does
                                            // -10000 or lower. Values from -1 to -9999 do not. For
                                            // example, 3 and -20000 give VIP, while -1 does not.
                                            if ((days_left.intValue() >= 0) || (days_left.intValue() <= -10000)) {
                                                isVIP = true;
                                            } else {
                                                isVIP = false;
                                            }
                                        } else {//Nothing here , non-VIPs

                                            isVIP = false;
                                        }
                                    } else {
                                        String message = task.getException().getMessage();
                                        Toasty.error(getActivity(), "Error: " + message, Toast.LENGTH_LONG, true).show();

                                    }
                                }
                            });

                        }
                    } else {
                        String message = task.getException().getMessage();
                        Toasty.error(getActivity(), "Error: " + message, Toast.LENGTH_LONG, true).show();

                    }
                }
            });
        }

        // abanonya_list is set to GONE by every search path. Whenever this listener fires at the
        // bottom with 8 or more items, it only refreshes district, seek_, from_age and to_age from
        // the form; loading a page is left to onCardSwiped.
        abanonya_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) returns false once the list cannot move further down,
                // which is how the bottom is detected.
                Boolean isAtBottom = !recyclerView.canScrollVertically(1);
                if (isAtBottom) {
                    AbanonyaRecyclerAdapter.getItemCount();
                }
                if (isAtBottom && AbanonyaRecyclerAdapter.getItemCount() >= 8) {
                    SearchFragment.this.district = "";
                    SearchFragment.this.seek_ = SearchFragment.this.searchableSpinner_seek.getSelectedItem().toString();
                    SearchFragment.this.to_age = String.valueOf(SearchFragment.this.numberPicker_to.getValue());
                    SearchFragment.this.from_age = String.valueOf(SearchFragment.this.numberPicker_from.getValue());
                }
            }
        });

        // A programmatic 200 ms swipe upward. It goes through onCardSwiped like a manual swipe, so
        // swiping the last card this way also loads the next page.
        playdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder().setDirection(Direction.Top).setDuration(200).setInterpolator(new AccelerateInterpolator()).build();

                managerx.setSwipeAnimationSetting(setting);
                cardStackView.swipe();
            }
        });

        // Brings back the last swiped card with a downward 200 ms animation. onCardRewound has an
        // empty body, so ripe_count is not reduced.
        rewinddate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RewindAnimationSetting setting = new RewindAnimationSetting.Builder().setDirection(Direction.Bottom).setDuration(200).setInterpolator(new DecelerateInterpolator()).build();

                managerx.setRewindAnimationSetting(setting);
                cardStackView.rewind();
            }
        });

        // Reset and back do the same thing: they hide the results, show the form and clear
        // hook_user without notifying the adapter. Neither removes pageListener; the next search
        // or onDestroyView does.
        resetdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                abanonya_list.setVisibility(View.GONE);
                cardStackView.setVisibility(View.GONE);
                emptyitem.setVisibility(View.GONE);

                play_btns.setVisibility(View.GONE);
                tv_dates.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                hook_user.clear();
            }
        });

        search_back_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                abanonya_list.setVisibility(View.GONE);
                cardStackView.setVisibility(View.GONE);
                emptyitem.setVisibility(View.GONE);

                play_btns.setVisibility(View.GONE);
                tv_dates.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                hook_user.clear();
            }
        });

        // The search only runs when isVIP is true and a seek value is selected. A tap before the
        // VIP lookups finish sees isVIP false and gets the subscribe dialog and the OneSignal tag
        // instead.
        search_btn_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isVIP) {
                    if (validateSeekSelection()) {
                        district = "";
                        seek_ = searchableSpinner_seek.getSelectedItem().toString();
                        to_age = String.valueOf(numberPicker_to.getValue());
                        from_age = String.valueOf(numberPicker_from.getValue());

                        searchDates(district, seek_, from_age, to_age);
                    } else {
                        return;
                    }
            } else {

                    showVipDialog();
                    JSONObject tags = new JSONObject();
                    try {
                        tags.put("vip_status", "false");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    OneSignal.sendTags(tags);
                }
            }
        });

        return view;
    }

    /**
     * snapshotListener and the current page listener are removed here.
     */
    @Override
    public void onDestroyView() {
        // The list is cleared and the adapter told. Both Firestore registrations are then removed
        // so that no later snapshot callback touches the views being destroyed.
        super.onDestroyView();

        System.gc();//Forcing memory cleanup
        hook_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();
        if (snapshotListener != null) {
            snapshotListener.remove();
        }
        if (pageListener != null) {
            pageListener.remove();
        }

        Log.d("Tag", "FragmentA.onDestroyView() has been called.");
    }


    /**
     * Declares no methods; mListener has this type.
     */
    public interface SearchListener {
    }
}
