/*
 * Shows signed-in users a two-column grid of active profiles of the opposite gender, read from
 * Firestore eight at a time. onCreateView starts a chain of nested asynchronous reads: the
 * support/available counts for the header, then the current user's Users document to get gender_
 * and gender_p, then VIPPaidUsers and, if that is absent, VIPPaidSubscribers to decide isVIP. The
 * chosen branch builds firstQuery and attaches pageListener, which fills abanonya_user, the list
 * the ProfileListAdapter shows. Scrolling to the bottom with at least eight items calls
 * loadMoreDates for VIP users or shows the VIP dialog otherwise. onDestroyView empties the list
 * and removes both listeners.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatecameroon.R;
import com.dallatra.bemydatecameroon.WelcomeActivityVIP;
import com.dallatra.bemydatecameroon.adapter.ProfileListAdapter;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.connections.SaveSharedPreference;
import com.dallatra.bemydatecameroon.models.UserProfile;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {

    public interface OnFragmentInteractionListener {}

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private OnFragmentInteractionListener mListener;

    /**
     * The list given to ProfileListAdapter; every snapshot listener adds UserProfile objects to it
     * and then calls notifyDataSetChanged, and loadMoreDates and onDestroyView clear it the same
     * way before the grid is redrawn.
     */
    private List<UserProfile> abanonya_user;

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;

    /**
     * Text form of the flutterwave_enabled field of payments/constants; it stays null until that
     * read succeeds, and a document without the field gives the four-letter text "null" because
     * String.valueOf is applied to a null Object.
     */
    private String flutterwave_enabled;
    /**
     * Parsed from the VIPPaidSubscribers document; a value of 0 or more, or of -10000 or less,
     * grants VIP, so 3 and -10000 qualify while -1 does not.
     */
    private Integer days_left;
    /**
     * True from view creation until the first snapshot of a first-page listener is handled; while
     * true, added profiles are appended in query order and lastVisible is recorded, afterwards new
     * matches are inserted at the front.
     */
    private Boolean isFirstPageFirstLoad = true;
    /**
     * counted_dates holds the size of the first page and then grows by each later page, for
     * example 8 after the first page and 16 after one loadMoreDates call.
     */
    private int all_dates, counted_dates, queryDocSize;

    private String mParam1, mParam2;

    /**
     * Receives isVIP as it is when the view is created; later changes to the field are not passed
     * to the adapter here.
     */
    private ProfileListAdapter AbanonyaRecyclerAdapter;

    private RecyclerView list;
    /**
     * Last document of the most recently loaded page, used as the startAfter cursor in
     * loadMoreDates; it stays null until a non-empty first page has arrived.
     */
    private DocumentSnapshot lastVisible;
    /**
     * gender_ is the current user's stored gender and gender_p the opposite one searched for:
     * "Man" gives "Woman", "Woman" gives "Man", and any other value leaves gender_p as it was.
     */
    private String gender_, gender_p, seek_p, men_available, women_available;
    private TextView tv_dates;
    private FloatingActionButton floatingActionButton;
    /**
     * isVIP decides whether reaching the bottom pages further or shows the dialog; isVIP1 is set
     * when a VIPPaidUsers document exists, isVIP2 when the subscriber's days_left qualifies, and
     * samp holds the coming-back preference read in onCreateView.
     */
    private Boolean isVIP = false, isVIP1 = false, isVIP2 = false, samp;
    /**
     * The first-page query; each membership branch rebuilds it, with last_login ordering for VIP
     * users and without ordering otherwise, always limited to eight documents.
     */
    private Query firstQuery;
    // The Users listener, and the listener of the page shown (first or later): each is removed
    // before the next is added and when the view goes.
    private ListenerRegistration usersListener, pageListener;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public HomeFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without a bundle both parameters stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // InternetChecker's dialog check runs first, but the Firestore reads below start whatever
        // its outcome.
        new InternetChecker(getActivity()).showNoInternetDialog();
        abanonya_user = new ArrayList<>();
        // Reset on every view creation so a recreated view loads its first page by appending
        // rather than inserting at the front.
        isFirstPageFirstLoad = true;
        list = view.findViewById(R.id.list);
        tv_dates = view.findViewById(R.id.tvdates);
        floatingActionButton = view.findViewById(R.id.gohome);
        // Read once per view; when false, the VIP branches set the stored preference to true, so
        // later view creations take the samp branch.
        samp = SaveSharedPreference.getPrefComingBack(getActivity());

        abanonya_user.clear();
        firebaseAuth = FirebaseAuth.getInstance();
        AbanonyaRecyclerAdapter = new ProfileListAdapter(abanonya_user, isVIP);

        // Two profiles per row; the page size of eight therefore fills four rows.
        list.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        list.setAdapter(AbanonyaRecyclerAdapter);
        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // skip relayout of the whole list.
        list.setHasFixedSize(true);

        firebaseFirestore = FirebaseFirestore.getInstance();

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a hint to the runtime before the activity restart below; nothing here
                // depends on it.
                System.gc();
                // Restart the hosting activity without a transition animation
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Reuses the intent that started the current activity, so the same screen
                        // opens again from a fresh state with the grid reloaded.
                        Intent intent = getActivity().getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // Passing zero for both animations, before and after finish, suppresses
                        // the exit and enter transitions of the restart.
                        getActivity().overridePendingTransition(0, 0);
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, 0);
                        startActivity(intent);
                    }
                });

            }
        });

        // Nothing is loaded without a signed-in user; the grid then stays empty, although the
        // scroll listener below is still attached.
        if (firebaseAuth.getCurrentUser() != null) {

            // One non-cancellable spinner shared by every nested callback below; each end of the
            // chain, whether an error, a missing document, an empty result or the first added
            // profile, must dismiss it, or the screen stays blocked.
            final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please Wait ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();

            // Read independently of the chain below; its only effect is flutterwave_enabled, and a
            // failure or missing document leaves that field null.
            final DocumentReference docRef = firebaseFirestore.collection("payments").document("constants");

            docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot documentSnapshot = task.getResult();
                        if (documentSnapshot.exists()) {

                            flutterwave_enabled = String.valueOf(documentSnapshot.getData().get("flutterwave_enabled"));
                        }
                    }
                }
            });

            // The main chain starts here: every further read, and so the whole list, happens only
            // if this document is read and exists.
            final DocumentReference docRef1 = firebaseFirestore.collection("support").document("available");
            docRef1.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot documentSnapshot = task.getResult();
                        if (documentSnapshot.exists()) {
                            // Groups digits by thousands, so a stored 12345 becomes "12,345"; a
                            // missing field leaves the count null and the header falls back to a
                            // plain title.
                            DecimalFormat formatter = new DecimalFormat("###,###,###,###,###");
                            Object men = documentSnapshot.getData().get("men_available_new"), women = documentSnapshot.getData().get("women_available_new");
                            men_available = men == null ? null : formatter.format(men);
                            women_available = women == null ? null : formatter.format(women);

                            // The user id keys both the Users document read next and, later, the
                            // membership documents.
                            final String currentUserId = firebaseAuth.getCurrentUser().getUid();
                            DocumentReference docRef2 = firebaseFirestore.collection("Users").document(currentUserId);
                            docRef2.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<DocumentSnapshot> task2) {
                                    // The fragment may have been detached while the read ran;
                                    // returning stops the callback from touching a missing
                                    // activity.
                                    if (getActivity() == null) return;
                                    if (task2.isSuccessful()) {
                                        DocumentSnapshot documentSnapshot = task2.getResult();
                                        if (documentSnapshot.exists()) {
                                            gender_ = (String) documentSnapshot.getData().get("gender");
                                            seek_p = (String) documentSnapshot.getData().get("seek");

                                            // A missing or empty gender skips the queries and only
                                            // dismisses the spinner, so the grid stays empty.
                                            if (!TextUtils.isEmpty(gender_)) {
                                                // Matching ignores case, so "man" also counts; the
                                                // header is shown only for the two recognised
                                                // values.
                                                if (gender_.equalsIgnoreCase("Man")) {
                                                    gender_p = "Woman";
                                                    // Set plan title with counter of NO availability
                                                    if (women_available != null && !women_available.isEmpty()) {
                                                        tv_dates.setText("Women Availablex: " + women_available);
                                                    }else{
                                                        tv_dates.setText("List of Women Available");
                                                    }
                                                    tv_dates.setVisibility(View.VISIBLE);
                                                } else if (gender_.equalsIgnoreCase("Woman")) {
                                                    gender_p = "Man";
                                                    if (men_available != null && !men_available.isEmpty()) {
                                                        tv_dates.setText("Men Availablex: " + men_available);
                                                    } else {
                                                        tv_dates.setText("List of Men Available");
                                                    }
                                                    tv_dates.setVisibility(View.VISIBLE);
                                                }

                                                // Mark: FETCH USER REALTIME CHANGES
                                                /// Listen to changes from users realtime
                                                if (usersListener != null) {
                                                    usersListener.remove();
                                                }
                                                // Watches every user of the searched gender
                                                // regardless of status; it only logs changes and
                                                // never alters abanonya_user.
                                                usersListener = firebaseFirestore.collection("Users")
                                                        .whereEqualTo("gender", gender_p)
                                                        .addSnapshotListener(new EventListener<QuerySnapshot>() {
                                                            @Override
                                                            public void onEvent(@Nullable QuerySnapshot snapshots,
                                                                                @Nullable FirebaseFirestoreException e) {
                                                                // On an error the snapshot is null, so returning
                                                                // here also keeps the loop below from using it.
                                                                if (e != null) {
                                                                    Log.w("TAGO", "listen:error", e);
                                                                    return;
                                                                }
                                                                for (DocumentChange dc : snapshots.getDocumentChanges()) {
                                                                    switch (dc.getType()) {
                                                                        case ADDED:
                                                                            Log.d("TAGO", "New user: " + dc.getDocument().getData());
                                                                            break;
                                                                        case MODIFIED:
                                                                            Log.d("TAGO", "Modified user: " + dc.getDocument().getData());
                                                                            break;
                                                                        case REMOVED:
                                                                            Log.d("TAGO", "Removed user: " + dc.getDocument().getData());
                                                                            break;
                                                                    }
                                                                }
                                                            }
                                                        });
                                                // Mark: FETCH USER REALTIME CHANGES

                                                ///// Check whether current user satisfies condition before displaying dates
                                                if (firebaseAuth.getCurrentUser() != null) {
                                                    final String currentUserId = firebaseAuth.getCurrentUser().getUid();
                                                    // The existence of a VIPPaidUsers document alone
                                                    // makes the user VIP; without one the
                                                    // VIPPaidSubscribers document and its days_left
                                                    // decide.
                                                    DocumentReference doc = firebaseFirestore.collection("VIPPaidUsers").document(currentUserId);
                                                    doc.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                            if (getActivity() == null) return;
                                                            if (task.isSuccessful()) {
                                                                final DocumentSnapshot documentSnapshot = task.getResult();
                                                                if (documentSnapshot.exists()) {
                                                                    // Both flags are set before the query is chosen;
                                                                    // samp then only selects which of the two
                                                                    // equal-effect ordered queries is built.
                                                                    isVIP = isVIP1 = true;
                                                                    if (isVIP2 || isVIP1) {
                                                                        if (isVIP) {
                                                                            if (samp) {
                                                                                firstQuery = firebaseFirestore.collection("Users")
                                                                                        .whereEqualTo("gender", gender_p)
                                                                                        .whereEqualTo("status", "active")
                                                                                        .orderBy("last_login", Query.Direction.DESCENDING).limit(8);
                                                                                Toasty.normal(getActivity(), "Am in", Toast.LENGTH_LONG).show();
                                                                            }else{
                                                                                // Stores true so that the next view creation reads
                                                                                // samp as true and takes the other branch.
                                                                                SaveSharedPreference.setPrefComingBack(getActivity(), true);
                                                                                // Same filters, ordering and limit as the samp
                                                                                // branch, only written in a different call order.
                                                                                firstQuery = firebaseFirestore.collection("Users")
                                                                                        .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                        .whereEqualTo("gender", gender_p)
                                                                                        .whereEqualTo("status", "active")
                                                                                        .limit(8);
                                                                                Toasty.normal(getActivity(), "Am in 2", Toast.LENGTH_LONG).show();
                                                                            }
                                                                        }
                                                                    } else if (!isVIP) {
                                                                        firstQuery = firebaseFirestore.collection("Users")
                                                                                .whereEqualTo("gender", gender_p)
                                                                                .whereEqualTo("status", "active")
                                                                                .limit(8);
                                                                        showVipDialog();
                                                                    }

                                                                    // Removing the previous page listener ensures only
                                                                    // one listener adds profiles to abanonya_user at a
                                                                    // time.
                                                                    if (pageListener != null) {
                                                                        pageListener.remove();
                                                                    }
                                                                    // Bound to the activity, so Firestore also removes
                                                                    // this listener when that activity stops;
                                                                    // onDestroyView removes it explicitly as well.
                                                                    pageListener = firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                @Override
                                                                                public void onEvent(@Nullable QuerySnapshot documentSnapshots1,
                                                                                                    @Nullable FirebaseFirestoreException e) {

                                                                                    // An error only shows a toast and dismisses the
                                                                                    // spinner; Firestore passes a null snapshot together
                                                                                    // with an error, so the block below is then skipped.
                                                                                    if (e != null) {
                                                                                        Toasty.error(container.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                                                                                        progressHud.dismiss();
                                                                                    }
                                                                                    if (documentSnapshots1 != null) {

                                                                                        // An empty result produces no added changes, so the
                                                                                        // spinner has to be dismissed here instead of in the
                                                                                        // loop.
                                                                                        if (documentSnapshots1.isEmpty()) {
                                                                                            progressHud.dismiss();
                                                                                        }
                                                                                        // On the first delivery, for example eight
                                                                                        // documents, lastVisible becomes the eighth and
                                                                                        // counted_dates becomes 8.
                                                                                        if (isFirstPageFirstLoad && !documentSnapshots1.isEmpty()) {
                                                                                            lastVisible = documentSnapshots1.getDocuments().get(documentSnapshots1.size() - 1);
                                                                                            counted_dates = documentSnapshots1.size();
                                                                                        }
                                                                                        // Only added documents are used; modified and
                                                                                        // removed ones leave abanonya_user as it is.
                                                                                        for (DocumentChange doc : documentSnapshots1.getDocumentChanges()) {
                                                                                            if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                UserProfile userProfile = doc.getDocument().toObject(UserProfile.class);
                                                                                                // The first delivery arrives already ordered, so
                                                                                                // appending keeps that order; later additions are
                                                                                                // new matches and go to the front at index 0.
                                                                                                if (isFirstPageFirstLoad) {
                                                                                                    abanonya_user.add(userProfile);
                                                                                                } else {
                                                                                                    abanonya_user.add(0, userProfile);
                                                                                                }

                                                                                                // The adapter is refreshed for every added profile,
                                                                                                // and the spinner is dismissed at the first one.
                                                                                                AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                progressHud.dismiss();

                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    // Cleared after any delivery, errors included, so
                                                                                    // every later delivery takes the insert-at-front
                                                                                    // path.
                                                                                    isFirstPageFirstLoad = false;

                                                                                }
                                                                            }
                                                                    );
                                                                } else {
                                                                    // Not found in VIPPaidUsers; isVIP stays false
                                                                    // unless the subscriber check below sets it.
                                                                    isVIP = false;

                                                                    // The subscriber document for the same user id
                                                                    // decides the remaining cases.
                                                                    DocumentReference doc = firebaseFirestore
                                                                            .collection("VIPPaidSubscribers")
                                                                            .document(currentUserId);

                                                                    doc.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                            if (getActivity() == null) return;
                                                                            if (task.isSuccessful()) {
                                                                                DocumentSnapshot documentSnapshot = task.getResult();
                                                                                if (documentSnapshot.exists()) {

                                                                                    // The stored value is turned into text and parsed,
                                                                                    // so a stored 5 gives 5; a missing field ("null") or
                                                                                    // text such as "5.0" makes Integer.valueOf throw
                                                                                    // NumberFormatException.
                                                                                    days_left = Integer.valueOf(String.valueOf(documentSnapshot.getData().get("days_left")));
                                                                                    Log.d("DAYS LEFT NOW FRAGMENT", String.valueOf(days_left));

                                                                                    // Examples: 0 and 7 pass the first test, -10000 and
                                                                                    // -20000 pass the second, while -1 through -9999
                                                                                    // fail both and lead to the non-VIP branch.
                                                                                    if (days_left >= 0 || days_left <= -10000) {
                                                                                        // Both flags are set together before the query is
                                                                                        // chosen, so the samp branches below always run in
                                                                                        // this path.
                                                                                        isVIP = isVIP2 = true;
                                                                                        if (isVIP2 || isVIP1) {
                                                                                            if (isVIP) {
                                                                                                if (samp) {
                                                                                                    // enableNetwork allows Firestore to use the network
                                                                                                    // again if it had been disabled; its result is not
                                                                                                    // awaited before the query is built.
                                                                                                    firstQuery = null;
                                                                                                    firebaseFirestore.enableNetwork().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                        @Override
                                                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                                                        }
                                                                                                    });
                                                                                                    firstQuery = firebaseFirestore.collection("Users")
                                                                                                            .whereEqualTo("gender", gender_p)
                                                                                                            .whereEqualTo("status", "active")
                                                                                                            .orderBy("last_login", Query.Direction.DESCENDING).limit(8);
                                                                                                    Toasty.normal(getActivity(), "Am in 3 - " + gender_p, Toast.LENGTH_LONG).show();
                                                                                                } else {
                                                                                                    // As in the VIPPaidUsers path, the preference
                                                                                                    // becomes true so the next view creation takes the
                                                                                                    // samp branch.
                                                                                                    SaveSharedPreference.setPrefComingBack(getActivity(), true);
                                                                                                    firstQuery = firebaseFirestore.collection("Users")
                                                                                                            .whereEqualTo("gender", gender_p)
                                                                                                            .whereEqualTo("status", "active")
                                                                                                            .orderBy("last_login", Query.Direction.DESCENDING).limit(8);
                                                                                                    Toasty.normal(getActivity(), "Am in 4", Toast.LENGTH_LONG).show();
                                                                                                }
                                                                                            }

                                                                                            // A one-time read runs first and the live listener
                                                                                            // is attached only when it completes; the task's
                                                                                            // success is not checked, so the listener is
                                                                                            // attached after a failed read too.
                                                                                            firstQuery.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                                                @Override
                                                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                                                    // The fragment may have been detached while the read
                                                                                                    // ran, so no UI work is done then.
                                                                                                    if (getActivity() == null) return;
                                                                                                    Toasty.normal(getActivity(), "Data fetch complete", Toast.LENGTH_LONG).show();
                                                                                                    // Removing any earlier page listener before
                                                                                                    // attaching the new one keeps a single source
                                                                                                    // filling the list.
                                                                                                    if (pageListener != null) {
                                                                                                        pageListener.remove();
                                                                                                    }
                                                                                                    pageListener = firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                                                @Override
                                                                                                                public void onEvent(@Nullable QuerySnapshot documentSnapshots,
                                                                                                                                    @Nullable FirebaseFirestoreException e) {

                                                                                                                    // As in the other page listeners, an error shows a
                                                                                                                    // toast and dismisses the spinner, and the null
                                                                                                                    // snapshot then skips the block below.
                                                                                                                    if (e != null) {
                                                                                                                        Toasty.error(container.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                                                                                                                        progressHud.dismiss();
                                                                                                                    }
                                                                                                                    if (documentSnapshots != null) {

                                                                                                                        if (documentSnapshots.isEmpty()) {
                                                                                                                            progressHud.dismiss();
                                                                                                                        }
                                                                                                                        // The first delivery records the cursor and the
                                                                                                                        // count exactly as in the VIPPaidUsers path.
                                                                                                                        if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {
                                                                                                                            lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                                                                                                                            counted_dates = documentSnapshots.size();
                                                                                                                            Toasty.normal(getActivity(), "Data1", Toast.LENGTH_LONG).show();
                                                                                                                        } else {
                                                                                                                            Toasty.normal(getActivity(), "Data2", Toast.LENGTH_LONG).show();
                                                                                                                        }
                                                                                                                        // Added documents are appended on the first delivery
                                                                                                                        // and inserted at the front afterwards; other change
                                                                                                                        // types are ignored.
                                                                                                                        for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {
                                                                                                                            if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                                                UserProfile userProfile = doc.getDocument().toObject(UserProfile.class);
                                                                                                                                if (isFirstPageFirstLoad) {
                                                                                                                                    abanonya_user.add(userProfile);
                                                                                                                                } else {
                                                                                                                                    abanonya_user.add(0, userProfile);
                                                                                                                                }

                                                                                                                                AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                                                progressHud.dismiss();

                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                    // Cleared after the first delivery so later
                                                                                                                    // additions go to the front.
                                                                                                                    isFirstPageFirstLoad = false;

                                                                                                                }
                                                                                                            }
                                                                                                    );
                                                                                                }
                                                                                            });

                                                                                        } else if (!isVIP) {
                                                                                            firstQuery = firebaseFirestore.collection("Users")
                                                                                                    .whereEqualTo("gender", gender_p)
                                                                                                    .whereEqualTo("status", "active")
                                                                                                    .limit(8);
                                                                                            showVipDialog();
                                                                                        }

                                                                                    } else {
                                                                                        // days_left fell between -9999 and -1: the user is
                                                                                        // not VIP, the unordered query loads a single page
                                                                                        // of eight and the subscription dialog is shown.
                                                                                        isVIP = false;
                                                                                        firstQuery = firebaseFirestore.collection("Users")
                                                                                                .whereEqualTo("gender", gender_p)
                                                                                                .whereEqualTo("status", "active")
                                                                                                .limit(8);
                                                                                        showVipDialog();

                                                                                        if (pageListener != null) {
                                                                                            pageListener.remove();
                                                                                        }
                                                                                        // This listener fills the first page like the VIP
                                                                                        // one, but since isVIP is false, reaching the bottom
                                                                                        // shows the dialog instead of paging.
                                                                                        pageListener = firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                            @Override
                                                                                            public void onEvent(@Nullable QuerySnapshot documentSnapshots2, @Nullable FirebaseFirestoreException e) {

                                                                                                if (e != null) {
                                                                                                    Toasty.error(container.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                                                                                                    progressHud.dismiss();
                                                                                                }
                                                                                                if (documentSnapshots2 != null) {

                                                                                                    if (documentSnapshots2.isEmpty()) {
                                                                                                        progressHud.dismiss();
                                                                                                    }
                                                                                                    // On the first delivery lastVisible and
                                                                                                    // counted_dates are recorded even though a non-VIP
                                                                                                    // user never pages further.
                                                                                                    if (isFirstPageFirstLoad && !documentSnapshots2.isEmpty()) {
                                                                                                        lastVisible = documentSnapshots2.getDocuments().get(documentSnapshots2.size() - 1);
                                                                                                        counted_dates = documentSnapshots2.size();
                                                                                                    }
                                                                                                    for (DocumentChange doc : documentSnapshots2.getDocumentChanges()) {
                                                                                                        if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                            UserProfile userProfile = doc.getDocument().toObject(UserProfile.class);
                                                                                                            if (isFirstPageFirstLoad) {
                                                                                                                abanonya_user.add(userProfile);
                                                                                                            } else {
                                                                                                                abanonya_user.add(0, userProfile);
                                                                                                            }

                                                                                                            AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                            progressHud.dismiss();

                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                                // Cleared after the first delivery, so later matches
                                                                                                // are inserted at the front.
                                                                                                isFirstPageFirstLoad = false;

                                                                                            }
                                                                                        }
                                                                                );
                                                                                    }
                                                                                } else {
                                                                                    // No subscriber document either: handled the same
                                                                                    // way as a lapsed subscription, with an unordered
                                                                                    // first page and the dialog.
                                                                                    isVIP = false;
                                                                                    firstQuery = firebaseFirestore.collection("Users")
                                                                                            .whereEqualTo("gender", gender_p)
                                                                                            .whereEqualTo("status", "active")
                                                                                            .limit(8);
                                                                                    showVipDialog();

                                                                                    if (pageListener != null) {
                                                                                        pageListener.remove();
                                                                                    }
                                                                                    // Same first-page handling as the
                                                                                    // lapsed-subscription listener; only the snapshot
                                                                                    // variable differs.
                                                                                    pageListener = firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                                        @Override
                                                                                        public void onEvent(@Nullable QuerySnapshot documentSnapshots3, @Nullable FirebaseFirestoreException e) {

                                                                                            if (e != null) {
                                                                                                Toasty.error(container.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                                                                                                progressHud.dismiss();
                                                                                            }
                                                                                            if (documentSnapshots3 != null) {

                                                                                                if (documentSnapshots3.isEmpty()) {
                                                                                                    progressHud.dismiss();
                                                                                                }
                                                                                                // With eight documents the cursor becomes the eighth
                                                                                                // and the count 8, as in the other first-page
                                                                                                // listeners.
                                                                                                if (isFirstPageFirstLoad && !documentSnapshots3.isEmpty()) {
                                                                                                    lastVisible = documentSnapshots3.getDocuments().get(documentSnapshots3.size() - 1);
                                                                                                    counted_dates = documentSnapshots3.size();
                                                                                                }
                                                                                                for (DocumentChange doc : documentSnapshots3.getDocumentChanges()) {
                                                                                                    if (doc.getType() == DocumentChange.Type.ADDED) {
                                                                                                        UserProfile userProfile = doc.getDocument().toObject(UserProfile.class);
                                                                                                        if (isFirstPageFirstLoad) {
                                                                                                            abanonya_user.add(userProfile);
                                                                                                        } else {
                                                                                                            abanonya_user.add(0, userProfile);
                                                                                                        }

                                                                                                        AbanonyaRecyclerAdapter.notifyDataSetChanged();
                                                                                                        progressHud.dismiss();

                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                            // Cleared after the first delivery, so later
                                                                                            // additions go to the front.
                                                                                            isFirstPageFirstLoad = false;

                                                                                        }
                                                                                    }
                                                                            );
                                                                                }
                                                                            } else {
                                                                                // An unsuccessful task carries its exception, whose
                                                                                // message is shown before the spinner is dismissed,
                                                                                // ending the chain.
                                                                                String errorMessage = task.getException().getMessage();
                                                                                Toasty.error(container.getContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                                                progressHud.dismiss();
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            } else {
                                                                // Failure to read VIPPaidUsers ends the chain here,
                                                                // so no page is loaded.
                                                                String errorMessage = task.getException().getMessage();
                                                                Toasty.error(container.getContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                                progressHud.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                            } else {
                                                // Empty gender: no query is made and only the
                                                // spinner is dismissed.
                                                progressHud.dismiss();
                                            }

                                        } else {
                                            // The signed-in user has no Users document, so nothing
                                            // is listed.
                                            progressHud.dismiss();
                                        }
                                    } else {
                                        // The user document could not be read; the error is shown
                                        // and the chain stops.
                                        String errorMessage = task2.getException().getMessage();
                                        Toasty.error(getActivity(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                        progressHud.dismiss();

                                    }
                                }

                            });
                        } else {
                            // Without the support/available document the chain stops before the
                            // user document is read, so the grid stays empty.
                            progressHud.dismiss();
                        }
                    } else {
                        // A failed read of support/available also stops the whole chain.
                        Toasty.error(container.getContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                        progressHud.dismiss();
                    }
                }
            });
        }

        // Mark: scroll listener
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list cannot move further down, meaning
                // the last row is visible.
                Boolean isBottomMedia = !recyclerView.canScrollVertically(1);

                if (isBottomMedia) {
                    int count = AbanonyaRecyclerAdapter.getItemCount();
                    // Eight matches the page size, so a first page shorter than eight, for example
                    // five profiles, never triggers paging or the dialog.
                    if (count >= 8) {
                        if (isVIP) {
                            loadMoreDates();
                            // Mark: load more dates
                        } else {
                            showVipDialog();
                        }
                    }

                }
            }
        });

        return view;
    }

    /**
     * Replaces the shown page with the next eight profiles after lastVisible, rather than
     * appending them; it relies on lastVisible and gender_p already being set by a first page.
     */
    public void loadMoreDates() {
        System.gc();
        // The grid is emptied first, so after a load it shows only the new page; its profiles are
        // added by the listener below.
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();

        final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();

        // Uses the same filters and last_login ordering as the VIP first page, so the cursor
        // position matches: after profiles one to eight, startAfter the eighth yields nine to
        // sixteen.
        Query nextPageFirstQuery = firebaseFirestore.collection("Users")
                .orderBy("last_login", Query.Direction.DESCENDING)
                .whereEqualTo("gender", gender_p)
                .whereEqualTo("status", "active")
                .startAfter(lastVisible).limit(8);

        // Removing the first-page listener here stops it from inserting new matches into the
        // replaced page.
        if (pageListener != null) {
            pageListener.remove();
        }
        pageListener = nextPageFirstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {

                // An error shows a toast and dismisses the spinner; the null snapshot then skips
                // the block below.
                if (e != null) {
                    Toasty.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                    progressHud.dismiss();
                }
                if (documentSnapshots != null) {

                    // An empty next page, for example after the last profile, leaves the grid
                    // empty and only dismisses the spinner.
                    if (documentSnapshots.isEmpty()) {
                        progressHud.dismiss();
                    }
                    // isFirstPageFirstLoad is already false after a first page, so the cursor
                    // moves to this page's last document and the count grows, for example from 8
                    // to 16.
                    if ((!isFirstPageFirstLoad) && (!documentSnapshots.isEmpty())) {
                        lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                        counted_dates = counted_dates + documentSnapshots.size();
                    }
                    for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {
                        if (doc.getType() == DocumentChange.Type.ADDED) {
                            UserProfile userProfile = doc.getDocument().toObject(UserProfile.class);
                            // Added profiles are always appended here, including users that match
                            // later while this listener is live.
                            abanonya_user.add(userProfile);

                            AbanonyaRecyclerAdapter.notifyDataSetChanged();
                            progressHud.dismiss();

                        }
                    }
                }
            }
        });
    }

    /**
     * Cancellable dialog offering the VIP subscription; its positive button opens
     * WelcomeActivityVIP with flutterwave_enabled as an extra, which is null if the payments read
     * had not succeeded by then.
     */
    public void showVipDialog() {
        new FancyAlertDialog.Builder(getActivity())
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("Registration only enables you to be added and displayed to available VIP Dates. You need to subscribe for a Daily/Weekly/Monthly package of VIP to access latest dates added to our platform. ")
                .setBody("BeMyDate Management")
                .setPositiveButtonText("Subscribe to VIP")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void OnClick(View mView, Dialog mDialog) {
                        Intent mWelcomeActivityVIP = new Intent(getActivity(), WelcomeActivityVIP.class);
                        mWelcomeActivityVIP.putExtra("flutterwave_enabled", flutterwave_enabled);
                        startActivity(mWelcomeActivityVIP);
                    }
                })
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build()
                .show();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        System.gc();
        // The list is emptied and the adapter told, so a later view starts from a fresh list built
        // in onCreateView.
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();
        // Removing both listeners stops callbacks from updating the list, the adapter or the
        // spinner after the view is gone.
        if (usersListener != null) {
            usersListener.remove();
        }
        if (pageListener != null) {
            pageListener.remove();
        }
        Log.d("Tag", "FragmentA.onDestroyView() has been called.");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
