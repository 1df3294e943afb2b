/*
 * Runs a one-time registration payment by mobile money in Ghana cedis through the Flutterwave Rave
 * library, then records the payer as registered. On start it loads payment settings (keys,
 * currency, fee, backend token) from the Firestore document payments/constants. It fills the
 * amount field with the fee and reveals the save button. A click validates the network, voucher,
 * amount and phone, creates a fresh txRef, and starts a charge whose result arrives through the
 * GhanaMobileMoneyPaymentCallback methods. Both the success and the error callback launch
 * VerifyTask, which asks the backend about txRef. A confirmed success writes a PaidUsers document,
 * tags the user in OneSignal, marks the session subscribed and opens MainActivity.
 */
package com.dallatra.bemydatecameroon;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;
import com.flutterwave.raveandroid.rave_presentation.ghmobilemoney.GhanaMobileMoneyPaymentManager;
import com.flutterwave.raveandroid.rave_presentation.ghmobilemoney.GhanaMobileMoneyPaymentCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onesignal.OneSignal;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.connections.ApiClient;
import com.dallatra.bemydatecameroon.connections.NetworkChecker;
import com.dallatra.bemydatecameroon.session.SessionManager;
import com.dallatra.bemydatecameroon.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import es.dmoral.toasty.Toasty;

/**
 * Acts as its own payment callback, so the charge started in the click handler reports back into
 * onSuccessful or onError on this same instance, and those methods read the txRef and currency
 * fields set earlier.
 */
public class tap2paypdtnActivityGh extends AppCompatActivity implements GhanaMobileMoneyPaymentCallback {
    private static final String TAG = "tap2paypdtnActivityGh";
    KProgressHUD progressHud;
    private EditText phoneTil;
    private EditText amountTil;
    Button saveButton;
    private EditText voucherTil;
    Spinner networkSpinner;
    private String mtn_username;
    String phoneNumber;
    private String mToken;
    String amount;
    String email;
    ProgressBar progressBar;
    ScrollView scrollView;
    String publicKey;
    String voucher;
    String encryptionKey;
    /**
     * Random UUID assigned just before each charge; the callbacks, VerifyTask and the PaidUsers
     * record all read this field, so it must be set before any charge call.
     */
    String txRef;
    String currency;
    String extra;
    String paymentId;
    String paymentToken;
    String countryCode;
    /**
     * Fee text read from Firestore; it is shown to the user and prefilled into the amount field,
     * and the amount field's text is what is charged.
     */
    String registrationFee;
    ApiClient apiClient;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    NetworkChecker networkChecker;
    Map<String, String> params = new HashMap<>();
    /**
     * Holds the running verification task; onPostExecute and onCancelled reset it to null once
     * that task ends.
     */
    VerifyTask verifyTask;
    Boolean connected= false;
    Calendar calendar = Calendar.getInstance();
    Map<String, String> headers = new HashMap<>();
    Map<String, String> fields = new HashMap<>();
    private SessionManager session;
    private TextView phone_verification;
    /**
     * Kept as a field so the manager stays referenced while the charge it started awaits its
     * callback.
     */
    GhanaMobileMoneyPaymentManager paymentManager;

    @Override
    public void showAuthenticationWebPage(String message) {
        // Only logs the message, so no authentication page is ever opened from here.
        Log.d("AUTHENTICATION MESSAGE" , message);

    }

    @Override
    public void onSuccessful(String message) {
        Log.d("VERIFICATION MESSAGE" , message);

        // The verify request body carries just the transaction reference and currency; the backend
        // is expected to echo the reference back, which onPostExecute checks.
        JSONObject payload = new JSONObject();
        try {
            payload.put("txRef", txRef);
            payload.put("currency", currency);
        } catch (Throwable throwable) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }

        // AsyncTask runs doInBackground off the main thread and delivers the reply to
        // onPostExecute on the main thread; each run needs a new instance because a task can
        // execute only once.
        verifyTask = new VerifyTask(payload);
        verifyTask.execute((Void)null);

    }

    Pattern phonePattern = Pattern.compile("^07[6-8]\\d{7}$");

    @Override
    public void onError(String errorMessage, String flwRef) {
        Log.d("ERROR MESSAGE" , errorMessage);

        // Even on a charge error the backend is still asked about txRef, so the final outcome is
        // decided by the verify reply, not by this callback.
        JSONObject payload = new JSONObject();
        try {
            payload.put("txRef", txRef);
            payload.put("currency", "GHS");
        } catch (Throwable throwable) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }

        verifyTask = new VerifyTask(payload);
        verifyTask.execute((Void)null);

    }

    @Override
    public void showProgressIndicator(boolean show) {
        // The library's show or hide request is only logged; the on-screen spinner is the
        // KProgressHUD created in the click handler.
        Log.d("SHOW MESSAGE", "showing ");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_gh);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Progressbar
        progressBar = findViewById(R.id.progressBid1);

        //Scrollview
        scrollView = findViewById(R.id.scrollViewbid);

        Toolbar toolbar =  findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // Enables the toolbar's up arrow, which onOptionsItemSelected handles as android.R.id.home
        // by finishing the activity.
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView titleText =  toolbar.findViewById(R.id.toolbar_title);

        networkChecker = new NetworkChecker(this);

        apiClient = new ApiClient(tap2paypdtnActivityGh.this);

        // Initial connectivity snapshot; the click handler checks again before charging, because
        // the state can change in between.
        connected = networkChecker.isConnected();

        InternetChecker internetChecker = new InternetChecker(this);

        internetChecker.showNoInternetDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());

        saveButton = findViewById(R.id.btnSave);
        voucherTil = findViewById(R.id.rave_Voucher);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner  = findViewById(R.id.rave_networkSpinner);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.gh_mobile_money_networks, R.layout.spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_item);
        // Apply the adapter to the spinner
        networkSpinner.setAdapter(adapter);
        networkSpinner.setSelection(0);
        networkSpinner.setEnabled(true);
        networkSpinner.setClickable(true);
        // Only position 3 needs a voucher, so the voucher field is shown for that entry and hidden
        // for positions 0 to 2.
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position == 0) {//No network selected
                    voucherTil.setVisibility(View.GONE);
                }
                if (position == 3){ //Vodafone
                    Toasty.normal(getApplicationContext(), "Ensure you fill the Voucher", Toast.LENGTH_LONG).show();
                    voucherTil.setVisibility(View.VISIBLE);
                }
                if (position == 2){
                    voucherTil.setVisibility(View.GONE);
                }
                if (position == 1){
                    voucherTil.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Toasty.normal(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
            }
        });

        actionBar.setDisplayShowCustomEnabled(true);
        Calendar rightNow = Calendar.getInstance();
        SimpleDateFormat mformat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = mformat.format(rightNow.getTime());
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // The payment settings are loaded only for a signed-in user; without one the settings stay
        // null and the save button is never revealed by this code.
        if(firebaseAuth.getCurrentUser() != null){
            String user_id = firebaseAuth.getCurrentUser().getUid();

            DocumentReference paymentRef = firebaseFirestore.collection("payments").document("constants");
            paymentRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {

                            // String.valueOf turns a missing field into the text "null" rather
                            // than a null reference, so an absent gh_reg_fee would show as "GHS
                            // null" and prefill "null" as the amount.
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));
                            countryCode = String.valueOf(document.getData().get("gh_country_code"));
                            currency = String.valueOf(document.getData().get("gh_currency"));
                            encryptionKey = String.valueOf(document.getData().get("ekey"));
                            publicKey = String.valueOf(document.getData().get("pkey"));
                            email = String.valueOf(document.getData().get("email"));
                            registrationFee = String.valueOf(document.getData().get("gh_reg_fee"));

                            // The fee goes into the amount field so the charged amount defaults to
                            // the registration fee, and the save button is revealed only after
                            // these values exist.
                            phone_verification.setText("Service Charge + \n One time payment of GHS " + registrationFee);
                            amountTil.setText(registrationFee);
                            saveButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

        }
        // Validates inputs, checks connectivity, then builds and starts the charge; the outcome
        // arrives later through the callback methods.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                extra = "";
                // CHECK INPUTS
                boolean cancel = false;
                // Each failing check overwrites focusView, so the last failing check wins focus:
                // an empty phone field takes focus over an empty amount.
                View focusView = null;

                // Position 0 means no network was chosen; the amount field takes focus here only
                // as a fallback target.
                if (networkSpinner.getSelectedItemPosition() == 0) {//No network selected
                    Toasty.normal(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    focusView = amountTil;
                    cancel = true;
                }


                // The voucher is read only for position 3, and for other positions the field keeps
                // its earlier value unused.
                if (networkSpinner.getSelectedItemPosition() == 3) {//Vodafone
                    voucher = voucherTil.getText().toString();
                    if (TextUtils.isEmpty(voucher)) {
                        voucherTil.setError(getString(R.string.error_field_required));
                        focusView = voucherTil;
                        cancel = true;
                    }
                }

                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }


                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) {

                    // When cancel is true, at least one check has set focusView, so it is non-null
                    // here.
                    focusView.requestFocus();

                } else {

                    connected = networkChecker.isConnected();
                    if (!connected){

                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    }
                    else {

                        // The blocking HUD cannot be cancelled and stays up until VerifyTask,
                        // onCancelled or onDestroy dismisses it.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityGh.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(.5f)
                                .show();

                        // UUID.toString yields lowercase hex, which lets onPostExecute match it
                        // against a lowercased reply.
                        txRef = UUID.randomUUID().toString();

                        // The Rave manager is built from the Firestore-loaded currency, email and
                        // keys; amount is parsed as a double, so an input like "20" charges 20.0
                        // in that currency.
                        final RaveNonUIManager payManager = new RaveNonUIManager()
                                .setAmount(Double.parseDouble(amount))
                                .setPhoneNumber(phoneNumber)
                                .setCurrency(currency)
                                .setEmail(email)
                                .setfName("Acme")
                                .setlName("Billing Co")
                                .setNarration("Acmebilling")
                                .setPublicKey(publicKey)
                                .setEncryptionKey(encryptionKey)
                                .setTxRef(txRef)
                                .onStagingEnv(false)
                                .initialize();


                        // Passing this activity as the callback routes the charge result to
                        // onSuccessful, onError and the other overridden callback methods.
                        paymentManager = new GhanaMobileMoneyPaymentManager(payManager, tap2paypdtnActivityGh.this);

                        // Exactly one charge method runs, chosen by spinner position 1, 2 or 3;
                        // position 0 never reaches here because validation cancels it.
                        if (networkSpinner.getSelectedItemPosition() == 1) {//MTN
                            paymentManager.chargeMtn();
                        }

                        if (networkSpinner.getSelectedItemPosition() == 2) {//TIGO
                            paymentManager.chargeTigo();
                        }

                        if (networkSpinner.getSelectedItemPosition() == 3) {//Vodafone
                            paymentManager.chargeVodafone(voucher);
                        }

                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses a HUD still showing when the activity is destroyed, so the HUD is not left
        // attached to a dead window.
        if (progressHud !=  null) {
            if (progressHud.isShowing()) progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class with access to the activity's fields; it posts the verify payload and interprets
     * the plain-text reply.
     */
    public class VerifyTask extends AsyncTask<Void, Void, String> {

        JSONObject payload;



        VerifyTask (JSONObject payload){
            this.payload = payload;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread; the reply is returned as a string, and a null result is
            // handled in onPostExecute as no answer.
            return apiClient.sendRequest(payload, "acme_billing/gh_verify", paymentToken);
        }

        @Override
        protected void onPostExecute(final String results) {
            // Clears the field first so a later callback can start a new verification.
            verifyTask = null;
            if (results == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            Log.d("PASSX", results);
            Toast toast ;
            
            // Lowercasing the reply lets a reply that echoes the UUID in upper case still match,
            // since txRef itself is lowercase. Only a reply that mentions this txRef can lead to
            // success.
            if (results.toLowerCase().contains(txRef)) {

                // A reply that names txRef but lacks "success" anywhere in its text counts as a
                // failed payment.
                if (results.toLowerCase().contains("success")) {

                    Toasty.success(getApplicationContext(), "SUCCESS", Toast.LENGTH_SHORT).show();


                    // The PaidUsers record is keyed by user id, so a second payment by the same
                    // user replaces the earlier document rather than adding one.
                    if (firebaseAuth.getCurrentUser() != null) {
                        String user_id = firebaseAuth.getCurrentUser().getUid();
                        //Progress Bar
                        if (progressHud != null) progressHud.dismiss();
                        final KProgressHUD registrationHud = KProgressHUD.create(tap2paypdtnActivityGh.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Registration loading ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(.5f)
                                .show();

                        // Records the verified txRef under transaction_id, while txRef and
                        // charged_fee are stored as empty strings. The amount and phone are reread
                        // from the fields at this moment.
                        Map<String, Object> data = new HashMap<>();
                        data.put("user_id", user_id);
                        data.put("donated_timestamp", FieldValue.serverTimestamp());
                        data.put("status", "donated");
                        data.put("transaction_type", "GH");
                        data.put("transaction_id",txRef);
                        data.put("txRef","");
                        data.put("amount", amountTil.getText().toString());
                        data.put("charged_fee", "");
                        data.put("phone_number", phoneTil.getText().toString());


                        //Firestore
                        firebaseFirestore.collection("PaidUsers").document(user_id).set(data).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                if (task.isSuccessful()) {
                                    // ADD VALUE PAIR
                                    JSONObject tags = new JSONObject();
                                    try {
                                        // Tags the OneSignal user as registered so notifications
                                        // can target paid users.
                                        tags.put("registered", "true");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    OneSignal.sendTags(tags);
                                    Toasty.success(tap2paypdtnActivityGh.this, "Registration Fee received!", Toast.LENGTH_SHORT, true).show();

                                    // Marks the local session as subscribed before moving to the
                                    // main screen.
                                    session.markSubscribed();

                                    // finish() removes this payment screen so going back from
                                    // MainActivity does not return here.
                                    startActivity(new Intent(tap2paypdtnActivityGh.this, MainActivity.class));
                                    finish();

                                } else {
                                    registrationHud.dismiss();
                                    final String errorMessage = task.getException().getMessage();
                                    Toasty.error(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                }
                                registrationHud.dismiss();
                            }
                        });
                    }

                } else {

                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }

                    Toasty.error(getApplicationContext(), "FAILED", Toast.LENGTH_LONG).show();

                }

            }
            else if(results.toLowerCase().contains("incorrect")) {

                if (progressHud != null && progressHud.isShowing()) {
                    progressHud.dismiss();
                }

                // Replies that do not mention txRef are shown to the user as raw text, whether or
                // not they contain "incorrect".
                toast = Toast.makeText(getApplicationContext(), results, Toast.LENGTH_LONG);
                toast.show();

            } else {

                if (progressHud != null && progressHud.isShowing()) {
                    progressHud.dismiss();
                }

                toast = Toast.makeText(getApplicationContext(), results, Toast.LENGTH_LONG);
                toast.show();

            }
        }


        @Override
        protected void onCancelled() {
            // Cancellation also clears the task field and hides the payment HUD, so the screen
            // does not stay blocked.
            verifyTask = null;
            if (progressHud != null && progressHud.isShowing()) {
                progressHud.dismiss();
            }
        }
    }
}
