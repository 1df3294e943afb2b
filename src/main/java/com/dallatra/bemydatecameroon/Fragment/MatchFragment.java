/*
 * Shows the signed-in user's matches as a vertical swipe card stack, read newest first from the
 * Firestore subcollection Users/{uid}/Matches in pages of four. Creating the view starts three
 * independent reads: the payment constants document, a VIP check that tries VIPPaidUsers and then
 * VIPPaidSubscribers, and the user's own profile. Only a positive VIP check calls loadMatches; a
 * negative one shows the subscribe row instead. Swiping past the last card either pages on through
 * loadMoreMatches for VIP users or opens the subscription dialog. Both loaders share one list, one
 * page cursor and one listener field.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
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
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.RewindAnimationSetting;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;
import com.yuyakaido.android.cardstackview.SwipeableMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchFragment extends Fragment implements CardStackListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private ProfileListAdapter adapter;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;
    /**
     * Page cursor holding the last document of the page most recently read; loadMoreMatches passes
     * it to startAfter. It stays null until a non-empty page arrives.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Decides whether added matches are appended in query order (the first snapshot) or put at the
     * front as new arrivals (later snapshots); loadMatches sets it back to true on each call.
     */
    private Boolean isFirstPageFirstLoad = true;
    private ProfileListAdapter AbanonyaRecyclerAdapter;
    /**
     * The list the card stack adapter shows; both loaders and onDestroyView change it in place and
     * then call notifyDataSetChanged so the stack follows.
     */
    private List<UserProfile> abanonya_user;
    private RecyclerView list;
    private int queryDocSize;
    /**
     * Starts false and is changed only by the VIP lookups; until one of them completes,
     * onCardSwiped and the scroll listener treat the user as non-VIP.
     */
    private Boolean isVIP = false;
    private Integer days_left;
    private LinearLayout btn_lin;
    private TextView tv_dates;
    private Button see_likes_btn;
    private FragmentListener mListener;
    private String gender_;
    private String gender_p;
    private String seek_p;
    private CardStackLayoutManager managerx;
    private CardStackView cardStackView;
    private ImageButton playdate_btn;
    private ImageButton rewinddate_btn;
    private ImageButton resetdate_btn;
    /**
     * Counts the swipes that reached the end of the stack; reset to 0 in onCreateView and only
     * logged.
     */
    private Integer ripe_count;
    private Integer objects_count_all;
    /**
     * Text form of the payment constants flag, passed on to WelcomeActivityVIP; stays null if that
     * read fails or the document is missing, and becomes the text "null" when the document lacks
     * the field.
     */
    private String flutterwave_enabled;

    /**
     * VIP flag from the fragment arguments, handed to the adapter; it is separate from isVIP,
     * which the Firestore lookups set.
     */
    Boolean vipArgument;
    Bundle args;
    /**
     * The listener of the page on show. Each new page replaces it, and onDestroyView removes it,
     * so no earlier page keeps adding cards to the list.
     */
    private ListenerRegistration matchesListener;


    /**
     * Builds the layout manager with this fragment as its listener, so swipe events reach
     * onCardSwiped; it must run before setLayoutManager in onCreateView. Three cards show stacked
     * from the top, each lower card offset by 8 and scaled by 0.9; a drag counts as a swipe past
     * 20% and tilts up to 45 degrees, and only vertical movement is allowed.
     */
    private void configureCardStack() {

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
        managerx.setSwipeableMethod(SwipeableMethod.Manual);


    }

    /**
     * The prompt is cancellable; its positive button opens WelcomeActivityVIP with whatever
     * flutterwave_enabled holds at click time, which is null if the constants read has not
     * completed.
     */
    public void showVipDialog() {

        new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("You need to subscribe for a Daily/Weekly/Monthly package of VIP to view dates that matched with you and liked you back.")
                .setBody("LoveLink Management")
                .setPositiveButtonText("Subscribe to VIP")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void OnClick(View view, Dialog dialog) {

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
     * The remaining CardStackListener callbacks are required by the interface and do nothing; only
     * onCardSwiped reacts to the stack.
     */
    @Override
    public void onCardDragging(Direction direction, float ratio) {

    }

    @Override
    public void onCardAppeared(View view, int position) {
    }

    @Override
    public void onCardCanceled() {
    }

    @Override
    public void onCardDisappeared(View view, int position) {

    }

    @Override
    public void onCardRewound() {
    }

    /**
     * Only acts when the adapter count equals the value managerx.getTopPosition() returns. VIP users get the
     * next page; everyone else sees the subscribe dialog and is tagged in OneSignal.
     */
    @Override
    public void onCardSwiped(Direction direction) {

        // Example: with four cards loaded, swipes one to three leave getTopPosition() at 1 to 3
        // and do nothing here; after the fourth swipe it returns 4, equal to getItemCount().
        if (AbanonyaRecyclerAdapter.getItemCount() == managerx.getTopPosition()) {

            ripe_count = ripe_count + 1;
            Log.d("CARDS1x", String.valueOf(ripe_count));

            if (ripe_count % 2 == 0) {
            }

            if (isVIP) {

                // Clears the stack and shows the four matches after lastVisible, wrapping back to
                // the newest page once none remain.
                loadMoreMatches();
            } else {

                showVipDialog();

                // Tags this OneSignal user with vip_status "false" each time a non-VIP user
                // reaches the end; the catch only prints the trace, and the tags are sent either
                // way.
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

    /**
     * Loads the newest four matches and keeps listening for new ones until another page replaces
     * it. The listener is tied to the activity, so Firestore detaches it when the activity stops.
     */
    public void loadMatches(final String userId) {

        isFirstPageFirstLoad = true;
        // Newest first, four per page. orderBy leaves out match documents without a timestamp
        // field, so such matches never appear in any page.
        Query firstQuery = firebaseFirestore.collection("Users/" + userId + "/Matches").orderBy("timestamp", Query.Direction.DESCENDING).limit(4);
        // Removing the old registration first keeps two listeners from writing into abanonya_user
        // together.
        if (matchesListener != null) {
            matchesListener.remove();
        }
        // The first snapshot delivers the page; later snapshots arrive when the top four matches
        // change and carry only those changes in getDocumentChanges.
        matchesListener = firstQuery.addSnapshotListener(getActivity(), (documentSnapshots, e) -> {

            if (documentSnapshots != null) {

                // Example: a first page of matches A, B, C, D (newest first) sets the cursor to D.
                // An empty page shows the no-matches text and leaves the cursor as it was.
                if ((isFirstPageFirstLoad || lastVisible == null) && !documentSnapshots.isEmpty()) {

                    // The last document of the first page is the cursor that loadMoreMatches
                    // continues after. When the first page was empty, the first match arriving
                    // later sets it.
                    lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                    tv_dates.setText("You matched with ...");

                } else if (documentSnapshots.isEmpty()) {

                    tv_dates.setText("No matches yet  ... ");
                }

                tv_dates.setVisibility(View.VISIBLE);
                // This path runs only for VIP users, so the subscribe row stays hidden.
                btn_lin.setVisibility(View.GONE);


                for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                    if (doc.getType() == DocumentChange.Type.ADDED) {

                        UserProfile users_profile = doc.getDocument().toObject(UserProfile.class);

                        // Example: the first snapshot appends A, B, C, D in that order; a new
                        // match E arriving later comes as ADDED and goes to index 0, giving E, A,
                        // B, C, D. Changes of other types leave the list as it is.
                        if (isFirstPageFirstLoad) {
                            abanonya_user.add(users_profile);

                        } else {
                            abanonya_user.add(0, users_profile);
                        }

                        AbanonyaRecyclerAdapter.notifyDataSetChanged();
                    }
                }
            }

            // Runs after every callback, a null snapshot from a failed query included, so from the
            // second callback on, additions go to the front.
            isFirstPageFirstLoad = false;

        });
    }

    /**
     * Empties the list before the query so the stack holds only the next page. Relies on
     * lastVisible having been set by loadMatches. Each call replaces the previous page's listener.
     */
    public void loadMoreMatches() {

        // Clearing first removes the swiped cards of the old page, so the stack starts at position
        // 0 with only the incoming page.
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();


        KProgressHUD hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();

        final String userId = firebaseAuth.getCurrentUser().getUid();

        // Uses the same ordering as loadMatches, so startAfter continues right after the last card
        // shown. Example with ten matches: pages 1-4, 5-8, 9-10, then an empty page.
        Query next = firebaseFirestore.collection("Users/" + userId + "/Matches")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .startAfter(lastVisible)
                .limit(4);

        if (matchesListener != null) {
            matchesListener.remove();
        }
        matchesListener = next.addSnapshotListener(getActivity(), (documentSnapshots, e) -> {

            if (documentSnapshots != null) {

                // The cursor moves only once isFirstPageFirstLoad is false, which holds after the
                // first callback of loadMatches.
                if (!isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {

                    lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);

                } else if (documentSnapshots.isEmpty()) {

                    // An empty page means the oldest match was passed. loadMatches restarts at the
                    // newest four, replaces this listener and sets isFirstPageFirstLoad to true,
                    // so its first page resets the cursor. In the ten-match example, the empty
                    // page after 9-10 leads back to 1-4.
                    loadMatches(userId);
                    hud.dismiss();

                }

                for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                    if (doc.getType() == DocumentChange.Type.ADDED) {

                        UserProfile abanonya_user_profile = doc.getDocument().toObject(UserProfile.class);
                        abanonya_user.add(abanonya_user_profile);
                        AbanonyaRecyclerAdapter.notifyDataSetChanged();
                        // The HUD is dismissed on the first added document, on an empty page or
                        // when the page cannot be read. A page whose changes hold no ADDED entry
                        // leaves it showing.
                        hud.dismiss();

                    }
                }
            } else {

                // A null snapshot means the query failed, and e carries the reason shown in the
                // toast.
                hud.dismiss();
                Toasty.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
            }
        });
    }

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

        View view = inflater.inflate(R.layout.fragment_home3, container, false);

        InternetChecker net = new InternetChecker(getActivity());

        net.showNoInternetDialog();

        abanonya_user = new ArrayList<>();
        list = view.findViewById(R.id.list);
        tv_dates = view.findViewById(R.id.tvdates);
        btn_lin = view.findViewById(R.id.linear_btn);
        see_likes_btn = view.findViewById(R.id.subscribe_btn);
        // Both stay hidden until the VIP lookup decides which one to show.
        tv_dates.setVisibility(View.GONE);
        btn_lin.setVisibility(View.GONE);

        cardStackView = view.findViewById(R.id.card_stack_view);

        playdate_btn = view.findViewById(R.id.playdate);
        rewinddate_btn = view.findViewById(R.id.rewinddate);
        resetdate_btn = view.findViewById(R.id.resetdates);

        // Both counters restart at zero on each view creation.
        ripe_count = 0;
        objects_count_all = 0;


        configureCardStack();

        args = getArguments();
        // getBoolean returns false when "isVIPx" is absent; getArguments() has to return a Bundle
        // here, since args is used without a check.
        vipArgument = args.getBoolean("isVIPx");

        abanonya_user.clear();

        firebaseAuth = FirebaseAuth.getInstance();
        // The adapter keeps a reference to abanonya_user, so later add and clear calls show up
        // once notifyDataSetChanged runs.
        AbanonyaRecyclerAdapter = new ProfileListAdapter(abanonya_user, vipArgument);

        cardStackView.setLayoutManager(managerx);
        cardStackView.setAdapter(AbanonyaRecyclerAdapter);

        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseFirestore.clearPersistence();


        see_likes_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showVipDialog();
            }
        });

        // Swipes the top card upward over 200 ms; the swipe is reported to onCardSwiped like a
        // dragged one, so on the last card it also pages or opens the dialog.
        playdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                        .setDirection(Direction.Top).setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .build();

                managerx.setSwipeAnimationSetting(setting);
                cardStackView.swipe();

            }
        });

        // Brings the previous card back from below over 200 ms; onCardRewound does nothing, so
        // ripe_count and the loaded page stay unchanged.
        rewinddate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RewindAnimationSetting setting = new RewindAnimationSetting.Builder()
                        .setDirection(Direction.Bottom).setDuration(200)
                        .setInterpolator(new DecelerateInterpolator())
                        .build();

                managerx.setRewindAnimationSetting(setting);
                cardStackView.rewind();

            }
        });

        resetdate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        if (firebaseAuth.getCurrentUser() != null) {

            // Fetches the payment constants without waiting on anything else; the result is read
            // only when the subscription dialog's button is clicked.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if (task.isSuccessful()) {


                        DocumentSnapshot document = task.getResult();

                        if (document.exists()) {

                            // String.valueOf turns a stored boolean true into "true" and a missing
                            // field into "null".
                            flutterwave_enabled = String.valueOf(document.getData().get("flutterwave_enabled"));

                        }
                    }
                }
            });

            final String userId = firebaseAuth.getCurrentUser().getUid();

            // Any existing document in VIPPaidUsers counts as VIP; none of its fields are read.
            firebaseFirestore.collection("VIPPaidUsers").document(userId).get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                            if (task.isSuccessful()) {

                                DocumentSnapshot document = task.getResult();

                                if (document.exists()) {

                                    isVIP = true;
                                    tv_dates.setVisibility(View.GONE);
                                    btn_lin.setVisibility(View.GONE);

                                    loadMatches(userId);

                                } else {

                                    isVIP = false;

                                    // Without that document, the VIPPaidSubscribers entry and its
                                    // days_left decide.
                                    firebaseFirestore.collection("VIPPaidSubscribers").document(userId).get()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                                                    if (task.isSuccessful()) {

                                                        DocumentSnapshot document = task.getResult();

                                                        if (document.exists()) {

                                                            // A Firestore number 7 becomes "7" and then 7. A
                                                            // missing field becomes "null", and Integer.valueOf
                                                            // throws NumberFormatException on it.
                                                            days_left = Integer.valueOf(String.valueOf(document.getData().get("days_left")));

                                                            // Example: 3 or 0 gives VIP, -1 down to -9999 does
                                                            // not, and -10000 or lower gives VIP again.
                                                            if (days_left >= 0 || days_left <= -10000) {
                                                                isVIP = true;
                                                                tv_dates.setText("");
                                                                tv_dates.setVisibility(View.VISIBLE);
                                                                btn_lin.setVisibility(View.GONE);

                                                                loadMatches(userId);


                                                            } else {

                                                                isVIP = false;
                                                                // The text is set while tv_dates stays hidden;
                                                                // btn_lin becomes visible instead.
                                                                tv_dates.setText("Click below to view dates interested in you and like you");
                                                                tv_dates.setVisibility(View.GONE);
                                                                btn_lin.setVisibility(View.VISIBLE);

                                                            }
                                                        } else {

                                                            isVIP = false;
                                                            tv_dates.setText("Click below to view dates interested in you and like you");
                                                            tv_dates.setVisibility(View.GONE);
                                                            btn_lin.setVisibility(View.VISIBLE);
                                                        }

                                                    } else {

                                                        // A failed subscriber lookup leaves tv_dates and
                                                        // btn_lin hidden and only shows the toast; isVIP
                                                        // stays false.
                                                        String errorMessage = task.getException().getMessage();
                                                        Toasty.error(getActivity(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                    }
                                                }
                                            });

                                }
                            } else {

                                String errorMessage = task.getException().getMessage();
                                Toasty.error(getActivity(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                            }
                        }
                    });
        }

        if (firebaseAuth.getCurrentUser() != null) {

            // The HUD cannot be cancelled and is dismissed only in the profile read's onComplete,
            // on success, failure or a missing document alike.
            KProgressHUD hud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please Wait ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();

            final String userId = firebaseAuth.getCurrentUser().getUid();

            firebaseFirestore.collection("Users").document(userId).get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                            if (task.isSuccessful()) {

                                DocumentSnapshot document = task.getResult();

                                if (document.exists()) {

                                    Log.d("LIKESM", "USer exists");

                                    // The casts need string values; a value of another type would
                                    // throw ClassCastException.
                                    gender_ = (String) document.getData().get("gender");
                                    seek_p = (String) document.getData().get("seek");

                                    Log.d("LIKESM", String.valueOf(gender_));


                                    // The VIP lookups run independently of this read, so gender_p
                                    // is set only if one of them has already set isVIP to true
                                    // when this read completes.
                                    if (isVIP) {

                                        if (!TextUtils.isEmpty(gender_)) {

                                            // "Man" gives "Woman" and "Woman" gives "Man",
                                            // ignoring case; any other value leaves gender_p as it
                                            // was, null at first.
                                            if (gender_.equalsIgnoreCase("Man")) {

                                                gender_p = "Woman";

                                            } else if (gender_.equalsIgnoreCase("Woman")) {

                                                gender_p = "Man";
                                            }

                                        } else {

                                            Log.d("LIKESM", "Gender empty exists");

                                        }

                                    } else {

                                        Log.d("LIKESM", "USer not VIP");
                                    }

                                }
                            } else {

                                String errorMessage = task.getException().getMessage();
                                Toasty.error(getActivity(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                            }

                            hud.dismiss();
                        }
                    });
        }

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) returns false when the list cannot scroll further down,
                // so this flag is true at the bottom.
                Boolean lastItem = !recyclerView.canScrollVertically(1);

                // The check runs on every scroll event. Each loadMoreMatches call empties the list
                // first, so another trigger needs the count back at 8 or more.
                if (lastItem && AbanonyaRecyclerAdapter.getItemCount() >= 8 && isVIP) {

                    loadMoreMatches();

                }

            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        // Empties the shared list and removes the page listener, so no later snapshot writes into
        // the list or into tv_dates after the view is gone.
        super.onDestroyView();

        System.gc();

        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();
        if (matchesListener != null) {
            matchesListener.remove();
        }

        Log.d("Tag", "FragmentA.onDestroyView() has been called.");
    }

    public interface FragmentListener {

    }

}
