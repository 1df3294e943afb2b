/*
 * Shows active profiles of the opposite gender in a two-column grid, eight at a time, read live
 * from the Firestore Users collection. When the view is created it reads the signed-in user's own
 * profile to choose gender_p and the heading. It then checks VIPPaidUsers and, if that has no
 * entry, VIPPaidSubscribers. VIP users get profiles ordered by latest login and can page on by
 * scrolling to the bottom; other users get an unordered first page and a prompt to subscribe. Each
 * page is one snapshot listener held in pageListener: its first event fills abanonya_user and sets
 * lastVisible, the cursor loadNextPage continues from. A non-cancellable progress HUD covers each
 * load until the first profile, an empty result or an error arrives.
 */
package com.dallatra.bemydatecameroon.Fragment;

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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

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
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatecameroon.R;
import com.dallatra.bemydatecameroon.adapter.ProfileListAdapter;
import com.dallatra.bemydatecameroon.connections.SaveSharedPreference;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.models.UserProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HomeFragmentaprilu extends Fragment {

    /**
     * Argument keys read in onCreate; their values land in mParam1 and mParam2 only when the
     * fragment was created with arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private int all_dates;

    /**
     * Running count of profiles received: set to the first page's size, then raised by each page
     * loadNextPage receives, e.g. 8 after the first page and 16 after the next.
     */
    private int counted_dates;
    /**
     * Query for the first page, built in the VIP checks in onCreateView just before a listener is
     * attached to it; it filters on gender_p, so it can only be built once the user's own profile
     * has been read.
     */
    private Query firstQuery;
    private String mParam1;
    private String mParam2;
    private TextView tv_dates;
    /**
     * gender_ is the signed-in user's own gender and gender_p the gender shown in the grid;
     * women_available and men_available hold the counts from the support document, or null when
     * that document or field is missing or has not been read yet.
     */
    private String women_available, gender_p, gender_,seek_p,men_available;
    private HomeFragmentaprilu.HomeFragmentListener mListener;
    private FloatingActionButton floatingActionButton;

    /**
     * Backing list handed to the adapter by reference, so every add, insert or clear here shows in
     * the grid once notifyDataSetChanged runs.
     */
    private List<UserProfile>abanonya_user;
    private ProfileListAdapter AbanonyaRecyclerAdapter;
    /**
     * True from view creation until the first event of the first page's listener. While it is
     * true, profiles are appended and the cursor is taken from the snapshot; afterwards first-page
     * additions go to the top and only loadNextPage moves the cursor.
     */
    private Boolean isFirstPageFirstLoad = true;

    private RecyclerView list;

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;

    /**
     * Last document of the most recent page, passed to startAfter by loadNextPage; null until a
     * non-empty first page has arrived.
     */
    private DocumentSnapshot lastVisible;
    // The listener of the page shown (first or later), removed before the next page's is added
    // and when the view goes.
    private ListenerRegistration pageListener;
    /**
     * isVIP decides whether reaching the bottom loads another page; isVIP1 marks a VIPPaidUsers
     * entry and isVIP2 a current VIPPaidSubscribers entry.
     */
    private Boolean isVIP;
    private Boolean isVIP1;
    private Boolean isVIP2;

    /**
     * The days_left field of the user's VIPPaidSubscribers document, converted to an int.
     */
    private Integer days_left;

    private int queryDocSize;


    /**
     * The framework recreates fragments through a public no-argument constructor; every VIP flag
     * starts at false, so a user counts as non-VIP until the Firestore checks say otherwise.
     */
    public HomeFragmentaprilu() {
        isVIP = false;
        isVIP1 = false;
        isVIP2 = false;
    }





    /**
     * Replaces the grid with the next eight profiles after lastVisible, newest login first. It is
     * called only from the scroll listener and only while isVIP is true, and a true isVIP comes
     * only with the ordered first query, so the cursor document belongs to a page ordered the same
     * way. It needs lastVisible set, which the first page's listener does on its first non-empty
     * snapshot.
     */
    public void loadNextPage() {
        // Only a request to collect garbage; the runtime may ignore it.
        System.gc();
        // Clearing first makes each page replace the one before instead of adding to it; the grid
        // stays empty until this page's first profile arrives.
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();

        // Not cancellable, so the screen stays blocked until the listener below dismisses the HUD
        // on an error, an empty page or the first profile.
        final KProgressHUD hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Dates ... ")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.25f)
                .show();


        // Same filters and order as the VIP first query plus startAfter, so the page continues
        // right after the cursor document; the limit of 8 matches the full-page test in the scroll
        // listener.
        Query nextQuery = firebaseFirestore.collection("Users")
                .orderBy("last_login", Query.Direction.DESCENDING)
                .whereEqualTo("gender", gender_p)
                .whereEqualTo("status","active")
                .startAfter(lastVisible)
                .limit(8);


        // The previous page's listener goes first, so only this page's changes reach
        // abanonya_user and move lastVisible.
        if (pageListener != null) {
            pageListener.remove();
        }
        // Scoped to the activity, so Firestore also detaches this listener when the activity
        // stops.
        pageListener = nextQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {


            @Override
            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {


                // When an error is reported the snapshot is null, so this event only shows the
                // message and removes the HUD.
                if (e != null) {
                    Toasty.error(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                    hud.dismiss();
                }
                if (documentSnapshots != null) {
                    // An empty page has no ADDED change to reach the dismiss inside the loop, so
                    // the HUD is dismissed here and the grid stays empty.
                    if (documentSnapshots.isEmpty()) {
                        hud.dismiss();
                    }

                    // The first page's listener has already cleared isFirstPageFirstLoad, so each
                    // non-empty event here moves the cursor to this page's last document and adds
                    // its size to counted_dates.
                    if (!isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {
                        lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);


                        counted_dates = counted_dates + documentSnapshots.size();


                    }

                    // Only ADDED changes are applied; modified and removed documents leave
                    // abanonya_user as it is.
                    for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                        if (doc.getType() == DocumentChange.Type.ADDED) {

                            // Maps the document's fields onto UserProfile properties with matching
                            // names.
                            UserProfile abanonya = doc.getDocument().toObject(UserProfile.class);


                            // Appended at the end, so the grid keeps the page's last_login order.
                            abanonya_user.add(abanonya);


                            // The whole grid is redrawn after each profile, so a page of eight
                            // triggers eight full rebinds.
                            AbanonyaRecyclerAdapter.notifyDataSetChanged();

                            // Dismissed on the first added profile (or above, on an empty page).
                            // Later calls on an already dismissed HUD come from the same loop.
                            hud.dismiss();

                        }
                    }
                }
            }
        });
    }



    /**
     * Copies the optional arguments into mParam1 and mParam2; without arguments both stay null.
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
     * Builds the grid, then starts a chain of nested reads: the support counts, the user's own
     * profile to pick gender_p and the heading, then VIPPaidUsers and, if absent,
     * VIPPaidSubscribers to set isVIP and build firstQuery, and last a snapshot listener on
     * firstQuery that fills the list. Each step starts only inside the previous step's callback.
     * The chain runs only for a signed-in user; the scroll listener is added either way.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        //check for internet connection
        new InternetChecker(getActivity()).showNoInternetDialog();

        // A fresh list for each view, and the flag is reset so this view's first page is appended
        // and sets the cursor again.
        abanonya_user = new ArrayList<>();
        isFirstPageFirstLoad = true;
        list = view.findViewById(R.id.list);
        tv_dates = view.findViewById(R.id.tvdates);

        floatingActionButton = view.findViewById(R.id.gohome);


        abanonya_user.clear();
        firebaseAuth = FirebaseAuth.getInstance();


        // The adapter gets the Boolean isVIP holds at this moment, false on a first run; the
        // callbacks below assign new Boolean objects to the field, and those do not reach the
        // adapter.
        AbanonyaRecyclerAdapter = new ProfileListAdapter(abanonya_user, isVIP);


        // Two columns, so a full page of eight fills four rows.
        list.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        list.setAdapter(AbanonyaRecyclerAdapter);

        // Declares that content changes never alter the RecyclerView's own size, so each notify
        // can skip a full relayout of its parent.
        list.setHasFixedSize(true);


        firebaseFirestore = FirebaseFirestore.getInstance();


        // Restarts the host activity from the intent that launched it, with transition animations
        // turned off for both the finish and the new start.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.gc();
                Handler handler = new Handler();
                // The Handler is created on the main thread, so the restart is queued there and
                // runs after this click handler has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = getActivity().getIntent();
                        // addFlags changes the activity's own intent object, adding NEW_TASK,
                        // NO_ANIMATION and CLEAR_TOP to whatever flags it already carries.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().overridePendingTransition(0, 0);
                        // finish comes before startActivity, so the current instance is already
                        // closing when the new one is requested.
                        getActivity().finish();

                        getActivity().overridePendingTransition(0, 0);
                        startActivity(intent);
                    }
                });

            }
        });


        // Without a signed-in user no reads start, no HUD is shown and the grid stays empty.
        if (firebaseAuth.getCurrentUser() != null) {

            // This read and the profile read below run at the same time, so the counts reach the
            // heading only if this one completes first; otherwise the heading uses its plain
            // label.
            firebaseFirestore.collection("support").document("available")
                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if (task.isSuccessful()) {

                        DocumentSnapshot document = task.getResult();

                        if (document.exists()) {

                            // Objects.toString keeps a missing field as null and turns any other
                            // value into text, e.g. a stored number 12 becomes "12" and the
                            // heading reads Women Available: 12.
                            women_available = Objects.toString(document.getData().get("women_available"), null);
                            men_available = Objects.toString(document.getData().get("men_available"), null);


                        }
                    }
                }
            });


           // Not cancellable. It is dismissed when the first profile arrives, or when a read fails,
           // the profile or its gender is missing, or the first page is empty.
           final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please Wait ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();


            // The signed-in user's id keys the profile document here and both VIP documents below.
            String userID = firebaseAuth.getCurrentUser().getUid();


            // Every later step is nested in this callback, so nothing is queried until gender_p is
            // known.
            firebaseFirestore.collection("Users").document(userID)
                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    // A callback can arrive after the fragment has left its activity; returning
                    // then avoids passing a null activity to toasts, preferences and listeners.
                    if (getActivity() == null) return;
                    if (task.isSuccessful()) {

                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            // Both values are cast to String; a missing field gives null.
                            gender_ = (String) document.getData().get("gender");
                            seek_p = (String) document.getData().get("seek");

                            // A null or empty gender skips everything below and only dismisses the
                            // HUD, leaving the grid empty.
                            if (!TextUtils.isEmpty(gender_)) {


                            // The match ignores case, so man or MAN also select Woman. A gender
                            // other than Man or Woman leaves gender_p and the heading as they
                            // were, and the VIP checks below still run.
                            if (gender_.equalsIgnoreCase("Man")) {

                                gender_p = "Woman";


                                // A null or empty count, e.g. because the support read had not
                                // finished, gives the heading without a number.
                                if (women_available == null || women_available.isEmpty()) {

                                    tv_dates.setText("List of Women Available");

                                } else {

                                    tv_dates.setText("Women Available: " + women_available);

                                }

                                // The heading becomes visible only after one of the two genders
                                // matched.
                                tv_dates.setVisibility(View.VISIBLE);

                            } else if (gender_.equalsIgnoreCase("Woman")) {

                                gender_p = "Man";

                                if (men_available == null || men_available.isEmpty()) {

                                    tv_dates.setText("List of Men Available");

                                } else {

                                    tv_dates.setText("Men Available: " + men_available);

                                }

                                tv_dates.setVisibility(View.VISIBLE);

                            }



                                // Checked again because the user may have signed out while the
                                // profile read was in flight.
                                if (firebaseAuth.getCurrentUser() != null) {

                                    //check if vip user type exists for user

                                    String userID = firebaseAuth.getCurrentUser().getUid();

                                    // Any existing VIPPaidUsers document for this user, whatever
                                    // its fields, makes the user VIP.
                                    firebaseFirestore.collection("VIPPaidUsers").document(userID)
                                            .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                            if (getActivity() == null) return;
                                            if (task.isSuccessful()) {
                                                DocumentSnapshot document = task.getResult();

                                                if (document.exists()) {

                                                    isVIP = true;
                                                    isVIP1 = true;

                                                    // isVIP and isVIP1 were set just above, so this
                                                    // branch runs and the ordered query is built in
                                                    // either preference branch.
                                                    if ((isVIP2 || isVIP1) && isVIP) {


                                                        // The preference is false on the first visit, which
                                                        // records it. Every visit loads the most recently
                                                        // logged-in users first, the order loadNextPage
                                                        // pages in.
                                                        if (SaveSharedPreference.getPrefComingBack(getActivity())) {


                                                            if (isVIP) {


                                                                firstQuery = firebaseFirestore.collection("Users")
                                                                        .whereEqualTo("gender", gender_p)
                                                                        .whereEqualTo("status", "active")
                                                                        .orderBy("last_login", Query.Direction.DESCENDING)
                                                                        .limit(8);


                                                            }

                                                        } else {

                                                            SaveSharedPreference.setPrefComingBack(getActivity(), true);

                                                            firstQuery = firebaseFirestore.collection("Users")
                                                                    .whereEqualTo("gender", gender_p)
                                                                    .whereEqualTo("status", "active")
                                                                    .orderBy("last_login", Query.Direction.DESCENDING)
                                                                    .limit(8);

                                                        }

                                                    } else {

                                                        if (!isVIP) {

                                                            firstQuery = firebaseFirestore.collection("Users")
                                                                    .whereEqualTo("gender", gender_p)
                                                                    .whereEqualTo("status", "active")
                                                                    .limit(8);

                                                            Toasty.warning(container.getContext(), "Tap on the Gift icon to subscribe for VIP & view all available new latest Dates online",
                                                                    Toast.LENGTH_SHORT, true).show();

                                                        }


                                                    }



                                                    // Detaches any listener still attached from an
                                                    // earlier page before this one takes over
                                                    // pageListener.
                                                    if (pageListener != null) {
                                                        pageListener.remove();
                                                    }
                                                    // Handles every event of the first page. The first
                                                    // event fills the list in query order, sets
                                                    // lastVisible to its last document and counted_dates
                                                    // to its size. Later events, e.g. a matching user
                                                    // logging in and entering the newest eight, put the
                                                    // new profile at index 0.
                                                    pageListener = firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                        @Override
                                                        public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {


                                                            // When an error is reported the snapshot is null, so
                                                            // only the message and the dismiss run for this
                                                            // event.
                                                            if (e != null) {
                                                                Toasty.error(container.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                                                                progressHud.dismiss();
                                                            }
                                                            if (documentSnapshots != null) {
                                                                // An empty result has no ADDED change to dismiss the
                                                                // HUD in the loop, so it is dismissed here;
                                                                // lastVisible stays unset.
                                                                if (documentSnapshots.isEmpty()) {
                                                                    progressHud.dismiss();
                                                                }


                                                                // Only the first event sets the cursor; e.g. a first
                                                                // snapshot of 8 documents makes the eighth, the
                                                                // oldest login on the page, lastVisible and
                                                                // counted_dates 8.
                                                                if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {

                                                                    lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);


                                                                    counted_dates = documentSnapshots.size();


                                                                }

                                                                for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                                                                    if (doc.getType() == DocumentChange.Type.ADDED) {

                                                                          UserProfile abanonya = doc.getDocument().toObject(UserProfile.class);


                                                                        // The first snapshot is appended in query order; any
                                                                        // later ADDED change goes to the top, where the
                                                                        // newest logins sit.
                                                                        if (isFirstPageFirstLoad) {

                                                                            abanonya_user.add(abanonya);
                                                                        } else {
                                                                            abanonya_user.add(0, abanonya);
                                                                        }


                                                                        AbanonyaRecyclerAdapter.notifyDataSetChanged();


                                                                        progressHud.dismiss();

                                                                    }
                                                                }
                                                            }
                                                            // Cleared after every event, including an error or
                                                            // an empty one, so only the very first event of this
                                                            // view can set the cursor.
                                                            isFirstPageFirstLoad = false;
                                                        }
                                                    });


                                                }
                                                else {

                                                    // No VIPPaidUsers entry: the user is VIP only if a
                                                    // VIPPaidSubscribers entry has days left.
                                                    isVIP = false;

                                                    //check if user VIP subscriber
                                                    firebaseFirestore.collection("VIPPaidSubscribers").document(userID)
                                                            .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                            if (getActivity() == null) return;
                                                            if (task.isSuccessful()) {


                                                                DocumentSnapshot document = task.getResult();

                                                                if (document.exists()) {

                                                                    // The value goes through its text form, so the field
                                                                    // must hold a whole number; e.g. a stored 30 becomes
                                                                    // "30" and then 30.
                                                                    days_left = Integer.valueOf(String.valueOf(document.getData().get("days_left")));

                                                                    Log.d("DAYS LEFT NOW FRAGMENT", String.valueOf(days_left));


                                                                    // Values from -1 down to -9999 mean the subscription
                                                                    // has run out, e.g. -3. Zero, positive values and
                                                                    // -10000 or lower keep VIP, e.g. 25 or -10000.
                                                                    if (days_left < 0 && (days_left > -10000)) {


                                                                        isVIP = false;

                                                                        // Without orderBy, Firestore returns matches in
                                                                        // document-id order rather than by last login; isVIP
                                                                        // is false, so scrolling never pages further.
                                                                        firstQuery = firebaseFirestore.collection("Users").whereEqualTo("gender", gender_p)
                                                                                .whereEqualTo("status", "active")
                                                                                .limit(8);

                                                                        Toasty.warning(container.getContext(), "Tap on the Gift icon to subscribe for VIP & view all available new latest Dates added",
                                                                                Toast.LENGTH_SHORT, true).show();



                                                                        if (pageListener != null) {
                                                                            pageListener.remove();
                                                                        }
                                                                        // Same handling as the VIPPaidUsers listener: the
                                                                        // first event appends and sets the cursor, later
                                                                        // additions go to the top, and the HUD goes on the
                                                                        // first profile, an empty result or an error.
                                                                        pageListener = firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                            @Override
                                                                            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {


                                                                                if (e != null) {
                                                                                    Toasty.error(container.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                                                                                    progressHud.dismiss();
                                                                                }
                                                                                if (documentSnapshots != null) {
                                                                                    if (documentSnapshots.isEmpty()) {
                                                                                        progressHud.dismiss();
                                                                                    }


                                                                                    if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {

                                                                                        lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);


                                                                                        counted_dates = documentSnapshots.size();


                                                                                    }

                                                                                    for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                                                                                        if (doc.getType() == DocumentChange.Type.ADDED) {

                                                                                            UserProfile abanonya = doc.getDocument().toObject(UserProfile.class);


                                                                                            if (isFirstPageFirstLoad) {

                                                                                                abanonya_user.add(abanonya);
                                                                                            } else {
                                                                                                abanonya_user.add(0, abanonya);
                                                                                            }


                                                                                            AbanonyaRecyclerAdapter.notifyDataSetChanged();


                                                                                            progressHud.dismiss();

                                                                                        }
                                                                                    }
                                                                                }
                                                                                // As in the other listeners, the flag is cleared
                                                                                // after the first event whatever it held.
                                                                                isFirstPageFirstLoad = false;
                                                                            }
                                                                        });


                                                                    } else {
                                                                        // A days_left outside the expired range counts as an
                                                                        // active subscription; isVIP2 records that VIP came
                                                                        // from the subscribers collection.
                                                                        isVIP = true;
                                                                        isVIP2 = true;

                                                                        // Both flags were set just above, so the ordered
                                                                        // query is built in either preference branch.
                                                                        if ((isVIP2 || isVIP1) && isVIP) {


                                                                            if (SaveSharedPreference.getPrefComingBack(getActivity())) {


                                                                                if (isVIP) {


                                                                                    firstQuery = firebaseFirestore.collection("Users")
                                                                                            .whereEqualTo("gender", gender_p)
                                                                                            .whereEqualTo("status", "active")
                                                                                            .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                            .limit(8);


                                                                                }

                                                                            } else {

                                                                                SaveSharedPreference.setPrefComingBack(getActivity(), true);

                                                                                firstQuery = firebaseFirestore.collection("Users")
                                                                                        .whereEqualTo("gender", gender_p)
                                                                                        .whereEqualTo("status", "active")
                                                                                        .orderBy("last_login", Query.Direction.DESCENDING)
                                                                                        .limit(8);

                                                                            }

                                                                        } else {

                                                                            if (!isVIP) {

                                                                                firstQuery = firebaseFirestore.collection("Users")
                                                                                        .whereEqualTo("gender", gender_p)
                                                                                        .whereEqualTo("status", "active")
                                                                                        .limit(8);

                                                                                Toasty.warning(container.getContext(), "Tap on the Gift icon to subscribe for VIP & view all available new latest Dates online",
                                                                                        Toast.LENGTH_SHORT, true).show();

                                                                            }


                                                                        }


                                                                        if (pageListener != null) {
                                                                            pageListener.remove();
                                                                        }
                                                                        // Same handling as the listener in the expired
                                                                        // branch, but on the ordered query, so the cursor it
                                                                        // sets is one loadNextPage can continue from.
                                                                        pageListener = firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                            @Override
                                                                            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {


                                                                                if (e != null) {
                                                                                    Toasty.error(container.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                                                                                    progressHud.dismiss();
                                                                                }
                                                                                if (documentSnapshots != null) {
                                                                                    if (documentSnapshots.isEmpty()) {
                                                                                        progressHud.dismiss();
                                                                                    }


                                                                                    if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {

                                                                                        lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);


                                                                                        counted_dates = documentSnapshots.size();


                                                                                    }

                                                                                    for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                                                                                        if (doc.getType() == DocumentChange.Type.ADDED) {

                                                                                            UserProfile abanonya = doc.getDocument().toObject(UserProfile.class);


                                                                                            if (isFirstPageFirstLoad) {

                                                                                                abanonya_user.add(abanonya);
                                                                                            } else {
                                                                                                abanonya_user.add(0, abanonya);
                                                                                            }


                                                                                            AbanonyaRecyclerAdapter.notifyDataSetChanged();


                                                                                            progressHud.dismiss();

                                                                                        }
                                                                                    }
                                                                                }
                                                                                isFirstPageFirstLoad = false;
                                                                            }
                                                                        });


                                                                    }





                                                                } else {

                                                                    // No VIPPaidSubscribers document either: the user is
                                                                    // not VIP and gets the unordered first page together
                                                                    // with a subscribe prompt.
                                                                    isVIP = false;

                                                                    firstQuery = firebaseFirestore.collection("Users").whereEqualTo("gender", gender_p)
                                                                            .whereEqualTo("status", "active")
                                                                            .limit(8);

                                                                    Toasty.warning(container.getContext(), "Tap on the Gift icon to subscribe for VIP & view all available new latest Dates added",
                                                                            Toast.LENGTH_SHORT, true).show();



                                                                    if (pageListener != null) {
                                                                        pageListener.remove();
                                                                    }
                                                                    // Same first-page handling as the other listeners;
                                                                    // isVIP is false here, so the scroll listener shows
                                                                    // a prompt instead of using the cursor.
                                                                    pageListener = firstQuery.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {
                                                                        @Override
                                                                        public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {


                                                                            if (e != null) {
                                                                                Toasty.error(container.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                                                                                progressHud.dismiss();
                                                                            }
                                                                            if (documentSnapshots != null) {
                                                                                if (documentSnapshots.isEmpty()) {
                                                                                    progressHud.dismiss();
                                                                                }


                                                                                if (isFirstPageFirstLoad && !documentSnapshots.isEmpty()) {

                                                                                    lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);


                                                                                    counted_dates = documentSnapshots.size();


                                                                                }

                                                                                for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {

                                                                                    if (doc.getType() == DocumentChange.Type.ADDED) {

                                                                                        UserProfile abanonya = doc.getDocument().toObject(UserProfile.class);


                                                                                        if (isFirstPageFirstLoad) {

                                                                                            abanonya_user.add(abanonya);
                                                                                        } else {
                                                                                            abanonya_user.add(0, abanonya);
                                                                                        }


                                                                                        AbanonyaRecyclerAdapter.notifyDataSetChanged();


                                                                                        progressHud.dismiss();

                                                                                    }
                                                                                }
                                                                            }
                                                                            isFirstPageFirstLoad = false;
                                                                        }
                                                                    });


                                                                }

                                                            } else {

                                                                // The subscriber read failed: the message is shown,
                                                                // the HUD dismissed, and no listener is attached, so
                                                                // the grid stays empty.
                                                                String getErrorMsg = task.getException().getMessage();
                                                                Toasty.error(container.getContext(), "Error: " + getErrorMsg, Toast.LENGTH_LONG, true).show();
                                                                progressHud.dismiss();


                                                            }
                                                        }
                                                    });

                                                }


                                            } else {

                                                // The VIPPaidUsers read failed: the chain stops
                                                // here, before the subscribers collection is
                                                // checked, with the same message and dismiss.
                                                String getErrorMsg = task.getException().getMessage();
                                                Toasty.error(container.getContext(), "Error: " + getErrorMsg, Toast.LENGTH_LONG, true).show();
                                                progressHud.dismiss();

                                            }

                                        }
                                    });

                                }


                            } else {
                                // Empty or missing gender: nothing to query, so only the HUD goes.
                                progressHud.dismiss();
                            }
                            } else {
                                // No profile document for this user: the HUD goes and the grid
                                // stays empty.
                                progressHud.dismiss();
                            }

                    } else {
                        // getActivity is non-null here because the check at the top of this
                        // callback returned otherwise.
                        String getErrorMsg = task.getException().getMessage();
                        Toasty.error(getActivity(), "Error: " + getErrorMsg, Toast.LENGTH_LONG, true).show();
                        progressHud.dismiss();
                    }
                }
            });



        }


        // Pages when the bottom is reached: VIP users load the next eight, everyone else gets a
        // subscribe prompt.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list cannot move further down.
                Boolean reachedBottom = !recyclerView.canScrollVertically(1);

                //Detect if a user has scrolled to the bottom of the list:
                if (reachedBottom && (AbanonyaRecyclerAdapter.getItemCount() >= 8)) {


                            // isVIP is read at scroll time, so it reflects the VIP checks once
                            // they have finished and is false until then.
                            if (isVIP) {

                                loadNextPage();

                            } else {

                                Toasty.normal(container.getContext(), "Tap on the Gift icon to subscribe for VIP & view all available new latest Dates added",
                                        Toast.LENGTH_LONG).show();

                            }

                    }
                }
        });



        return view;
    }


    public interface HomeFragmentListener {
    }


    /**
     * Empties the grid and detaches the current page's listener as the view goes; the next
     * onCreateView builds a new list, adapter and listener.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a request to collect garbage; the runtime may ignore it.
        System.gc();
        abanonya_user.clear();
        AbanonyaRecyclerAdapter.notifyDataSetChanged();
        // Null only when no page's listener was ever attached, e.g. for a user who was not signed
        // in.
        if (pageListener != null) {
            pageListener.remove();
        }
        Log.d("Tag", "FragmentA.onDestroyView() has been called.");
    }


}
