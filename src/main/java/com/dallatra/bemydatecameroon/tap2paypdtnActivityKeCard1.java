/*
 * Collects a one-time card registration fee in USD and records the user as paid once the payment
 * is confirmed. onCreate reads the payment settings from the Firestore document
 * payments/constants, shows the fee, puts it in the amount field and reveals the save button.
 * Tapping the button launches the Rave payment screen with a fresh random txRef. When that screen
 * returns, onActivityResult runs VerifyPaymentTask, which posts txRef to a verification endpoint
 * and checks the reply. The order is fixed: settings load, then payment, then verification. Each
 * step reads fields the step before it filled (publicKey, encryptionKey, email, txRef,
 * paymentToken), and all steps share the progressHud field.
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

import com.flutterwave.raveandroid.RavePayActivity;
import com.flutterwave.raveandroid.RaveUiManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onesignal.OneSignal;
import com.dallatra.bemydatecameroon.connections.ApiClient;
import com.dallatra.bemydatecameroon.connections.NetworkChecker;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.session.SessionManager;
import com.dallatra.bemydatecameroon.ui.MainActivity;
import com.dallatra.payments.RaveConstants;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class tap2paypdtnActivityKeCard1 extends AppCompatActivity {

    private static final String TAG = "tap2paypdtnActivityKeCard1";
    ProgressBar progressBar;

    private SessionManager session;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;

    private String mtn_username;

    ScrollView scrollView;

    private String mToken;

    NetworkChecker connectionChecker;
    ApiClient apiClient;

    /**
     * Holds a connectivity snapshot. It is taken in onCreate and taken again on each save tap
     * before any payment is launched.
     */
    Boolean internetAvailable = false;

    Button saveButton;
    Spinner networkSpinner;
    Calendar calendar = Calendar.getInstance();

    private EditText voucherTil;
    private EditText amountTil;
    private TextView phone_verification;
    private EditText phoneTil;
    KProgressHUD progressHud;
    /**
     * These are filled from the payments/constants document through String.valueOf, so a missing
     * field becomes the text "null" rather than a null reference.
     */
    String cardRegFee;
    String paymentId;
    /**
     * Sent as the third argument of apiClient.sendRequest when the payment is verified, so
     * verification depends on the settings load having finished.
     */
    String paymentToken;
    String keCountryCode;
    String keCurrency;
    String encryptionKey;
    String publicKey;
    String email;
    String amount;
    String phone;
    String voucherCode;
    /**
     * Regenerated on every save tap. The verification reply must contain this exact value for the
     * payment to count.
     */
    String txRef;

    Map<String, String>  params = new HashMap<>();
    Map<String, String> extras = new HashMap<>();
    Map<String, String> headers = new HashMap<>();
    Pattern mtnPhonePattern =Pattern.compile("^07[6-8]\\d{7}$");
    Pattern landlinePattern =Pattern.compile("^011\\d{7}$");
    Pattern airtelPhonePattern =Pattern.compile("^07[0||1||2||9]\\d{7}$");
    Pattern telkomPhonePattern =Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    Pattern safaricomPhonePattern =Pattern.compile("^075[7||8||9]\\d{6}$");
    Pattern yuPhonePattern =Pattern.compile("^076[8||9]\\d{6}$");

    /**
     * Holds the verification task that is running. onPostExecute and onCancelled set it back to
     * null.
     */
    VerifyPaymentTask verifyTask;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying the Rave request code and non-null data are handled here. Every
        // other result goes to the superclass.
        if (requestCode == RaveConstants.RAVE_REQUEST_CODE && data != null) {

            data.getStringExtra("response");

            // Success and error results both run the same verification. The server reply, not
            // resultCode, decides whether the user is recorded as paid.
            if (resultCode == RavePayActivity.RESULT_SUCCESS) {

                // JSONObject.put with a non-null key and a String value does not fail, so the
                // catch only guards the call. A null txRef still leaves the key absent from the
                // payload.
                JSONObject payload = new JSONObject();
                try {
                    payload.put("txRef", txRef);
                    payload.put("currency", "USD");
                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: ");
                }
                // The HUD cannot be cancelled. It stays on screen until onPostExecute or
                // onCancelled dismisses it.
                progressHud = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Verifying Payment ... ")

                        .setCancellable(false)
                        .setAnimationSpeed(1)
                        .setDimAmount(0.5f)
                        .show();
                // An AsyncTask can run only once, so each returned result gets a new task object.
                verifyTask = new VerifyPaymentTask(payload);
                verifyTask.execute((Void) null);


            }
            else if (resultCode == RavePayActivity.RESULT_ERROR) {

                JSONObject payload = new JSONObject();
                try {
                    payload.put("txRef", txRef);
                    payload.put("currency", "USD");
                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: ");
                }
                progressHud = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Verifying Payment ... ")

                        .setCancellable(false)
                        .setAnimationSpeed(1)
                        .setDimAmount(0.5f)
                        .show();
                verifyTask = new VerifyPaymentTask(payload);
                verifyTask.execute((Void) null);

            }
            else if (resultCode == RavePayActivity.RESULT_CANCELLED) {

                // A cancelled payment only shows a toast. Nothing is verified or recorded.
                Toasty.error(getApplicationContext(), "CANCELLED", Toast.LENGTH_LONG).show();

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_ke_card);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        //create action bars
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // getSupportActionBar can be null when no bar is set, so the up-button setup is guarded.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView textView = toolbar.findViewById(R.id.toolbar_title);
        connectionChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        // Later checks do not rely on this first reading; the click handler asks the checker
        // again.
        internetAvailable = connectionChecker.isConnected();

        // Shown before the settings fetch starts. It is dismissed in the Firestore callback, or at
        // once when no user is signed in.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        InternetChecker checkInternet = new InternetChecker(this);
        checkInternet.showNoInternetDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());

        // Find views
        saveButton = findViewById(R.id.btnSave);
        voucherTil = findViewById(R.id.rave_Voucher);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getApplicationContext(),
                R.array.ke_mobile_money_networks, R.layout.spinner_item
        );
        adapter.setDropDownViewResource(R.layout.spinner_item);

        networkSpinner.setAdapter(adapter);
        // Index 2 is preselected and the spinner is then disabled, so the user cannot move the
        // selection away from it.
        networkSpinner.setSelection(2);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {

                // Positions 0 and 2 hide the voucher field. Any other position leaves its
                // visibility as it was.
                if (position==0){
                    voucherTil.setVisibility(View.GONE);
                }

                if (position==2){
                    voucherTil.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){
                Toasty.error(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
            }
        });



        actionBar.setDisplayShowCustomEnabled(true);

        String currentDateString = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Settings load only for a signed-in user. Without one, the payment fields stay null and
        // this code never makes the save button visible.
        if(firebaseAuth.getCurrentUser() != null) {
            String userId = firebaseAuth.getCurrentUser().getUid();
            firebaseFirestore.collection("payments").document("constants").get().
            addOnCompleteListener(
                    new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    // Each value comes from document.getData() on a snapshot
                                    // already known to exist.
                                    paymentId = (String.valueOf(document.getData().get("payment_id")));
                                    paymentToken = (String.valueOf(document.getData().get("payment_token")));
                                    keCountryCode = (String.valueOf(document.getData().get("ke_country_code")));
                                    keCurrency = (String.valueOf(document.getData().get("ke_currency")));
                                    encryptionKey = (String.valueOf(document.getData().get("ekey")));
                                    publicKey = (String.valueOf(document.getData().get("pkey")));
                                    email = (String.valueOf(document.getData().get("email")));
                                    cardRegFee = (String.valueOf(document.getData().get("card_ke_reg_fee")));

                                    // For example, a card_ke_reg_fee of 10 shows "One time payment
                                    // of USD 10" and puts "10" in the amount field. The click
                                    // handler later parses that text as a double.
                                    phone_verification.setText("Service Charge + \n One time payment of USD "+cardRegFee);
                                    amountTil.setText(cardRegFee);

                                    saveButton.setVisibility(View.VISIBLE);
                                } else {
                                    Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                                }
                            } else {
                                // A failed task reports its exception message to the user.
                                Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                            }
                            // Runs after every branch, so the "Checking Cost" HUD always closes
                            // once the fetch completes.
                            if (progressHud != null) progressHud.dismiss();
                        }
                    }
            );

        } else {
            progressHud.dismiss();
        }




        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean cancel = false;
                View focusView = null;

                // Read at tap time, so any edit the user makes to the amount field is what gets
                // charged.
                amount = amountTil.getText().toString();
                phone = phoneTil.getText().toString();
                voucherCode = "";
                int position = networkSpinner.getSelectedItemPosition();
                // Position 0 counts as "no network chosen" and blocks the payment.
                if (position == 0) {
                    Toasty.error(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    focusView = amountTil;
                    cancel = true;
                }

                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                // Every branch that sets cancel also sets focusView, so focusView is not null
                // here.
                if (cancel) {
                    // Focus the form field with an error.
                    focusView.requestFocus();
                } else {

                    // Checked again right before paying, because connectivity may have changed
                    // since onCreate.
                    internetAvailable = connectionChecker.isConnected();
                    if (!internetAvailable) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                        return;
                    }

                    // A new reference is made for each tap. A second tap replaces the value that
                    // the later verification reply is compared against.
                    txRef = UUID.randomUUID().toString() ;
                    // Double.parseDouble throws NumberFormatException for text that is not
                    // numeric, such as "null" from a missing fee field. onActivityResult handles
                    // the payment result when it comes back with RaveConstants.RAVE_REQUEST_CODE.
                    new RaveUiManager(tap2paypdtnActivityKeCard1.this)
                            .setAmount(Double.parseDouble(amount))
                            .setCurrency("USD")
                            .setEmail(email)
                            .setfName("Example")
                            .setlName("Merchant")
                            .setNarration("ExampleMerchant")
                            .setPublicKey(publicKey)
                            .setEncryptionKey(encryptionKey)
                            .setTxRef(txRef)
                            .setPhoneNumber("0700000000", false)
                            .acceptAccountPayments(true)
                            .acceptCardPayments(true)
                            .allowSaveCardFeature(false)
                            .onStagingEnv(false)
                            .shouldDisplayFee(true)
                            .showStagingLabel(false)
                            .withTheme(R.style.FlutterwaveCustomTheme)
                            .initialize();


                    int pos = networkSpinner.getSelectedItemPosition();

                }
            }
        });


    }


    @Override
    protected void onDestroy() {

        // The HUD is dismissed before the window goes away. Setting the field to null then makes
        // the null checks in the pending callbacks skip it.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen instead of navigating elsewhere.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Represents an asynchronous task
     * which is responsible for verifying the card payment that the user
     * wants to process.
     */
    public class VerifyPaymentTask extends AsyncTask<Void, Void, String> {

        private  JSONObject payload ;

        /**
         * The payload holds txRef and the currency, built in onActivityResult.
         */
        VerifyPaymentTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        protected String doInBackground(Void... params) {


            // Runs off the main thread. It returns the raw reply text, or null when there is no
            // answer, which onPostExecute handles first.
            return apiClient.sendRequest(payload, "example_pay/ke_card_verify",paymentToken);
        }

        @Override
        protected void onPostExecute(final String success) {
            // Runs on the main thread, so the UI and the Firestore calls below are allowed here.
            verifyTask = null;
            if (success == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            Log.d("PASSX",success);
            // UUID.toString produces lowercase hex, so lowercasing the reply still matches txRef.
            // A reply must contain both txRef and the word "success" to count as paid.
            if(success.toLowerCase().contains(txRef)){
                if (success.toLowerCase().contains("success")){

                    Toasty.success(getApplicationContext(), "SUCCESS", Toast.LENGTH_SHORT).show();
                    // With no signed-in user, a successful reply only shows the toast. progressHud
                    // is not dismissed on that path.
                    if (firebaseAuth.getCurrentUser() != null) {
                        String userId = firebaseAuth.getCurrentUser().getUid();
                        if (progressHud != null) progressHud.dismiss();
                        // A separate HUD covers the Firestore write, because the verification HUD
                        // has already been dismissed.
                        KProgressHUD registrationHud = KProgressHUD.create(tap2paypdtnActivityKeCard1.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel("Registration loading ... ")

                                        .setCancellable(false)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f)
                                        .show();

                        // The document id is the user id, so a repeat payment overwrites the
                        // earlier record. FieldValue.serverTimestamp lets Firestore fill in the
                        // time on its server.
                        Map<String, Object > paidUser = new HashMap<>();
                        paidUser.put("user_id", userId);
                        paidUser.put("donated_timestamp", FieldValue.serverTimestamp());
                        paidUser.put("status", "donated");
                        paidUser.put("transaction_type", "USD");
                        paidUser.put("transaction_id", txRef);
                        paidUser.put("txRef", "");
                        // The amount and phone are read again from the fields, not taken from the
                        // values saved at tap time.
                        paidUser.put("amount", amountTil.getText().toString());
                        paidUser.put("charged_fee", "");
                        paidUser.put("phone_number", phoneTil.getText().toString());

                        firebaseFirestore.collection("PaidUsers").document(userId).set(paidUser).
                        addOnCompleteListener(
                                new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                        // Only a stored record leads on. It tags the device as
                                        // registered in OneSignal, marks the session subscribed,
                                        // opens MainActivity and closes this screen.
                                        if (task.isSuccessful()) {
                                            JSONObject tag = new JSONObject();
                                            try {
                                                tag.put("registered", "true");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            OneSignal.sendTags(tag);
                                            Toasty.success(tap2paypdtnActivityKeCard1.this, "Registration Fee received; You can register now!", Toast.LENGTH_LONG, true).show();
                                            session.markSubscribed();

                                            Intent loginIntent = new Intent(tap2paypdtnActivityKeCard1.this, MainActivity.class);
                                            startActivity(loginIntent);
                                            finish();

                                        } else {
                                            registrationHud.dismiss();

                                            // On a failed write the user stays on this screen and
                                            // can try again.
                                            String error = task.getException().getMessage();
                                            Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                        }
                                        registrationHud.dismiss();
                                    }
                                }
                        );
                    }


                }
                else{
                    // The reply names this transaction but does not report success. The HUD closes
                    // and a failure toast is shown.
                    if (progressHud != null && progressHud.isShowing()){
                        progressHud.dismiss();
                    }
                    Toasty.error(getApplicationContext(), "FAILED; Insufficient Mpesa balance or request canceled", Toast.LENGTH_LONG).show();
                }


            }
            else{
                // A reply that does not mention txRef closes the HUD in both branches, and the raw
                // reply text is shown to the user.
                if(success.toLowerCase().contains("incorrect")){
                    if (progressHud != null && progressHud.isShowing()){
                        progressHud.dismiss();
                    }

                }else {
                    if (progressHud != null && progressHud.isShowing()){
                        progressHud.dismiss();
                    }

                }
                Toast.makeText(getApplicationContext(), success, Toast.LENGTH_LONG).show();

            }

        }



        @Override
        protected void onCancelled() {
            // Called instead of onPostExecute when the task is cancelled. It clears the reference
            // and closes the verification HUD so the screen is not left blocked.
            verifyTask = null;
            if (progressHud != null && progressHud.isShowing()){
                progressHud.dismiss();
            }
        }
    }
}
