/*
 * Displays one profile whose fields all come from intent extras and offers contact and report
 * actions on it. onCreate fills the views, builds a combined location string from location,
 * district and country, and normalises the phone number into the pnumber field. The call, WhatsApp
 * and report actions all read pnumber, so they depend on onCreate having read the "phonenumber"
 * extra. Which buttons appear depends on whether the signed-in uid equals one fixed string. The
 * report button hands the id, name and number to ReportProfile and closes this screen. Calling
 * first requests CALL_PHONE through Dexter.
 */
package com.dallatra.bemydatecameroon;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.session.SessionManager;

import es.dmoral.toasty.Toasty;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URISyntaxException;

public class ViewProfile extends AppCompatActivity
{
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    Bundle intentExtras=null;
    /**
     * Display fields; the about, interests and location text are composed in onCreate from the
     * extras.
     */
    private TextView name,aboutme, interests, phonenumber,location,seekme;
    private CircleImageView circleImageView;
    private SessionManager session;
    /**
     * opencall dials, openchat opens WhatsApp, openreport starts ReportProfile and close finishes
     * the activity.
     */
    private Button close,opencall,openchat,openreport;
    private CardView cardView;

    /**
     * pnumber is the phone number after a leading 0 is replaced by +237. It is the value used for
     * calling, chatting and reporting.
     */
    private String profile_id_p, name_p ,dob_p,age_p, gender_p,location_p, aboutme_p,phonenumber_p, altnumber_p,interests_p,image_thumb_p,image_url_p, email_p,seekme_p,pnumber;
    private String district_p,country_p;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewprofile);
        new InternetChecker(this).showNoInternetDialog();

        firebaseAuth= FirebaseAuth.getInstance();
        storageReference= FirebaseStorage.getInstance().getReference();
        firebaseFirestore= FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());

        name= findViewById(R.id.txtname);
        circleImageView= findViewById(R.id.profilepic);
        close= findViewById(R.id.close);
        location= findViewById(R.id.txtlocation);
        aboutme= findViewById(R.id.txtaboutu);
        seekme= findViewById(R.id.txtseek);
        openchat= findViewById(R.id.openchat);
        opencall= findViewById(R.id.opencall);
        openreport= findViewById(R.id.openreport);
        // Only the admin account can report profiles
        if(firebaseAuth.getCurrentUser()!=null) {
            // A matching uid shows the report button, relabels chat and hides calling; any other
            // uid hides report and keeps calling. With nobody signed in, neither branch runs and
            // the layout's default visibility stays.
            if (firebaseAuth.getCurrentUser().getUid().equalsIgnoreCase("YOUR_ADMIN_UID")) {
                openreport.setVisibility(View.VISIBLE);
                openchat.setText("Chat on WhatsApp");
                opencall.setVisibility(View.GONE);
            }
            else
            {
                openreport.setVisibility(View.GONE);
                openchat.setText("Chat");
            }
        }
        phonenumber= findViewById(R.id.txtphonenumber);
        interests= findViewById(R.id.txtinterests);

        cardView= findViewById(R.id.card_view);
        cardView.setBackgroundResource(R.drawable.lovewallpaperx);

        intentExtras=getIntent().getExtras();
        if(intentExtras!=null)
        {
            profile_id_p =intentExtras.getString("profile_id");
            name_p =intentExtras.getString("name");
            age_p =intentExtras.getString("age");
            // The name and age are joined into one line, for example "Anna, 24".
            name.setText(name_p+", "+ age_p);
            location_p =intentExtras.getString("location");
            seekme_p=intentExtras.getString("seek");
            seekme.setText("Seeking for; \n"+seekme_p);
            aboutme_p =intentExtras.getString("about_u");
            // TextUtils.isEmpty is true for both null and "", so a missing about text hides the
            // view instead of showing an empty heading.
            if(TextUtils.isEmpty(aboutme_p))
            {
                aboutme.setVisibility(View.GONE);

            }else {
                aboutme.setText( "About me; \n"+aboutme_p);

            }

            district_p =intentExtras.getString("district");
            country_p =intentExtras.getString("country");


            // These checks run in order and each match overwrites the text, so the last matching
            // check decides. For location "Buea", an empty district and country "Cameroon", only
            // the second check matches and the view shows "Buea, Cameroon"; a location with a
            // district shows "location, district" whatever the country.
            if(TextUtils.isEmpty(location_p) && !TextUtils.isEmpty(district_p))
            {
                location.setText(district_p);

            }

            if(TextUtils.isEmpty(district_p) && !TextUtils.isEmpty(location_p) && !TextUtils.isEmpty(country_p))
            {
                location.setText(location_p+", "+country_p);

            }

            if(!TextUtils.isEmpty(location_p) && !TextUtils.isEmpty(district_p))
            {
                location.setText(location_p+", "+district_p);

            }

            // With location and district both empty, this shows the country. The next check, when
            // the country is also empty, sets the district, which here is empty too.
            if(TextUtils.isEmpty(location_p) && TextUtils.isEmpty(district_p))
            {
                location.setText(country_p);

            }

            if(TextUtils.isEmpty(country_p) && TextUtils.isEmpty(location_p))
            {
                location.setText(district_p);

            }

            phonenumber_p =intentExtras.getString("phonenumber");
            // Local numbers starting with 0 get the country code
            if(phonenumber_p.startsWith("0"))
            {
                // replaceFirst takes a regular expression; "(0)" matches the first 0, which is the
                // leading one here. For example, "0677123456" becomes "+237677123456".
                pnumber = phonenumber_p.replaceFirst("(0)","+237");

            }else {
                pnumber=phonenumber_p;

            }

            altnumber_p =intentExtras.getString("altphonenumber");

            // The alternative number is shown exactly as passed, without the +237 rewrite.
            phonenumber.setText(pnumber+" or "+altnumber_p);

            interests_p =intentExtras.getString("interests");
            if(TextUtils.isEmpty(interests_p))
            {
                interests.setVisibility(View.GONE);
            }else {
                interests.setText("My Interests are; \n" +interests_p);

            }

            image_url_p =intentExtras.getString("image_url");
            image_thumb_p =intentExtras.getString("image_thumb");

            RequestOptions reqOpt= new RequestOptions();
            // The placeholder image shows until a load result replaces it.
            reqOpt.placeholder(R.drawable.user);

            // The thumbnail request runs alongside the full image and is displayed first if it
            // finishes sooner; the full image replaces it once loaded.
            Glide.with(this).applyDefaultRequestOptions(reqOpt).load(image_url_p).thumbnail(Glide.with(this).load(image_thumb_p)).into(circleImageView);

        }

        openreport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =new Intent(ViewProfile.this,ReportProfile.class);
                // The id is passed as is, while the name and number are concatenated with an empty
                // string, which turns a null into the text "null".
                intent.putExtra("profile_id_p", profile_id_p );
                intent.putExtra("name_p", ""+name_p );
                intent.putExtra("pnumber_p", ""+pnumber );
                startActivity(intent);
                // This screen closes, so ReportProfile does not return to it.
                finish();
            }
        });

        openchat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                openWhatsApp();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        opencall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Dexter checks CALL_PHONE and asks the system only if it is not yet granted;
                // otherwise onPermissionGranted runs directly.
                Dexter.withActivity(ViewProfile.this)
                        .withPermission(Manifest.permission.CALL_PHONE)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                // ACTION_CALL places the call immediately without a dialer
                                // confirmation, which is why the permission is required first.
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + pnumber));
                                startActivity(callIntent);

                            }
                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                // A denial that is not permanent ends silently; only a permanent
                                // denial shows the snackbar.
                                if (response.isPermanentlyDenied()) {
                                    Snackbar.make(view, "Kindly grant Required Permission", Snackbar.LENGTH_LONG).setAction("Allow", null).show();
                                }

                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                // Continues to the system permission dialog without showing a
                                // custom rationale.
                                token.continuePermissionRequest();
                            }
                        }).check();
            }
        });
    }

    // Returns the bare number, or "phone=<number>" for the WhatsApp send URI
    private String phoneQuery(boolean jid)
    {
        if (pnumber.length() == 0) return "";
        // With pnumber "+237677123456", phoneQuery(true) returns "+237677123456" and
        // phoneQuery(false) returns "phone=+237677123456".
        return (jid ? "" : "phone=") + pnumber;
    }
    private void openWhatsApp()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            intent.putExtra("jid", phoneQuery(true) + "@s.whatsapp.net");
            intent.putExtra("displayname", "+" + phoneQuery(true));
            // parseUri with flags 0 builds a VIEW intent for the whatsapp: scheme. If no installed
            // app handles it, startActivity throws ActivityNotFoundException, which the second
            // catch turns into an error toast.
            startActivity(Intent.parseUri("whatsapp://send/?" + phoneQuery(false), 0));
        } catch (URISyntaxException e) {
            // A malformed URI is only logged; nothing is shown to the user.
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            Toasty.error(ViewProfile.this, "WhatsApp is required to chat directly else you can reach users through calling", Toast.LENGTH_LONG, true).show();

        }


    }
}
