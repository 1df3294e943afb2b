/*
 * Shows the payment-method chooser that leads to the VIP payment screens. onCreate reads the
 * flutterwave_enabled extra, binds the buttons, and starts a Firestore read of support/email that
 * fills supportEmail and gcardStatus for later clicks. Each payment button that launches a screen
 * then finishes this activity, so Back from the payment screen skips the chooser. The card button
 * finishes only when it actually launches. No registered-dates count is loaded here.
 */
package com.dallatra.bemydatecameroon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.dallatra.bemydatecameroon.payments.VIPPaymentRequestMpesa;

public class WelcomeActivityVIP extends AppCompatActivity {
    private Button mtn_button, airtel_button, visa_button, gh_button, mpesa_button, contactus_button, close_button;
    Boolean enabled = false;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;
    String gcardStatus;
    String supportEmail;
    /**
     * Null unless the launching intent carries the extra; that null case sends the Airtel button
     * to its fallback screen.
     */
    String flutterwaveEnabled;
    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity_vip);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        extras = getIntent().getExtras();
        if (extras != null) {
            // getExtras() may return null, hence the check; a non-String extra makes this cast
            // throw.
            flutterwaveEnabled = (String) extras.get("flutterwave_enabled");
        }
        mtn_button = findViewById(R.id.mtn_button);
        airtel_button = findViewById(R.id.airtel_button);
        visa_button = findViewById(R.id.visa_button);
        mpesa_button = findViewById(R.id.mpesa_button);
        gh_button = findViewById(R.id.gh_button);
        contactus_button = findViewById(R.id.contact_button);
        close_button = findViewById(R.id.close_button);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // the M-Pesa option is hidden for one specific account
        if (firebaseAuth.getCurrentUser() != null) {
            // The uid is compared ignoring case; when nobody is signed in the button keeps its
            // layout visibility.
            if (firebaseAuth.getCurrentUser().getUid().equalsIgnoreCase("3WcDY8RiPMWjqGMSkHMtBGrwO9S2")) {
                mpesa_button.setVisibility(View.GONE);
            } else {
                mpesa_button.setVisibility(View.VISIBLE);
            }
        }
        // The listener runs asynchronously on the main thread, so a click before it finishes sees
        // null supportEmail and gcardStatus.
        firebaseFirestore.collection("support").document("email").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot doc = task.getResult();
                    if (doc.exists()) {
                        supportEmail = String.valueOf(doc.getData().get("email"));
                        // A missing field becomes the text "null" through String.valueOf, and that
                        // text fails the card handler's "true" check.
                        gcardStatus = String.valueOf(doc.getData().get("gcard_status"));
                    }
                }
            }
        });
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        contactus_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays null until the email document loads, so an early tap is ignored.
                if (supportEmail != null) {
                    de.cketti.mailto.EmailIntentBuilder.from(WelcomeActivityVIP.this).to(supportEmail).subject("BeMyDate App Response").body("").start();
                }
            }
        });
        visa_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a loaded "true" status, in any letter case, opens the card screen and
                // closes this one; otherwise the toast shows and the chooser stays open.
                if ("true".equalsIgnoreCase(gcardStatus)) {
                    startActivity(new Intent(WelcomeActivityVIP.this, tap2paypdtnActivityVIPGoogleCard1.class));
                    // Finishing after startActivity takes this chooser off the back stack, so Back
                    // from the payment screen goes to whatever opened the chooser.
                    finish();
                } else {
                    es.dmoral.toasty.Toasty.normal(getApplicationContext(), "Gpay not available", Toast.LENGTH_LONG).show();
                }
            }
        });

        mtn_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivityVIP.this, tap2paypdtnActivityVIP.class));
                // Closes the chooser after launching, the same as the other payment buttons here.
                finish();
            }
        });
        gh_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mpesa_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivityVIP.this, tap2paypdtnActivityVIPCmNew3.class));
                finish();
            }
        });
        //airtel_button button functionality
        airtel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "true", in any case, chooses VIPPaymentRequestMpesa; a null extra uses the
                // Airtel screen.
                if ("true".equalsIgnoreCase(flutterwaveEnabled)) {
                    startActivity(new Intent(WelcomeActivityVIP.this, VIPPaymentRequestMpesa.class));
                } else {
                    startActivity(new Intent(WelcomeActivityVIP.this, tap2paypdtnActivityVIPAirtel.class));
                }
                // This runs after either branch, so the chooser closes whichever screen the extra
                // picked.
                finish();
            }
        });
    }
}
