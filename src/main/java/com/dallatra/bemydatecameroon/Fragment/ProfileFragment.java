/*
 * Shows the signed-in user's profile. Once the view exists, it reads that user's document from the
 * Firestore "Users" collection, keyed by the auth uid. It then fills the text rows and the round
 * picture, and hides each optional row whose field is empty. The fetched values stay in fields,
 * and the update button passes them as extras to UpdateProfile. Until the read completes those
 * fields are null, so a tap before then sends null extras. onCreateView stores the container's
 * context, which onViewCreated and both callbacks use for the checker, session, Toast, Intent and
 * Glide.
 */
package com.dallatra.bemydatecameroon.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dallatra.bemydatecameroon.R;
import com.dallatra.bemydatecameroon.UpdateProfile;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.session.SessionManager;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileFragment extends Fragment {
    /**
     * Keys under which onCreate looks up the two optional string arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private Uri mainimageUri = null;
    /**
     * Profile values from the last successful read. They stay null until the Firestore callback
     * fills them, and the update button forwards them unchanged.
     */
    private String user_id, profile, check, name, dob, gender, email, altnumber, district, location, interests, image, image_thumb;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;
    private StorageReference storageReference;
    /**
     * Set from the container in onCreateView, which runs before onViewCreated, so every later step
     * that needs a Context can rely on it.
     */
    private Context context;
    CircleImageView profileImage;
    Button updateButton;
    private TextView txtname, txtdob, txtemail, txtaltnumber,
            txtdistrict, txtlocation, txtinterests, txtprimarynumber, edtcode;
    /**
     * Each optional field has a row layout and a separate view, and the two are hidden together
     * when the field is empty.
     */
    private LinearLayout l_altnumber, l_email, l_location, l_interests;
    private View v_altnumber, v_email, v_location, v_interests;
    private SessionManager session;
    private String password, mobile;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails at once with a
        // RuntimeException that names the host.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional, and without them both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        context = container.getContext();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_profile, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment no longer holds the activity.
        mListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        InternetChecker internetChecker = new InternetChecker(context);
        // The rest of setup, including the profile read, continues right after this call.
        internetChecker.showNoInternetDialog();

        // Local persistence lets Firestore keep documents in an on-device cache that reads can be
        // served from.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build();

        firebaseAuth = FirebaseAuth.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Applied before the collection read below is issued on this instance.
        firebaseFirestore.setFirestoreSettings(settings);
        session = new SessionManager(context);

        // getView() returns the view handed to this method, so these lookups search the inflated
        // activity_profile layout.
        l_altnumber = getView().findViewById(R.id.laltnumber);
        v_altnumber = getView().findViewById(R.id.valtnumber);
        l_email = getView().findViewById(R.id.lemail);
        v_email = getView().findViewById(R.id.vemail);
        l_location = getView().findViewById(R.id.llocation);
        v_location = getView().findViewById(R.id.vlocation);
        l_interests = getView().findViewById(R.id.linterests);
        v_interests = getView().findViewById(R.id.vinterests);
        updateButton = getView().findViewById(R.id.updateprofile);

        profileImage = getView().findViewById(R.id.profilepic);
        txtname = getView().findViewById(R.id.name);
        txtdob = getView().findViewById(R.id.dob);
        txtemail = getView().findViewById(R.id.email);
        txtprimarynumber = getView().findViewById(R.id.primarynumber);
        txtaltnumber = getView().findViewById(R.id.altnumber);
        txtdistrict = getView().findViewById(R.id.district);
        txtlocation = getView().findViewById(R.id.location);
        txtinterests = getView().findViewById(R.id.interests);

        // The uid names the user's document in the Users collection.
        user_id = firebaseAuth.getUid();

        firebaseFirestore.collection("Users").document(user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                // The host may be gone by now, and Glide cannot load for a destroyed activity.
                if (getActivity() == null) {
                    return;
                }
                // A failed task shows its exception message in a long Toast. A successful read of
                // a document that does not exist leaves the screen as inflated.
                if (task.isSuccessful()) {
                    if (task.getResult().exists()) {
                        name = task.getResult().getString("name");
                        dob = task.getResult().getString("dob");
                        gender = task.getResult().getString("gender");
                        email = task.getResult().getString("email");
                        // TextUtils.isEmpty treats a missing field (null) and an empty string the
                        // same way, so either one hides the row and its separate view.
                        if (TextUtils.isEmpty(email)){
                            l_email.setVisibility(View.GONE);
                            v_email.setVisibility(View.GONE);
                        }
                        altnumber = task.getResult().getString("phonenumber");
                        if (TextUtils.isEmpty(altnumber)){
                            l_altnumber.setVisibility(View.GONE);
                            v_altnumber.setVisibility(View.GONE);
                        }
                        // District, like name and date of birth, has no hide step, so its row
                        // stays visible even when the value is empty.
                        district = task.getResult().getString("district");

                        location = task.getResult().getString("location");
                        if (TextUtils.isEmpty(location)){
                            l_location.setVisibility(View.GONE);
                            v_location.setVisibility(View.GONE);
                        }
                        interests = task.getResult().getString("interests");
                        if (TextUtils.isEmpty(interests)){
                            l_interests.setVisibility(View.GONE);
                            v_interests.setVisibility(View.GONE);
                        }


                        txtname.setText(name);
                        txtdob.setText(dob);
                        txtemail.setText(email);
                        // The number shown comes from the auth account rather than the document:
                        // the first four characters are dropped and "0" is put in front. For
                        // example, "+123456789012" becomes "0" + "456789012" = "0456789012".
                        String primarynumber = "0" + firebaseAuth.getCurrentUser().getPhoneNumber().substring(4);
                        txtprimarynumber.setText(primarynumber);
                        txtaltnumber.setText(altnumber);
                        txtdistrict.setText(district);
                        txtlocation.setText(location);
                        txtinterests.setText(interests);

                        // These two values feed the Glide call below, with image_url as the main
                        // load and image_thumb as its thumbnail request.
                        image = task.getResult().getString("image_url");
                        image_thumb = task.getResult().getString("image_thumb");

                        // The user drawable is the placeholder shown while neither image has
                        // arrived.
                        RequestOptions placeholderRequest = new RequestOptions();
                        placeholderRequest.placeholder(R.drawable.user);

                        // The thumbnail request runs alongside the main load and is displayed
                        // until the image_url picture finishes, so a smaller image can appear
                        // first.
                        Glide.with(context).applyDefaultRequestOptions(placeholderRequest).load(image).thumbnail(
                                Glide.with(context).load(image_thumb)).into(profileImage);

                    }
                } else {
                    String errormessage = task.getException().getMessage();
                    Toast.makeText(context, "Firestore Retrieve Error: " + errormessage, Toast.LENGTH_LONG).show();
                }
            }
        });

        // The handler reads the fields at click time, so it forwards whatever the latest completed
        // read stored.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent setupIntent = new Intent(context, UpdateProfile.class);
                setupIntent.putExtra("name",name);
                setupIntent.putExtra("dob",dob);
                setupIntent.putExtra("gender",gender);
                setupIntent.putExtra("email",email);
                setupIntent.putExtra("altnumber",altnumber);
                setupIntent.putExtra("district",district);
                setupIntent.putExtra("location",location);
                setupIntent.putExtra("interests",interests);
                // Only image_url is forwarded; image_thumb is not put into the intent.
                setupIntent.putExtra("image_url",image);
                startActivity(setupIntent);
            }
        });
    }

    /**
     * Marker interface with no methods, which onAttach requires the host activity to implement.
     */
    public interface OnFragmentInteractionListener {}

}
