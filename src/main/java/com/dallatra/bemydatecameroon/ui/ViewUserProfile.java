/*
 * Shows the signed-in user's own profile, read once from their document in the Firestore "Users"
 * collection, keyed by their auth uid. The read callback copies each field into this activity's
 * String fields, fills the text views, hides the rows of optional fields that are empty, and loads
 * the profile photo with Glide. The update button forwards those same cached fields to
 * UpdateProfile as intent extras. The deactivate flow runs in strict order: a confirmation dialog,
 * then a "deactivated" status write, then deletion of the Firebase auth account, then a return to
 * MainActivity.
 */
package com.dallatra.bemydatecameroon.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import es.dmoral.toasty.Toasty;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatecameroon.R;
import com.dallatra.bemydatecameroon.UpdateProfile;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.session.SessionManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Everything is wired in onCreate; apart from onDestroy, the later behaviour runs inside the
 * Firestore callback and the two button listeners set up there.
 */
public class ViewUserProfile extends AppCompatActivity{

    private Uri mainimageUri = null;
    private StorageReference storageReference;
    CircleImageView profilePic;
    private TextView txtname,txtdob,txtemail,txtaltnumber,txtdistrict,txtlocation,txtcolor,txtabout_me,txtseek,txtinterests,txtprimarynumber;
    private TextView edtcode;
    /**
     * These values are filled only by the read callback in onCreate and stay null until it
     * succeeds. The update button reads them, so a tap before the read finishes forwards nulls.
     */
    private String user_id,name,dob,email,altnumber,district,color,about_me,seek,interests,image,check,image_thumb,gender,mobile,password,profile,location;
    /**
     * Each optional field has a row layout here paired with the same-named View below, and both
     * are hidden together when that field is empty.
     */
    private LinearLayout l_seek,l_altnumber,l_email,l_location,l_aboutme,l_interests,l_color;
    private String txtreg_phonenumber;
    private View v_seek,v_altnumber,v_email,v_location,v_aboutme,v_interests,v_color;
    private String country;

    Button deactivateButton;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    Button updateProfileButton;

    private SessionManager session;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        new InternetChecker(this).showNoInternetDialog();

        // Settings must be applied before this Firestore instance is first used, which is why they
        // are set here ahead of the read below. Persistence keeps a local cache, so the read can
        // be answered from cached data when the device is offline.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().setPersistenceEnabled(true).build();
        firebaseAuth = FirebaseAuth.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();
        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseFirestore.setFirestoreSettings(settings);

        session = new SessionManager(this);

        l_altnumber = findViewById(R.id.laltnumber);
        v_altnumber = findViewById(R.id.valtnumber);
        l_email = findViewById(R.id.lemail);
        v_email = findViewById(R.id.vemail);
        l_location = findViewById(R.id.llocation);
        v_location = findViewById(R.id.vlocation);
        l_seek = findViewById(R.id.lseek);
        v_seek = findViewById(R.id.vseek);
        l_aboutme = findViewById(R.id.laboutme);
        v_aboutme = findViewById(R.id.vaboutme);
        l_color = findViewById(R.id.lcolor);
        v_color = findViewById(R.id.vcolor);
        l_interests = findViewById(R.id.linterests);
        v_interests = findViewById(R.id.vinterests);

        updateProfileButton = findViewById(R.id.updateprofile);
        deactivateButton = findViewById(R.id.deactivateprofile);
        // The deactivate button starts hidden, so its dialog flow below only runs once the button
        // is made visible.
        deactivateButton.setVisibility(View.GONE);
        profilePic = findViewById(R.id.profilepic);
        txtname = findViewById(R.id.name);
        txtdob = findViewById(R.id.dob);
        txtemail = findViewById(R.id.email);
        txtprimarynumber = findViewById(R.id.primarynumber);
        txtaltnumber = findViewById(R.id.altnumber);
        txtdistrict = findViewById(R.id.district);
        txtlocation = findViewById(R.id.location);
        txtcolor = findViewById(R.id.color);
        txtseek = findViewById(R.id.seek);
        txtabout_me = findViewById(R.id.aboutme);
        txtinterests = findViewById(R.id.interests);

        // A signed-in user is a precondition of this screen, because getCurrentUser() returns null
        // when nobody is signed in. The uid is both the document key for the profile read and the
        // target of the status write.
        user_id = firebaseAuth.getCurrentUser().getUid();

        // This is a one-shot get rather than a snapshot listener, so edits made elsewhere show up
        // only when the activity is created again.
        firebaseFirestore.collection("Users").document(user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {

                // Glide cannot start a load for a destroyed activity, so a read that ends after
                // the user has left the screen is dropped.
                if (isFinishing() || isDestroyed()) return;
                if (task.isSuccessful()) {

                    // When no document exists, every view keeps its layout default and the cached
                    // fields stay null.
                    if (task.getResult().exists()) {

                        name = task.getResult().getString("name");
                        dob = task.getResult().getString("dob");
                        gender = task.getResult().getString("gender");
                        txtreg_phonenumber = task.getResult().getString("reg_phonenumber");
                        email = task.getResult().getString("email");

                        // TextUtils.isEmpty is true for both null and "", so a missing field and
                        // an empty string both hide the row.
                        if (TextUtils.isEmpty(email)){
                            l_email.setVisibility(View.GONE);
                            v_email.setVisibility(View.GONE);
                        }
                        // The "phonenumber" field is treated as the alternate number, while
                        // "reg_phonenumber" above fills the primary-number view.
                        altnumber = task.getResult().getString("phonenumber");
                        if (TextUtils.isEmpty(altnumber)){
                            l_altnumber.setVisibility(View.GONE);
                            v_altnumber.setVisibility(View.GONE);
                        }
                        // The district value is not displayed; it is only forwarded to
                        // UpdateProfile. The view named district shows the country instead, as set
                        // below.
                        district = task.getResult().getString("district");

                        country = task.getResult().getString("country");
                        // For example, a null or "" country shows "Cameroon", and any other string
                        // is shown as stored.
                        if (country != null && !country.isEmpty()) {
                            txtdistrict.setText(country);
                        } else {
                            txtdistrict.setText("Cameroon");
                        }

                        location = task.getResult().getString("location");
                        if (TextUtils.isEmpty(location)){
                            l_location.setVisibility(View.GONE);
                            v_location.setVisibility(View.GONE);
                        }
                        color = task.getResult().getString("color");
                        if (TextUtils.isEmpty(color)){
                            l_color.setVisibility(View.GONE);
                            v_color.setVisibility(View.GONE);
                        }
                        seek = task.getResult().getString("seek");
                        if (TextUtils.isEmpty(seek)){
                            l_seek.setVisibility(View.GONE);
                            v_seek.setVisibility(View.GONE);
                        }
                        about_me = task.getResult().getString("about_u");
                        if (TextUtils.isEmpty(about_me)){
                            l_aboutme.setVisibility(View.GONE);
                            v_aboutme.setVisibility(View.GONE);
                        }
                        interests = task.getResult().getString("interests");
                        if (TextUtils.isEmpty(interests)){
                            l_interests.setVisibility(View.GONE);
                            v_interests.setVisibility(View.GONE);
                        }
                        // Views are filled even when their rows were hidden above, and
                        // setText(null) just shows empty text.
                        txtname.setText(name);
                        txtdob.setText(dob);
                        txtemail.setText(email);
                        txtprimarynumber.setText(txtreg_phonenumber);
                        txtaltnumber.setText(altnumber);
                        txtcolor.setText(color);
                        txtseek.setText(seek);
                        txtabout_me.setText(about_me);
                        txtlocation.setText(location);
                        txtinterests.setText(interests);

                        image = task.getResult().getString("image_url");
                        image_thumb = task.getResult().getString("image_thumb");

                        RequestOptions requestOptions = new RequestOptions();
                        // RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888, which halves
                        // the bitmap's memory. Skipping the memory cache means each load decodes
                        // again from the disk cache or the network.
                        requestOptions.format(DecodeFormat.PREFER_RGB_565).placeholder(R.drawable.user).skipMemoryCache(true);
                        // ALL keeps both the original download and the resized result on disk, so
                        // reopening the screen can skip the network.
                        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

                        // The thumbnail request shows image_thumb while the full image_url loads,
                        // and the placeholder appears until one of them arrives.
                        Glide.with(ViewUserProfile.this).applyDefaultRequestOptions(requestOptions).load(image).thumbnail(Glide.with(ViewUserProfile.this).load(image_thumb)).into(profilePic);
                    }

                } else {

                    // The exception message is appended to the toast as it is, without any mapping
                    // to friendlier text.
                    String error = task.getException().getMessage();
                    Toast.makeText(getApplicationContext(),"Firestore Retrieve Error: "+error,Toast.LENGTH_LONG).show();

                }
            }
        });

        deactivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is written until the user confirms with YES in this dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(ViewUserProfile.this);
                builder.setMessage("This will delete all your data and DEACTIVATE your account . Do you want to continue?");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is closed first so that the non-cancellable progress HUD is
                        // the only thing on screen during the two network steps.
                        dialog.dismiss();

                        // Because it is not cancellable, the user cannot dismiss this HUD while
                        // the status write is still pending.
                        final KProgressHUD progressHUD = KProgressHUD.create(ViewUserProfile.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Deactivating ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        Map<String, Object> userMap = new HashMap<>();
                        // A Firestore update changes only the listed field and fails if the
                        // document does not exist, so other profile data stays in place.
                        userMap.put("status", "deactivated");

                        firebaseFirestore.collection("Users").document(user_id).update(userMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {

                                if (task.isSuccessful()) {

                                    // The auth account is deleted only after the status write has
                                    // succeeded. If the write fails, the account stays intact and
                                    // only the error toast appears.
                                    FirebaseAuth.getInstance().getCurrentUser().delete()
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(Task<Void> task) {
                                                    // Firebase refuses to delete an account whose
                                                    // sign-in is not recent enough, which is the case
                                                    // the failure message describes.
                                                    if (task.isSuccessful()) {
                                                        Log.d("HELLOS", "User account deleted.");
                                                        Toasty.success(ViewUserProfile.this, "Deactivated Succesfully", Toast.LENGTH_SHORT, true).show();
                                                        Intent intent = new Intent(ViewUserProfile.this, MainActivity.class);
                                                        startActivity(intent);
                                                        // Finishing removes this screen from the back stack,
                                                        // so Back does not return to the profile that was
                                                        // just removed.
                                                        finish();

                                                    } else {
                                                        String error = task.getException().getMessage();
                                                        Toasty.error(getApplicationContext(), "You must have Signed In Recently to delete your Account; Please Sign In Now and Delete Your Account", Toast.LENGTH_LONG, true).show();

                                                        // Signing out makes the user authenticate again,
                                                        // which gives them the fresh sign-in needed for a
                                                        // later delete.
                                                        FirebaseAuth.getInstance().signOut();

                                                        Intent intent = new Intent(ViewUserProfile.this, MainActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                }
                                            });
                                } else {

                                    String error = task.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + error, Toast.LENGTH_LONG).show();

                                }

                                // This runs as soon as the delete call has been started, not when
                                // it completes, so the HUD closes while the account deletion is
                                // still in flight.
                                progressHUD.dismiss();

                            }
                        });
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert11 = builder.create();
                alert11.show();
                // AlertDialog creates its buttons only during show(), so getButton has to come
                // after alert11.show() or it returns null.
                Button nbutton = alert11.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setBackgroundColor(getResources().getColor(R.color.mygreen));
                Button pbutton = alert11.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
        });

        updateProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras carry the cached values from the read callback. The "district" key
                // holds the stored district and "country" holds the country, while "image_url"
                // carries the full image rather than the thumbnail.
                Intent intent = new Intent(ViewUserProfile.this, UpdateProfile.class);
                intent.putExtra("name", name);
                intent.putExtra("reg_phonenumber", txtreg_phonenumber);
                intent.putExtra("dob", dob);
                intent.putExtra("gender",gender);
                intent.putExtra("email", email);
                intent.putExtra("altnumber", altnumber);
                intent.putExtra("district", district);
                intent.putExtra("location", location);
                intent.putExtra("country", country);
                intent.putExtra("seek", seek);
                intent.putExtra("color", color);
                intent.putExtra("about_me", about_me);
                intent.putExtra("interests", interests);
                intent.putExtra("image_url", image);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // System.gc() is only a request, and the runtime may ignore it.
        System.gc();
        Log.d("GABAGE COLLECTED", "GABAGE");
    }
}
