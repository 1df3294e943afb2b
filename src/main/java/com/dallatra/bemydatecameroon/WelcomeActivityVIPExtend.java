/*
 * Shows a payment-method chooser whose buttons open the VIP-extend payment screens. onCreate reads
 * the flutterwave_enabled extra and binds the buttons. A Firestore read of support/email then sets
 * supportEmail and gcardStatus, which the contact and card handlers check when tapped. Only the
 * card button finishes this activity after launching; the MTN, Airtel and M-Pesa buttons leave it
 * on the back stack, so Back returns here from those screens.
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
import com.dallatra.bemydatecameroon.payments.VIPPaymentRequestExtend;

public class WelcomeActivityVIPExtend extends AppCompatActivity {
    private Button mtn_button, airtel_button, visa_button, gh_button, mpesa_button, paypal_button, contactus_button, close_button;
    Boolean enabled = false;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;
    String gcardStatus;
    String supportEmail;
    Bundle extras;
    /**
     * Null when the launching intent lacks the extra, which makes the Airtel button open its
     * fallback screen.
     */
    String flutterwaveEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity_vip_extend);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        extras = getIntent().getExtras();
        if (extras != null) {
            // getExtras() returns null when there are no extras; the cast throws if the extra is
            // not a String.
            flutterwaveEnabled = (String) extras.get("flutterwave_enabled");
        }
        mtn_button = findViewById(R.id.mtn_button);
        airtel_button = findViewById(R.id.airtel_button);
        visa_button = findViewById(R.id.visa_button);
        mpesa_button = findViewById(R.id.mpesa_button);
        paypal_button = findViewById(R.id.paypal_button);
        gh_button = findViewById(R.id.gh_button);
        contactus_button = findViewById(R.id.contact_button);
        close_button = findViewById(R.id.close_button);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // the M-Pesa option is hidden for one specific account
        if (firebaseAuth.getCurrentUser() != null) {
            // The match ignores case; with no signed-in user this check is skipped and the
            // layout's visibility stays.
            if (firebaseAuth.getCurrentUser().getUid().equalsIgnoreCase("3WcDY8RiPMWjqGMSkHMtBGrwO9S2")) {
                mpesa_button.setVisibility(View.GONE);
            } else {
                mpesa_button.setVisibility(View.VISIBLE);
            }
        }
        // The callback fires later on the main thread, so any tap before the read completes finds
        // both fields still null.
        firebaseFirestore.collection("support").document("email").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot doc = task.getResult();
                    if (doc.exists()) {
                        supportEmail = String.valueOf(doc.getData().get("email"));
                        // String.valueOf yields the text "null" for a missing field, which counts
                        // as unavailable in the card handler.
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
                // A tap before the email document loads does nothing.
                if (supportEmail != null) {
                    de.cketti.mailto.EmailIntentBuilder.from(WelcomeActivityVIPExtend.this).to(supportEmail).subject("BeMyDate App Response").body("").start();
                }
            }
        });

        visa_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comparing from the literal keeps a null status from throwing; any value other
                // than "true", ignoring case, shows the toast instead.
                if ("true".equalsIgnoreCase(gcardStatus)) {
                    startActivity(new Intent(WelcomeActivityVIPExtend.this, tap2paypdtnActivityVIPExtendGoogleCard1.class));
                    // Only this button finishes the chooser, so Back from the card screen does not
                    // return here.
                    finish();
                } else {
                    es.dmoral.toasty.Toasty.normal(getApplicationContext(), "Gpay not available", Toast.LENGTH_LONG).show();
                }
            }
        });

        mtn_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No finish() follows, so this chooser stays beneath the launched screen.
                startActivity(new Intent(WelcomeActivityVIPExtend.this, tap2paypdtnActivityVIPExtend.class));
            }
        });
        paypal_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        //airtel_button button functionality
        airtel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "true", ignoring case, opens the extend payment request; a missing extra or
                // any other value opens the Airtel screen.
                if ("true".equalsIgnoreCase(flutterwaveEnabled)) {
                    startActivity(new Intent(WelcomeActivityVIPExtend.this, VIPPaymentRequestExtend.class));
                } else {
                    startActivity(new Intent(WelcomeActivityVIPExtend.this, tap2paypdtnActivityVIPExtendAirtel.class));
                }
            }
        });
        mpesa_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the MTN and Airtel buttons, this leaves the chooser open behind the
                // launched screen.
                startActivity(new Intent(WelcomeActivityVIPExtend.this, tap2paypdtnActivityVIPExtendCmNew3.class));
            }
        });
        gh_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}
