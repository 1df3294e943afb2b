/*
 * Shows the signed-in user's VIP subscription status on screen. It reads the Firestore document
 * keyed by the user's uid from the "VIPPaidSubscribers" collection and formats its last-login,
 * paid and expiry times as day/month/year text. It also shows the stored days-left count. A
 * non-cancellable spinner covers the screen until that single read finishes. The renew button
 * opens WelcomeActivityVIPExtend and passes along the "flutterwave_enabled" value this screen
 * received in its own intent.
 */
package com.dallatra.bemydatecameroon.payments;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.dmoral.toasty.Toasty;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatecameroon.R;
import com.dallatra.bemydatecameroon.WelcomeActivityVIPExtend;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PaymentView extends AppCompatActivity {

    private TextView lastLogin, paidDate, expiryDate, daysLeft;
    private Button payRenew;
    String last_login_, paid_date_, expiry_date_, days_left_;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    private FirebaseAuth firebaseAuth;
    Bundle extras;
    String flutterwave_enabled;

    /**
     * Turns epoch milliseconds into a "dd/MM/yyyy" string, i.e. two-digit day and month and a
     * four-digit year joined by slashes. The calendar is built with the English locale, and the
     * device's default time zone decides which day a timestamp falls on.
     */
    private String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        String date = DateFormat.format("dd/MM/yyyy", cal).toString();
        return date;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paymentview);
        Toolbar toolbar = findViewById(R.id.nav_action);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("VIP Subscription Status");

        // The extra is read as a String; if there are no extras or the key is absent,
        // flutterwave_enabled stays null and null is what the renew intent carries.
        extras = getIntent().getExtras();
        if (extras != null) {
            flutterwave_enabled = (String) extras.get("flutterwave_enabled");
        }

        paidDate = findViewById(R.id.paid_date);
        expiryDate = findViewById(R.id.expiry_date);
        daysLeft = findViewById(R.id.days_left);
        lastLogin = findViewById(R.id.last_login);
        payRenew = findViewById(R.id.pay_renew);

        // These settings are applied before any read below, because Firestore rejects settings
        // changes once an instance has already been used.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build();

        firebaseAuth = FirebaseAuth.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();

        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseFirestore.setFirestoreSettings(settings);

        // Without a signed-in user no lookup runs, so the text views keep their layout defaults,
        // but the renew button is still wired up below.
        if (firebaseAuth.getCurrentUser() != null) {

            // The spinner cannot be dismissed by the user; it is closed only at the end of the
            // completion callback.
            final KProgressHUD progress = KProgressHUD.create(PaymentView.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please Wait ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();

            String documentID = firebaseAuth.getCurrentUser().getUid();
            // The subscriber document's id is the Firebase Auth uid, so each user has at most one
            // subscription record.
            DocumentReference docIdRef = firebaseFirestore.collection("VIPPaidSubscribers").document(documentID);
            docIdRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        // If the user has no subscription document, the read still succeeds but
                        // nothing is shown and no message appears.
                        if (document.exists()) {

                            //Format the timestamp for last_login
                            Date date = document.getTimestamp("last_login").toDate();
                            long timestamp = date.getTime();
                            String lastLoginString = getDate(timestamp);
                            lastLogin.setText(lastLoginString);

                            //Get the Expiry Timestamp
                            long exp_date = (Long) document.getData().get("expiry_timestamp");
                            String expiryDateString = getDate(exp_date);
                            expiryDate.setText(expiryDateString);

                            //Format the timestamp for paid_timestamp
                            Date paidTime = document.getTimestamp("paid_timestamp").toDate();
                            long paid_timestamp = paidTime.getTime();
                            String paidDateString = getDate(paid_timestamp);
                            paidDate.setText(paidDateString);

                            //Get the days_left
                            long daysLeftLong = (Long) document.getData().get("days_left");
                            String daysLeftString = String.valueOf(daysLeftLong);
                            daysLeft.setText(daysLeftString);
                        }
                    } else {
                        // On a failed read, the exception's message is shown in a long error
                        // toast.
                        String error = task.getException().getMessage();
                        Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                    }
                    // Runs after both the success and the failure branch, so the spinner always
                    // closes once the read completes.
                    progress.dismiss();
                }
            });

        }

        payRenew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent renewIntent = new Intent(PaymentView.this, WelcomeActivityVIPExtend.class);
                renewIntent.putExtra("flutterwave_enabled", flutterwave_enabled);
                startActivity(renewIntent);
            }
        });

    }

    /**
     * The toolbar's up arrow behaves exactly like the system back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
