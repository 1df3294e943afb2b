/*
 * Shows the payment-method chooser. onCreate binds the buttons, reads the optional
 * flutterwave_enabled extra, and starts two Firestore reads from the support collection. One read
 * fills supportEmail and gcardStatus; the other fills and shows the registered-dates count. Click
 * handlers read those fields when tapped, so until the email document loads, contact does nothing
 * and the card button shows the unavailable toast. Each payment button opens its own activity
 * without finishing this one, so Back returns here.
 */
package com.dallatra.bemydatecameroon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.dallatra.bemydatecameroon.payments.PaymentRequest;

import java.text.DecimalFormat;

public class WelcomeActivity extends AppCompatActivity {
    private Button mtn_button, airtel_button, visa_button, gh_button, mpesa_button, contactus_button, close_button, paypal_button;
    Boolean enabled = false;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;
    /**
     * Set only by the email-document callback; it stays null until that read succeeds.
     */
    String gcardStatus;
    String supportEmail;
    /**
     * Read from the launching intent; it is null when the extra is absent, which sends the Airtel
     * button to its fallback screen.
     */
    String flutterwaveEnabled;
    Bundle extras;
    private TextView tvDates;
    String availableCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // getExtras() returns null when the intent carries no extras, hence the check; the cast
        // throws if the extra was stored as something other than a String.
        extras = getIntent().getExtras();
        if (extras != null) {
            flutterwaveEnabled = (String) extras.get("flutterwave_enabled");
        }
        mtn_button = findViewById(R.id.mtn_button);
        airtel_button = findViewById(R.id.airtel_button);
        tvDates= findViewById(R.id.textViewDatesNumber);
        visa_button = findViewById(R.id.visa_button);
        paypal_button = findViewById(R.id.paypal_button);
        mpesa_button = findViewById(R.id.mpesa_button);
        gh_button = findViewById(R.id.gh_button);
        contactus_button = findViewById(R.id.contact_button);
        close_button=findViewById(R.id.close_button);
        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // the M-Pesa option is hidden for one specific account
        if (firebaseAuth.getCurrentUser() != null) {
            // The uid is compared ignoring case; with no signed-in user this block is skipped and
            // the button keeps its layout visibility.
            if (firebaseAuth.getCurrentUser().getUid().equalsIgnoreCase("3WcDY8RiPMWjqGMSkHMtBGrwO9S2")) {
                mpesa_button.setVisibility(View.GONE);
            } else {
                mpesa_button.setVisibility(View.VISIBLE);
            }
        }
        // The read is asynchronous and its listener runs later on the main thread, so taps that
        // come before it completes still see null fields.
        firebaseFirestore.collection("support").document("email").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot doc = task.getResult();
                    if (doc.exists()) {
                        supportEmail = String.valueOf(doc.getData().get("email"));
                        // String.valueOf turns a missing field into the text "null", which fails
                        // the "true" check in the card handler.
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
                // Null until the email document loads, so a tap before then does nothing.
                if (supportEmail != null) {
                    de.cketti.mailto.EmailIntentBuilder.from(WelcomeActivity.this).to(supportEmail).subject("BeMyDate App Response").body("").start();
                }
            }
        });
        firebaseFirestore.collection("support").document("available").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot doc = task.getResult();
                    if (doc.exists()) {
                        // Groups digits in threes with the default locale's separator and no
                        // decimals; for example, 1234567 becomes "1,234,567" in an English locale.
                        DecimalFormat formatter = new DecimalFormat("###,###,###,###,###");
                        // format(Object) needs a Number here; a missing or non-numeric field makes
                        // it throw inside the callback.
                        availableCount = formatter.format(doc.getData().get("all_available_new"));
                        tvDates.setText("Number of Registered Dates with there WhatsApp Numbers: " + availableCount);
                        // The count view is shown only after a count has been formatted.
                        tvDates.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        visa_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling equalsIgnoreCase on the literal keeps a null status from throwing; only
                // "true", in any letter case, opens the card screen.
                if ("true".equalsIgnoreCase(gcardStatus)) {
                    startActivity(new Intent(WelcomeActivity.this, tap2paypdtnActivityGoogleCard1.class));
                } else {
                    es.dmoral.toasty.Toasty.normal(getApplicationContext(), "Gpay not available", Toast.LENGTH_LONG).show();
                }
            }
        });
        paypal_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mtn_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, tap2paypdtnActivity.class));
            }
        });
        mpesa_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, tap2paypdtnActivityCmNew3.class));
            }
        });
        gh_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        //airtel_button button functionality
        airtel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other value, including a missing extra, falls back to the Airtel screen.
                if ("true".equalsIgnoreCase(flutterwaveEnabled)) {
                    startActivity(new Intent(WelcomeActivity.this, PaymentRequest.class));
                } else {
                    startActivity(new Intent(WelcomeActivity.this, tap2paypdtnActivityAirtel.class));
                }
            }
        });
    }
}
