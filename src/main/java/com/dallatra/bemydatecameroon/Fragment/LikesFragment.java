/*
 * Shows the signed-in user's incoming likes as a vertical swipe card stack, read from Firestore in
 * pages of four, newest first. onCreateView wires up the views and the stack, then starts separate
 * asynchronous reads: payment constants, VIP status (VIPPaidUsers, then VIPPaidSubscribers) and
 * the user's own Users document. Only a VIP result calls loadLikes, which listens to the first
 * page and keeps its last document in lastVisible as the cursor. When the top card moves past the
 * last loaded card, onCardSwiped calls loadMoreLikes for a VIP user or shows the VIP dialog
 * otherwise. The list abanonya_user, the cursor, the flag isFirstPageFirstLoad and the single
 * active listener likesListener are the state these steps share.
 */
package com.dallatra.bemydatecameroon.Fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import com.geniusforapp.fancydialog.FancyAlertDialog;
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
import com.onesignal.OneSignal;
import com.dallatra.bemydatecameroon.R;
import com.dallatra.bemydatecameroon.WelcomeActivityVIP;
import com.dallatra.bemydatecameroon.adapter.ProfileListAdapter;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.models.UserProfile;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.RewindAnimationSetting;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;
import com.yuyakaido.android.cardstackview.SwipeableMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LikesFragment extends Fragment implements CardStackListener {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private Button see_likes_btn;

    private FragmentListener mListener;
    private LinearLayout btn_lin;
    /**
     * gender_ and seek_p are copied from the user's Users document. gender_p becomes the opposite
     * of gender_, and only when isVIP is already true as that read completes.
     */
    private String gender_,gender_p,seek_p;
    private CardStackView cardStackView;
    /**
     * Built in setupCardStack. It must exist before it is set on cardStackView, and before
     * onCardSwiped reads its top position.
     */
    private CardStackLayoutManager managerx;
    private ProfileListAdapter adapter;
    private RecyclerView list;
    /**
     * Backs AbanonyaRecyclerAdapter. Every add or clear here is followed by notifyDataSetChanged
     * so the stack redraws.
     */
    private List<UserProfile> abanonya_user;
    private ProfileListAdapter AbanonyaRecyclerAdapter;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Paging cursor: the last (oldest) document of the most recently read page, passed to
     * startAfter in loadMoreLikes. It stays null until a non-empty page arrives.
     */
    private DocumentSnapshot lastVisible;
    private TextView tv_dates;
    /**
     * isVIP stays false until one of the VIP checks in onCreateView succeeds. vipFromArgs is read
     * from the "isVIPx" argument and given to the adapter.
     */
    private Boolean isVIP= false,vipFromArgs;
    /**
     * Set to true by loadLikes and cleared after that listener's first event. It decides whether
     * added likes are appended or put at the front, and whether loadMoreLikes moves the cursor.
     */
    private Boolean isFirstPageFirstLoad = true;
    /**
     * ripe_count counts how many times the end of a page was swiped. Both counters are reset to 0
     * in onCreateView.
     */
    private Integer ripe_count,objects_count_all;
    /**
     * String form of the payments/constants field. A missing field gives the text "null", and the
     * value stays null until that read completes.
     */
    private String flutterwave_enabled;
    private FirebaseAuth firebaseAuth;
    Bundle arguments;
    /**
     * Read from the VIPPaidSubscribers document and used only in the VIP test there.
     */
    private Integer days_left;
    private ImageButton playdate_btn,rewinddate_btn,resetdate_btn;
    private int queryDocSize;
    /**
     * The listener of the page on show. Each new page replaces it, and onDestroyView removes it,
     * so no earlier page keeps adding cards to the list.
     */
    private ListenerRegistration likesListener;

    public LikesFragment() {
        // Required empty public constructor
    }

    /**
     * Three cards are visible at once, stacked from the top, with each card behind offset by 8 and
     * scaled to 0.90. A drag past the 0.20 threshold counts as a swipe, and cards move only up or
     * down because horizontal scrolling is turned off.
     */
    private void setupCardStack() {
        managerx = new CardStackLayoutManager(getActivity(), this);
        managerx.setStackFrom(StackFrom.Top);
        managerx.setVisibleCount(3);
        managerx.setTranslationInterval(8.0f);
        managerx.setScaleInterval(0.90f);
        managerx.setSwipeThreshold(0.20f);
        managerx.setMaxDegree(45.0f);
        managerx.setDirections(Direction.VERTICAL);
        managerx.setCanScrollHorizontal(false);
        managerx.setCanScrollVertical(true);
        managerx.setSwipeableMethod(SwipeableMethod.Manual);
    }
    /**
     * The dialog can be dismissed. Its button opens WelcomeActivityVIP with flutterwave_enabled,
     * which may still be null if the payments read has not yet completed.
     */
    public void showVipDialog() {
        new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("You need to subscribe for a Daily/Weekly/Monthly package of VIP to view dates that are interested in you and like you.")
                .setBody("BeMyDate Management")
                .setPositiveButtonText("Subscribe to VIP").setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void OnClick(View aView, Dialog aDialog) {
                        Intent intent = new Intent(getActivity(), WelcomeActivityVIP.class);
                        intent.putExtra("flutterwave_enabled",flutterwave_enabled);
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
     * This callback, and the other empty ones below, exist only because CardStackListener declares
     * them.
     */
    @Override
    public void onCardDragging(Direction d, float ratio) {

    }

    /**
     * The end of a page is detected when the top position equals the item count. With four cards
     * at positions 0 to 3, the fourth swipe moves the top position to 4, which equals the count of
     * 4. A VIP user then gets the next page, while anyone else gets the dialog and a vip_status
     * tag of "false" sent to OneSignal.
     */
    @Override
    public void onCardSwiped(Direction d) {
        // the last card of the current page was swiped
        if(AbanonyaRecyclerAdapter.getItemCount() == managerx.getTopPosition()+0){
            ripe_count++;
            Log.d("CARDS1x",String.valueOf(ripe_count));
            if(ripe_count % 2 == 0) {
            }
            if (isVIP) {
                loadMoreLikes();
            } else {
                showVipDialog();
                // JSONObject.put declares JSONException, hence the try block, even though a fixed
                // string key and value are used.
                JSONObject jsonObject = new JSONObject();
                try{
                    jsonObject.put("vip_status", "false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                OneSignal.sendTags(jsonObject);
            }
        }
    }

    @Override
    public void onCardRewound() {

    }

    @Override
    public void onCardCanceled() {

    }

    @Override
    public void onCardAppeared(View view, int position) {

    }

    @Override
    public void onCardDisappeared(View view, int position) {

    }

    /**
     * Reads Users/<user_id>/Likes ordered by timestamp, newest first, four at a time. Any earlier
     * listener is removed first so only one page feeds the list. The listener is scoped to the
     * activity, so Firestore detaches it when the activity stops.
     */
    public void loadLikes(final String user_id) {
        final Query firstQuery = firebaseFirestore.collection("Users/" + user_id + "/Likes")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(4);
        isFirstPageFirstLoad = true;

        if (likesListener != null) {
            likesListener.remove();
        }
        likesListener = firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {

                // The snapshot is null when the query fails. That error is not reported here, but
                // the flag below is still cleared.
                if (documentSnapshots != null) {
                    // Only the first non-empty snapshot moves the cursor (or a later one when the
                    // page was empty, so a first like arriving here can be paged after). Later
                    // snapshots from this listener leave it and the heading alone.
                    if ((isFirstPageFirstLoad || lastVisible == null) && !documentSnapshots.isEmpty()) {
                        // The last document of the page is the oldest of up to four; with four
                        // results that is index 3.
                        lastVisible = documentSnapshots.getDocuments()
                                .get(documentSnapshots.size() - 1);
                        tv_dates.setText("Your liked by ...");
                    }else if (documentSnapshots.isEmpty()) {
                        tv_dates.setText("No likes yet  ... ");
                    }
                    // Every event shows the heading and hides the subscribe button row, whether
                    // the page is empty or not.
                    tv_dates.setVisibility(View.VISIBLE);
                    btn_lin.setVisibility(View.GONE);
                    // Only ADDED changes are used. Modified or removed likes leave the list as it
                    // is.
                    for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {
                        if (doc.getType() == DocumentChange.Type.ADDED) {
                            UserProfile abanonya_chatusers = doc.getDocument().toObject(UserProfile.class);
                            // On the first event, likes are appended in query order, newest first.
                            // Later events carry newer likes, so each goes to the front; the list
                            // is not trimmed and can grow past four.
                            if (isFirstPageFirstLoad) {

                                abanonya_user.add(abanonya_chatusers);

                            } else {

                                abanonya_user.add(0, abanonya_chatusers);

                            }
                            AbanonyaRecyclerAdapter.notifyDataSetChanged();
                        }
                    }

                }
                // Cleared after every event, including a failed one, so only the first event
                // counts as the first page.
                isFirstPageFirstLoad = false;
            }
        });
    }

    /**
     * Clears the current cards first, so the stack holds only the next page. firebaseAuth must
     * have a signed-in user, and lastVisible is the point the query starts after.
     */
    public void loadMoreLikes(){
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();
        // The HUD cannot be cancelled. It is dismissed when a document arrives, when the page
        // comes back empty or when the page cannot be read.
        final KProgressHUD hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();
        final String user_id = firebaseAuth.getCurrentUser().getUid();
        final Query next = firebaseFirestore.collection("Users/" + user_id + "/Likes")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .startAfter(lastVisible)
                .limit(4);

        // Removing the previous page's listener stops its later snapshots from adding cards to the
        // cleared list.
        if (likesListener != null) {
            likesListener.remove();
        }
        likesListener = next.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {

                if (documentSnapshots != null) {

                    // Moves the cursor to this page's last document. For example, with pages of 4,
                    // 4 and 2 likes, after the third page the next call returns nothing and falls
                    // back to loadLikes.
                    if (!isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {

                        lastVisible = documentSnapshots.getDocuments()
                                .get(documentSnapshots.size() - 1);

                    }else if(documentSnapshots.isEmpty()){
                        // no further page: start again from the first one
                        loadLikes(user_id);
                        hud.dismiss();
                    }

                    // Added likes are appended in query order. The HUD is dismissed as each
                    // document arrives.
                    for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                        if (doc.getType() == DocumentChange.Type.ADDED) {

                            UserProfile abanonya_chatusers = doc.getDocument().toObject(UserProfile.class);

                            abanonya_user.add(abanonya_chatusers);
                            AbanonyaRecyclerAdapter.notifyDataSetChanged();
                            hud.dismiss();

                        }

                    }

                } else {
                    // Firestore passes a non-null exception whenever the snapshot is null, so its
                    // message goes into the toast.
                    hud.dismiss();
                    Toasty.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }
        });
    }

    /**
     * Reads the two optional string arguments only when arguments were supplied.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home2, container, false);
        // The connectivity dialog check runs each time the view is created.
        InternetChecker mInternetChecker =  new InternetChecker(getActivity());
        mInternetChecker.showNoInternetDialog();

        // A new list each time the view is created, so the adapter built below never sees cards
        // from an earlier view.
        abanonya_user = new ArrayList<>();
        list = view.findViewById(R.id.list);
        tv_dates = view.findViewById(R.id.tvdates);
        btn_lin = view.findViewById(R.id.linear_btn);
        see_likes_btn = view.findViewById(R.id.subscribe_btn);
        tv_dates.setVisibility(View.GONE);
        btn_lin.setVisibility(View.GONE);
        cardStackView = view.findViewById(R.id.card_stack_view);
        playdate_btn = view.findViewById(R.id.playdate);
        rewinddate_btn = view.findViewById(R.id.rewinddate);
        resetdate_btn = view.findViewById(R.id.resetdates);

        ripe_count = objects_count_all = 0;

        // Must run before managerx is set on cardStackView below.
        setupCardStack();
        arguments = getArguments();
        // getArguments() must be non-null here, unlike in onCreate; a missing "isVIPx" key reads
        // as false.
        vipFromArgs = arguments.getBoolean("isVIPx");

        abanonya_user.clear();

        firebaseAuth = FirebaseAuth.getInstance();

        AbanonyaRecyclerAdapter = new ProfileListAdapter( abanonya_user,vipFromArgs);
        cardStackView.setLayoutManager(managerx);
        cardStackView.setAdapter(AbanonyaRecyclerAdapter);
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Asks Firestore to clear its local cache. The returned Task is not awaited, so the reads
        // below start straight away.
        firebaseFirestore.clearPersistence();

        see_likes_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVipDialog();
            }
        });


        // Sets an upward, 200 ms accelerating swipe, then asks the stack to swipe the top card.
        // Swiping past the last card triggers paging in onCardSwiped.
        playdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SwipeAnimationSetting settings = new SwipeAnimationSetting.Builder()
                        .setDirection(Direction.Top)
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .build();
                managerx.setSwipeAnimationSetting(settings);
                cardStackView.swipe();

            }
        });
        // Brings the previous card back from the bottom over 200 ms, decelerating.
        rewinddate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RewindAnimationSetting settings = new RewindAnimationSetting.Builder()
                        .setDirection(Direction.Bottom)
                        .setDuration(200)
                        .setInterpolator(new DecelerateInterpolator())
                        .build();
                managerx.setRewindAnimationSetting(settings);
                cardStackView.rewind();
            }
        });

        resetdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Everything in this block needs a signed-in user, so it is skipped when no one is signed
        // in.
        if (firebaseAuth.getCurrentUser() != null) {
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



            // A VIPPaidUsers document makes the user VIP straight away. Without one,
            // VIPPaidSubscribers is checked; errors at either step are shown as a toast.
            final String vip_id = firebaseAuth.getCurrentUser().getUid();
            firebaseFirestore.collection("VIPPaidUsers").document(vip_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            isVIP = true;
                            tv_dates.setVisibility(View.GONE);
                            btn_lin.setVisibility(View.GONE);

                            loadLikes(vip_id);
                        } else {
                            isVIP = false;

                            firebaseFirestore.collection("VIPPaidSubscribers").document(vip_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(Task<DocumentSnapshot> task) {
                                    if (task.isSuccessful()) {
                                        DocumentSnapshot document = task.getResult();
                                        if (document.exists()) {

                                            // The field goes through its string form, so a stored
                                            // 5 becomes "5" and then 5. A missing or non-integer
                                            // value makes Integer.valueOf throw
                                            // NumberFormatException.
                                            days_left = Integer.valueOf(String.valueOf(document.getData().get("days_left")));
                                            // For example, 0 or 3 pass, -1 or -9999 fail, and
                                            // -10000 or below pass.
                                            if (days_left >= 0 || days_left <= -10000) {
                                                isVIP = true;
                                                tv_dates.setText("");
                                                tv_dates.setVisibility(View.VISIBLE);
                                                btn_lin.setVisibility(View.GONE);

                                                loadLikes(vip_id);
                                                // Returning here skips the non-VIP handling below.
                                                return;
                                            }
                                        }
                                        // Reached when there is no subscriber document or
                                        // days_left fails the test. The subscribe button row is
                                        // shown, while the heading text is set but kept hidden.
                                        isVIP = false;
                                        tv_dates.setText("Click below to view dates interested in you and like you");
                                        tv_dates.setVisibility(View.GONE);
                                        btn_lin.setVisibility(View.VISIBLE);


                                    } else {
                                        String error = task.getException().getMessage();
                                        Toasty.error(getActivity(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                    }
                                }
                            });
                        }
                    } else {
                        String error = task.getException().getMessage();
                        Toasty.error(getActivity(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                    }
                }
            });
        }

        // A second read of the user's Users document, under a HUD that cannot be cancelled.
        if (firebaseAuth.getCurrentUser() != null) {
            final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please Wait ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();
            final String user_id = firebaseAuth.getCurrentUser().getUid();

            firebaseFirestore.collection("Users").document(user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            Log.d("LIKESM", "USer exists");
                            gender_ = (String) document.getData().get("gender");
                            seek_p = (String) document.getData().get("seek");
                            Log.d("LIKESM", String.valueOf(gender_));
                            // isVIP is read when this read completes. The VIP checks run at the
                            // same time, so the outcome depends on which finishes first.
                            if (isVIP) {
                                if (!TextUtils.isEmpty(gender_)){
                                    // Man maps to Woman and Woman maps to Man; any other value
                                    // leaves gender_p as it was.
                                    if (gender_.equalsIgnoreCase("Man")){
                                        gender_p = "Woman";
                                    }else if (gender_.equalsIgnoreCase("Woman")){
                                        gender_p = "Man";
                                    }
                                }else {

                                    Log.d("LIKESM", "Gender empty exists");

                                }

                            } else {
                                Log.d("LIKESM", "USer not VIP");


                            }
                        }

                    } else {
                        String error = task.getException().getMessage();
                        Toasty.error(getActivity(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                    }
                    // Dismissed on every completion path, whether the read succeeded or failed.
                    progressHud.dismiss();

                }
            });

        }

        // Loads more when this list can no longer scroll down, the adapter holds at least 8 items
        // and the user is VIP.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                Boolean reachedBottom = !recyclerView.canScrollVertically(1);

                if (reachedBottom && AbanonyaRecyclerAdapter.getItemCount() >= 8 && isVIP) {
                      loadMoreLikes();
                }
            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        // Runs before the view's list and listener are cleaned up below.
        super.onDestroyView();
        System.gc();
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();
        // Removes the page listener so no snapshot arriving after the view is gone adds cards to
        // the list.
        if (likesListener != null) {
            likesListener.remove();
        }
        Log.d("Tag", "FragmentA.onDestroyView() has been called.");
    }


    public interface FragmentListener {
    }

}
