/*
 * Lets a signed-in user pay for a VIP subscription with Ghana mobile money and then records the
 * subscription in Firestore. onCreate loads fees, currency and payment keys from the
 * payments/constants document. A radio group then picks a day, week, fortnight or month plan,
 * which fills the amount field and leaves exactly one of the isDay, isWeek, isFortnight and
 * isMonth flags true. The submit handler validates the form, builds a RaveNonUIManager with a
 * fresh UUID txRef and charges the network chosen in the spinner. Both payment callbacks start a
 * VerifyTask that asks the backend about txRef; on a confirmed success it writes the subscriber
 * document and restarts the app into MainActivity.
 */
package com.dallatra.bemydatecameroon;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.connections.ApiClient;
import com.dallatra.bemydatecameroon.connections.NetworkChecker;
import com.dallatra.bemydatecameroon.session.SessionManager;
import com.dallatra.bemydatecameroon.ui.MainActivity;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Acts as its own GhanaMobileMoneyPaymentCallback, so the payment manager built in the submit
 * handler reports back into onSuccessful, onError and the two display hooks below.
 */
public class tap2paypdtnActivityVIPGh extends AppCompatActivity implements GhanaMobileMoneyPaymentCallback {

    private FirebaseFirestore firebaseFirestore;
    ProgressBar progressBar;
    ScrollView scrollView;
    /**
     * Holds the verification currently running; each payment callback replaces it with a new task,
     * and onPostExecute and onCancelled reset it to null.
     */
    VerifyTask verifyTask;
    private FirebaseAuth firebaseAuth;
    /**
     * Blocking spinner shown from the moment a charge starts until verification ends; VerifyTask
     * dismisses it on each outcome, and onDestroy dismisses it too.
     */
    KProgressHUD progressHud;
    private EditText amountTil, voucherTil, phoneTil;
    private RadioGroup radioGroup;
    private RadioButton radioDay, radioWeek, radioFortnight, radioMonth, radioButton;
    private TextView phone_verification;
    private SessionManager session;
    NetworkChecker networkChecker;
    ApiClient apiClient;
    private static final String TAG = "tap2paypdtnActivityVIPGh";
    private String mToken;
    /**
     * Payment settings read from Firestore, plus per-attempt values: txRef, amount, phone and
     * voucher are overwritten by each submit and read later by the callbacks and VerifyTask.
     */
    String currency, publicKey, encryptionKey, countryCode, email, voucher, paymentId, paymentToken, txRef, amount, phone, note;

    /**
     * Fee strings from the constants document; String.valueOf turns a missing key into the text
     * "null" rather than a Java null.
     */
    String dayFee, weekFee, fortnightFee, monthFee;
    /**
     * Exactly one of these is true once the constants load or a plan radio is checked; VerifyTask
     * reads them to choose expiry_timestamp and days_left.
     */
    Boolean isDay = false,isWeek = false,isFortnight = false,isMonth = false;
    Button submitButton;
    private StorageReference storageReference;
    Spinner networkSpinner;
    GhanaMobileMoneyPaymentManager paymentManager;
    Boolean hasInternet = false;
    private String network_username;
    Calendar c = Calendar.getInstance();
    String saveWeek, saveFortnight, saveMonth;
    Map<String, String> requestMap = new HashMap<>();
    Map<String, String> dataMap = new HashMap<>();
    Map<String, String> extrasMap = new HashMap<>();
    Pattern phonePattern = Pattern.compile("^07[6-8]\\d{7}$");


    /**
     * Called by the payment manager when the charge reports success; the result is still confirmed
     * by sending txRef and the loaded currency to the backend verify endpoint through VerifyTask.
     */
    @Override
    public void onSuccessful(String message) {
        Log.d("VERIFICATION MESSAGE", message);
        // A failure in put is only logged, so the task still runs with whatever fields were
        // already added.
        JSONObject payload = new JSONObject();
        try {
            payload.put("txRef", txRef);
            payload.put("currency", currency);

        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }
        verifyTask = new VerifyTask(payload);
        verifyTask.execute((Void) null);

    }

    /**
     * A reported error goes through the same verification, so the backend's answer, not this
     * callback, decides whether the subscription is granted; the currency here is the fixed text
     * GHS, not the loaded value.
     */
    @Override
    public void onError(String errorMessage, String flwRef) {
        Log.d("ERROR MESSAGE", errorMessage);
        JSONObject payload = new JSONObject();
        try {
            payload.put("txRef", txRef);
            payload.put("currency", "GHS");

        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }
        verifyTask = new VerifyTask(payload);
        verifyTask.execute((Void) null);
    }

    /**
     * Only logs; progress is shown instead by progressHud, created in the submit handler.
     */
    @Override
    public void showProgressIndicator(boolean show) {
        Log.d("SHOW MESSAGE", "showing ");
    }


    /**
     * Only logs the message; no page is opened from here.
     */
    @Override
    public void showAuthenticationWebPage(String message) {
        Log.d("AUTHENTICATION MESSAGE", message);

    }

    /**
     * Wires up the views, starts loading the payment constants and attaches the network, plan and
     * submit listeners; the submit button is made visible only inside the constants callback,
     * after keys, currency and fees are set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_gh);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        // Cached connectivity state; the submit handler checks again right before charging.
        hasInternet = networkChecker.isConnected();
        InternetChecker internetChecker = new InternetChecker(this);
        internetChecker.showNoInternetDialog();

        //Initializing Firebase

        //initializing firebaseFirestore
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());

        //Accessing the Buttons on the View and assigning them methods
        submitButton = findViewById(R.id.btnSave);

        voucherTil = findViewById(R.id.rave_Voucher);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);

        // Entries come from the gh_mobile_money_networks array; the code treats position 0 as no
        // network chosen and positions 1, 2 and 3 as the three charge methods, so the array order
        // must match.
        final ArrayAdapter<CharSequence> networkAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.gh_mobile_money_networks, R.layout.spinner_item);

        networkAdapter.setDropDownViewResource(R.layout.spinner_item);

        networkSpinner.setAdapter(networkAdapter);

        networkSpinner.setSelection(0);

        networkSpinner.setEnabled(true);
        networkSpinner.setClickable(true);
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Only position 3 needs a voucher, so the voucher field is shown for it and hidden
                // for every other position.
                if(position == 0){
                    voucherTil.setVisibility(View.GONE);

                }

                if(position == 3){
                    Toasty.normal(getApplicationContext(), "Ensure you fill the Voucher", Toast.LENGTH_LONG).show();
                    voucherTil.setVisibility(View.VISIBLE);

                }
                if(position == 2){
                    voucherTil.setVisibility(View.GONE);
                }
                if(position == 1){
                    voucherTil.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toasty.normal(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
            }

        });

        radioGroup = findViewById(R.id.radio);
        radioDay =  findViewById(R.id.radioDay);
        radioWeek =  findViewById(R.id.radioWeek);
        radioFortnight =  findViewById(R.id.radiofortnight);
        radioMonth =  findViewById(R.id.radioMonth);
        ab.setDisplayShowCustomEnabled(true);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user != null) {
            String user_id = firebaseAuth.getCurrentUser().getUid();

            // Single read of payments/constants; if it fails or the document is missing, the fee,
            // key and currency fields stay null and this callback does not reveal the submit
            // button.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot doc = task.getResult();
                        if (doc.exists()) {
                            paymentId = String.valueOf(doc.getData().get("payment_id"));
                            paymentToken = String.valueOf(doc.getData().get("payment_token"));
                            countryCode = String.valueOf(doc.getData().get("gh_country_code"));
                            currency = String.valueOf(doc.getData().get("gh_currency"));
                            encryptionKey = String.valueOf(doc.getData().get("ekey"));
                            publicKey = String.valueOf(doc.getData().get("pkey"));
                            email = String.valueOf(doc.getData().get("email"));

                            dayFee = String.valueOf(doc.getData().get("gh_day_vip_fee"));
                            weekFee = String.valueOf(doc.getData().get("gh_new_week_vip_fee"));
                            fortnightFee = String.valueOf(doc.getData().get("gh_fortnight_vip_fee"));
                            monthFee = String.valueOf(doc.getData().get("gh_new_month_vip_fee"));

                            saveWeek = String.valueOf(doc.getData().get("gh_save_week"));
                            saveFortnight = String.valueOf(doc.getData().get("gh_save_fortnight"));
                            saveMonth = String.valueOf(doc.getData().get("gh_save_month"));

                            // Defaults to the one-day plan, matching radioDay, by putting its fee
                            // in the amount field and setting only isDay.
                            phone_verification.setText("Service Charge + \n 1 day Subscription of GHS " + dayFee);
                            amountTil.setText(dayFee);
                            isDay = true;
                            isWeek = false;
                            isFortnight = false;
                            isMonth = false;

                            submitButton.setVisibility(View.VISIBLE);

                        }
                    }
                }
            });

        }
        // Each case sets the description, copies that plan's fee into the amount field and leaves
        // exactly one flag true; for example, checking radioWeek shows weekFee with saveWeek and
        // sets only isWeek.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId)
                {
                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + \n 1 day Subscription of GHS " + dayFee);
                        amountTil.setText(dayFee);
                        isDay = true;
                        isWeek = false;
                        isFortnight = false;
                        isMonth = false;
                        break;
                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + \n 7 days Subscription of GHS " + weekFee + "\n " + saveWeek);
                        amountTil.setText(weekFee);
                        isDay = false;
                        isWeek = true;
                        isFortnight = false;
                        isMonth = false;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n 14 days Subscription of GHS " + fortnightFee + "\n " + saveFortnight);
                        amountTil.setText(fortnightFee);
                        isDay = false;
                        isWeek = false;
                        isFortnight = true;
                        isMonth = false;
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n 30 days Subscription of GHS " + monthFee + "\n " + saveMonth);
                        amountTil.setText(monthFee);
                        isDay = false;
                        isWeek = false;
                        isFortnight = false;
                        isMonth = true;
                        break;
                }
            }
        });


        // Reads the form, validates it and, if it passes, starts a charge whose result arrives
        // later through the callbacks above.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Store values at the time of the payment attempt.
                amount = amountTil.getText().toString();
                phone = phoneTil.getText().toString();
                note = "";

                boolean cancel = false;
                View focusView = null;




                // Each failing check overwrites focusView, so the last failing field gets focus;
                // with no network and an empty phone, the network check first points at the amount
                // field and the phone check then moves focus to the phone field.
                if (networkSpinner.getSelectedItemPosition() == 0){
                    cancel = true;
                    focusView = amountTil;
                    Toasty.normal(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                }

                // The voucher is read only for position 3, and only chargeVodafone uses it.
                if(networkSpinner.getSelectedItemPosition() == 3) {
                    voucher = voucherTil.getText().toString();
                    if (TextUtils.isEmpty(voucher)) {
                        voucherTil.setError(getString(R.string.error_field_required));
                        focusView = voucherTil;
                        cancel = true;
                    }
                }

                // Check that an amount was entered.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }
                // Check that a phone number was entered.
                if (TextUtils.isEmpty(phone)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }

                // cancel is only ever set together with focusView, so focusView is not null here.
                if (cancel) {
                    focusView.requestFocus();
                } else {

                    // Checks connectivity again, since it may have changed since onCreate; without
                    // it no HUD is shown and no charge starts.
                    hasInternet = networkChecker.isConnected();
                    if(!hasInternet){
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                        return;
                    }
                    // Not cancellable, so the user cannot dismiss it while approving the payment
                    // on the phone; it stays up until VerifyTask finishes or the activity is
                    // destroyed.
                    progressHud = KProgressHUD.create(tap2paypdtnActivityVIPGh.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();

                    // A new random reference for each attempt; the callbacks and VerifyTask read
                    // this field, so a second submit before verification ends replaces the
                    // reference being checked.
                    txRef = UUID.randomUUID().toString();

                    // Builds the charge from the typed amount and phone and the loaded currency,
                    // email, public and encryption keys; onStagingEnv(false) selects the live
                    // environment, and parseDouble needs numeric text such as "5.0".
                    RaveNonUIManager nonUIManager = new RaveNonUIManager().setAmount(Double.parseDouble(amount)).setPhoneNumber(phone).setCurrency(currency).setEmail(email).setfName("Acme").setlName("Checkout Inc").setNarration("Acmecheckout").setPublicKey(publicKey).setEncryptionKey(encryptionKey).setTxRef(txRef).onStagingEnv(false).initialize();
                    paymentManager = new GhanaMobileMoneyPaymentManager(nonUIManager, tap2paypdtnActivityVIPGh.this);

                    // Picks the charge method by spinner position: 1 calls chargeMtn, 2 calls
                    // chargeTigo and 3 calls chargeVodafone with the voucher.
                    if (networkSpinner.getSelectedItemPosition() == 1) {
                        paymentManager.chargeMtn();
                    }
                    if (networkSpinner.getSelectedItemPosition() == 2) {
                        paymentManager.chargeTigo();
                    }
                    if (networkSpinner.getSelectedItemPosition() == 3) {
                        paymentManager.chargeVodafone(voucher);
                    }
                }
            }
        });

    }

    /**
     * Dismisses the blocking spinner so it does not outlive the activity; VerifyTask checks
     * progressHud for null before using it.
     */
    @Override
    protected void onDestroy() {
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home id is the toolbar's up arrow enabled in onCreate; it just closes this screen.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Posts the payload to the backend and grants the subscription only when the reply text
     * mentions both txRef and the word success.
     */
    public class VerifyTask extends AsyncTask<Void, Void, String> {
        JSONObject payload;

        VerifyTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread; the request carries paymentToken from the constants
            // document, and a null reply is treated in onPostExecute as no answer.
            return apiClient.sendRequest(payload, "acme_checkout/gh_verify", paymentToken);

        }

        @Override
        protected void onPostExecute(final String success) {
            // Cleared first so the field never points at a finished task.
            verifyTask = null;
            if (success == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            Log.d("PASSX", success);


            // The reply is lowercased before matching; txRef comes from UUID.toString, which is
            // lowercase, so it still matches. A reply with txRef but without success shows FAILED,
            // and one without txRef is shown raw in a toast.
            if (success.toLowerCase().contains(txRef)) {
                if(success.toLowerCase().contains("success")){

                    Toasty.success(getApplicationContext(), "SUCCESS", Toast.LENGTH_SHORT).show();
                    if(firebaseAuth.getCurrentUser() != null) {
                        String user_id = firebaseAuth.getCurrentUser().getUid();

                        // Swaps the payment spinner for a second one that covers the Firestore
                        // write and the restart delay.
                        if (progressHud != null) progressHud.dismiss();
                        final KProgressHUD hud = KProgressHUD.create(tap2paypdtnActivityVIPGh.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Subscribing to VIP ... ")
                        .setCancellable(false)
                        .setAnimationSpeed(1)
                        .setDimAmount(0.5f)
                        .show();

                        // The document is keyed by user id and written with set, so a repeat
                        // purchase replaces the previous record; amount and phone are read again
                        // from the fields, not from the values captured at submit.
                        Map<String, Object> chatMap = new HashMap<>();
                        chatMap.put("user_id", user_id);
                        chatMap.put("paid_timestamp", FieldValue.serverTimestamp());
                        chatMap.put("transaction_type", "GH");
                        chatMap.put("transaction_id", txRef);
                        chatMap.put("txRef", "");
                        chatMap.put("amount", amountTil.getText().toString());
                        chatMap.put("charged_fee", "");
                        chatMap.put("phone_number", phoneTil.getText().toString());
                        chatMap.put("status", "active");
                        chatMap.put("diff_timestamp", "");
                        chatMap.put("last_login", FieldValue.serverTimestamp());

                        // Maps the chosen plan to a code and a day count: month gives 1 and 30,
                        // week 2 and 7, fortnight 3 and 14, day 4 and 1; only one flag is true, so
                        // only one pair is written.
                        if(isMonth){
                            chatMap.put("expiry_timestamp", 1);
                            chatMap.put("days_left", 30);
                        }
                        if(isWeek){
                            chatMap.put("expiry_timestamp", 2);
                            chatMap.put("days_left", 7);
                        }
                        if(isFortnight){
                            chatMap.put("expiry_timestamp", 3);
                            chatMap.put("days_left", 14);
                        }
                        if(isDay){
                            chatMap.put("expiry_timestamp", 4);
                            chatMap.put("days_left", 1);
                        }

                        // Only after this write succeeds is the user told the subscription worked
                        // and the app restarted.
                        firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).set(chatMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {

                                    Toasty.success(tap2paypdtnActivityVIPGh.this, "VIP Subscription successfully, App is Updating Now ... ", Toast.LENGTH_LONG, true).show();

                                    // Waits 6000 ms so the success toast can be read, then
                                    // restarts the whole process with MainActivity as the first
                                    // screen, so every screen starts fresh after the purchase.
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Restart the app into the main screen
                                            hud.dismiss();
                                            Intent intent= new Intent(tap2paypdtnActivityVIPGh.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPGh.this,intent);

                                        }
                                    }, 6000);

                                } else {
                                    hud.dismiss();

                                    // On a failed write the exception message is shown and the
                                    // user stays on this screen with the HUD closed.
                                    final String error = task.getException().getMessage();
                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG,true).show();

                                }
                            }
                        });

                    }

                } else {
                    if(progressHud != null && progressHud.isShowing()){
                        progressHud.dismiss();
                    }
                    Toast alertToast = Toasty.error(getApplicationContext(), "FAILED", Toast.LENGTH_LONG);
                    alertToast.show();
                }
            } else {
                if(progressHud != null && progressHud.isShowing()){
                    progressHud.dismiss();
                }

                Toast alertToast = Toast.makeText(getApplicationContext(),success, Toast.LENGTH_LONG);
                alertToast.show();


            }

        }

        /**
         * Mirrors the ending of onPostExecute so a cancelled verification still clears the task
         * and the blocking spinner.
         */
        @Override
        protected void onCancelled() {
            verifyTask = null;
            if(progressHud != null && progressHud.isShowing()){
                progressHud.dismiss();
            }
        }
    }
}
