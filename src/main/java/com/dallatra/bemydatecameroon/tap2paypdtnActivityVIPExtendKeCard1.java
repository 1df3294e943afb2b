/*
 * Lets a signed-in user pay by card to extend a VIP subscription, using the Flutterwave Rave
 * payment screen, with fees and payment keys read from the Firestore document payments/constants.
 * onCreate loads those constants and wires a radio group that sets the amount and exactly one of
 * four plan flags. Submit starts Rave with a fresh txRef, and onActivityResult hands that
 * reference to VerifyPaymentTask for a server check. On a confirmed payment the task stamps the
 * user's VIPPaidSubscribers document, reads it back, adds the plan length to the remaining days,
 * and writes expiry_timestamp. txRef, the plan flags, paymentToken, extensionMillis and
 * progressHud are shared across these steps.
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

import com.flutterwave.raveandroid.RavePayActivity;
import com.flutterwave.raveandroid.RaveUiManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatecameroon.connections.ApiClient;
import com.dallatra.bemydatecameroon.connections.NetworkChecker;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.session.SessionManager;
import com.dallatra.bemydatecameroon.ui.MainActivity;
import com.dallatra.payments.RaveConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Screen state is kept in fields because the Firestore callbacks, the click listeners and the
 * inner VerifyPaymentTask all read or replace the same values at different times.
 */
public class tap2paypdtnActivityVIPExtendKeCard1 extends AppCompatActivity {

    private static final String TAG = "tap2paypdtnActivityVIPExtendKeCard1";
    ProgressBar progressBar;
    ScrollView scrollView;
    NetworkChecker connectionChecker;

    ApiClient apiClient;
    KProgressHUD progressHud;

    String publicKey;
    String encryptionKey, email, voucher;
    private String network_username;
    String amount;
    private StorageReference storageReference;
    private RadioButton radioButton, radioDay, radioWeek, radioFortnight, radioMonth;
    private RadioGroup radioGroup;
    Button submitButton;
    Button closeButton;

    private SessionManager session;
    private String mToken;


    /**
     * Holds the running verification so it can be dropped; both onPostExecute and onCancelled set
     * it back to null when the task ends.
     */
    VerifyPaymentTask verifyTask;
    /**
     * Plan flags: the radio listener and the constants load keep exactly one of them true, and the
     * extension step reads them to pick the number of days to add.
     */
    Boolean isDayPlan = false, isWeekPlan = false, isFortnightPlan = false, isMonthPlan = false;

    /**
     * All read as text from payments/constants; String.valueOf turns a missing field into the text
     * "null" rather than a Java null.
     */
    String dayFee, weekFee, monthFee, fortnightFee, monthSaved, weekSaved, fortnightSaved, paymentId, paymentToken;

    Map<String, String> pendingParams = new HashMap<>();
    Boolean isOnline = false;

    private EditText voucherTil;
    private EditText amountTil;
    private TextView phone_verification;
    private EditText phoneTil;
    Spinner networkSpinner;



    Calendar calendar = Calendar.getInstance();

    Map<String, String> pendingValues = new HashMap<>();
    Map<String, String> extraValues = new HashMap<>();
    String phone;

    /*REGEX IMPLEMENTATION */
    Pattern mobilePattern076 = Pattern.compile("^07[6-8]\\d{7}$");
    Pattern landlinePattern011 = Pattern.compile("^011\\d{7}$");
    Pattern networkPattern070 = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    Pattern networkPattern074 = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    Pattern networkPattern075 = Pattern.compile("^075[7||8||9]\\d{6}$");
    Pattern networkPattern076 = Pattern.compile("^076[8||9]\\d{6}$");
    /*FIREBASE*/
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;


    /**
     * Filled from the constants document but not used when charging; the charge and the verify
     * request both name USD directly.
     */
    String countryCode;
    String currency;
    /**
     * Set just before each Rave launch and read again in onActivityResult and in onPostExecute, so
     * it must stay unchanged until verification returns.
     */
    String txRef;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only Rave results with data are handled here; any other request, or a Rave result
        // without data, goes to the superclass.
        if (requestCode == RaveConstants.RAVE_REQUEST_CODE && data != null) {
            String message = data.getStringExtra("response");
            // A success result from the payment screen is not trusted alone; the payment server is
            // asked to confirm the same txRef first.
            if (resultCode == RavePayActivity.RESULT_SUCCESS) {
                JSONObject request = new JSONObject();
                try {
                    request.put("txRef", txRef);
                    // The verify payload carries the reference of the charge just made and the
                    // currency it was charged in; a JSON error is only logged and the task still
                    // runs.
                    request.put("currency", "USD");
                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: ");
                }
                // A HUD that can't be cancelled blocks the screen until onPostExecute or
                // onCancelled closes it.
                progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendKeCard1.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Verifying Payment ... ")
                        .setCancellable(false)
                        .setAnimationSpeed(1).setDimAmount(0.5f).show();

                verifyTask = new VerifyPaymentTask(request);
                verifyTask.execute((Void) null);

            } else if (resultCode == RavePayActivity.RESULT_ERROR) {

                JSONObject request = new JSONObject();
                try {
                    request.put("txRef", txRef);
                    request.put("currency", "USD");
                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: ");
                }
                progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendKeCard1.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Verifying Payment ... ")
                        .setCancellable(false)
                        .setAnimationSpeed(1).setDimAmount(0.5f).show();

                verifyTask = new VerifyPaymentTask(request);
                verifyTask.execute((Void) null);

            } else if (resultCode == RavePayActivity.RESULT_CANCELLED) {
                es.dmoral.toasty.Toasty.normal(getApplicationContext(), "CANCELLED", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_ke_card);
        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        Toolbar myToolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitle = myToolbar.findViewById(R.id.toolbar_title);


        // Mobile API client
        connectionChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);

        // Connectivity is checked here and again on submit, since the state can change while the
        // screen is open.
        isOnline = connectionChecker.isConnected();

        // This HUD stays up until the constants load ends in success or failure, or at once if no
        // user is signed in.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1).setDimAmount(0.5f).show();


        new InternetChecker(this).showNoInternetDialog();


        this.firebaseAuth = FirebaseAuth.getInstance();
        this.firebaseFirestore = FirebaseFirestore.getInstance();

        /*SESSION*/
        session = new SessionManager(this.getApplicationContext());



        voucherTil = findViewById(R.id.rave_Voucher);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        phoneTil = findViewById(R.id.rave_phoneTil);

        submitButton = findViewById(R.id.btnSave);
        closeButton = findViewById(R.id.btnClose);



        networkSpinner = findViewById(R.id.rave_networkSpinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ke_mobile_money_networks, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
// Apply the adapter to the spinner
        networkSpinner.setAdapter(adapter);
        // The spinner is fixed on position 2 and disabled, so the user can't change the network;
        // the submit check for position 0 therefore passes.
        networkSpinner.setSelection(2);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);
        // Every handled position hides the voucher field, so it stays hidden whatever is selected.
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (i == 0) {
                    voucherTil.setVisibility(View.GONE);
                }

                if (i == 1) {
                    voucherTil.setVisibility(View.GONE);
                }

                if (i == 2) {
                    voucherTil.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                es.dmoral.toasty.Toasty.normal(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
            }
        });

        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);



        actionBar.setDisplayShowCustomEnabled(true);


// set the format to sdf
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
// create a new calendar
        Calendar calendar = Calendar.getInstance();
// get a date to represent "today"
        Date today = calendar.getTime();
// format date to string
        String today_date = sdf.format(today);


        this.firebaseAuth = FirebaseAuth.getInstance();
        this.firebaseFirestore = FirebaseFirestore.getInstance();
        // Everything that needs keys or fees waits for this read; with no signed-in user the HUD
        // is closed and none of those values are set.
        if (firebaseAuth.getCurrentUser() != null) {
            final String currentId = firebaseAuth.getCurrentUser().getUid();

            firebaseFirestore.collection("payments").document("constants")
                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot doc = task.getResult();
                        if (doc.exists()) {
                            // Each field is copied as text; the key, token and fee values feed the
                            // Rave builder, the verify call and the plan labels later.
                            paymentId = String.valueOf(doc.getData().get("payment_id"));
                            paymentToken = String.valueOf(doc.getData().get("payment_token"));
                            countryCode = String.valueOf(doc.getData().get("ke_country_code"));
                            currency = String.valueOf(doc.getData().get("ke_currency"));
                            encryptionKey = String.valueOf(doc.getData().get("ekey"));
                            publicKey = String.valueOf(doc.getData().get("pkey"));
                            email = String.valueOf(doc.getData().get("email"));
                            dayFee = String.valueOf(doc.getData().get("card_ke_day_vip_fee"));
                            weekFee = String.valueOf(doc.getData().get("card_ke_new_week_vip_fee"));
                            fortnightFee = String.valueOf(doc.getData().get("card_ke_fortnight_vip_fee"));
                            monthFee = String.valueOf(doc.getData().get("card_ke_new_month_vip_fee"));
                            weekSaved = String.valueOf(doc.getData().get("card_ke_save_week"));
                            fortnightSaved = String.valueOf(doc.getData().get("card_ke_save_fortnight"));
                            monthSaved = String.valueOf(doc.getData().get("card_ke_save_month"));


                            // The day plan is the default once fees are known, matching the flags
                            // the extension step reads.
                            phone_verification.setText("Service Charge + \n 1 day Subscription of USD " + dayFee);
                            amountTil.setText(dayFee);
                            isDayPlan = true;
                            isWeekPlan = false;
                            isMonthPlan = false;
                            isFortnightPlan = false;
                            // Submit is made visible only after keys and fees are loaded, so a
                            // charge can't start with empty values.
                            submitButton.setVisibility(View.VISIBLE);


                        } else {
                            es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                        }

                    } else {
                        es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    // Runs on success, missing document and failure alike, so the loading HUD
                    // never stays up after the read.
                    if (progressHud != null) progressHud.dismiss();
                }
            });
        } else {
            progressHud.dismiss();
        }
        // Each case writes the label, puts that plan's fee in the amount field and sets one flag
        // true and the other three false; if a plan is picked before the constants load, the fees
        // are still unset.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + \n 1 day Subscription of USD " + dayFee);
                        amountTil.setText(dayFee);
                        isDayPlan = true;
                        isWeekPlan = false;
                        isMonthPlan = false;
                        isFortnightPlan = false;
                        break;
                    case R.id.radioWeek:

                        phone_verification.setText("Service Charge + \n 7 days Subscription of USD " + weekFee + " \n" +weekSaved);
                        amountTil.setText(weekFee);
                        isDayPlan = false;
                        isWeekPlan = true;
                        isMonthPlan = false;
                        isFortnightPlan = false;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n 14 days Subscription of USD " + fortnightFee + "\n " +fortnightSaved);
                        amountTil.setText(fortnightFee);
                        isDayPlan = false;
                        isWeekPlan = false;
                        isMonthPlan = false;
                        isFortnightPlan = true;
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n 30 days Subscription of USD " + monthFee + "\n " +monthSaved);
                        amountTil.setText(monthFee);
                        isDayPlan = false;
                        isWeekPlan = false;
                        isMonthPlan = true;
                        isFortnightPlan = false;
                        break;
                }

            }
        });


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();

            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The charge uses whatever is in the amount field, which the plan selection fills
                // in.
                amount = amountTil.getText().toString();
                phone = phoneTil.getText().toString();
                voucher = "";

                boolean cancel = false;
                View focusView = null;

                // Position 0 counts as no network chosen; focus goes to the amount field because
                // the spinner itself is disabled.
                if (networkSpinner.getSelectedItemPosition() == 0) {
                    es.dmoral.toasty.Toasty.normal(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    focusView = amountTil;
                    cancel = true;
                }

                Matcher landlineMatcher011 = landlinePattern011.matcher(phoneTil.getText().toString());

                Matcher networkMatcher070 = networkPattern070.matcher(phoneTil.getText().toString());
                Matcher networkMatcher074 = networkPattern074.matcher(phoneTil.getText().toString());
                Matcher networkMatcher075 = networkPattern075.matcher(phoneTil.getText().toString());
                Matcher networkMatcher076 = networkPattern076.matcher(phoneTil.getText().toString());

                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }



                // Each failed check sets both cancel and focusView, so focusView is never null
                // when cancel is true.
                if (cancel) {
                    // There was an error; focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Rechecked here because connectivity read in onCreate may no longer hold.
                    isOnline = connectionChecker.isConnected();
                    if (!isOnline) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    } else {
                        // A random UUID gives each attempt its own reference; its text is lower
                        // case, which the later lower-cased search for it in the server reply
                        // depends on.
                        txRef = UUID.randomUUID().toString();
                        // Launches the Rave payment screen with the loaded public and encryption
                        // keys; its outcome arrives in onActivityResult under
                        // RaveConstants.RAVE_REQUEST_CODE.
                        new RaveUiManager(tap2paypdtnActivityVIPExtendKeCard1.this)
                                .setAmount(Double.parseDouble(amount))
                                .setCurrency("USD")
                                .setEmail(email)
                                .setfName("Acme")
                                .setlName("Commerce Inc")
                                .setNarration("Acmecommerce")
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

                        int network = networkSpinner.getSelectedItemPosition();

                    }
                }

            }
        });

    }


    /**
     * Closes any HUD still showing and drops the reference so it isn't left on screen after the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if(progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the verify payload off the main thread, then on the main thread either extends the
     * subscription or reports the failure.
     */
    public class VerifyPaymentTask extends AsyncTask<Void, Void, String> {
        JSONObject payload;

        VerifyPaymentTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Authorised with paymentToken from the constants document; a null return is treated
            // in onPostExecute as no answer from the server.
            return apiClient.sendRequest(payload, "acme_commerce/ke_card_verify", paymentToken);
        }

        @Override
        protected void onCancelled() {
            // The HUD is closed on cancel too, since it was created as not cancellable and would
            // otherwise stay up.
            verifyTask = null;
            if (progressHud != null && progressHud.isShowing()){

                progressHud.dismiss();

            }
        }

        @Override
        protected void onPostExecute(final String success) {

            verifyTask = null;
            // A null reply means no answer from the payment server; the HUD is closed and nothing
            // is written.
            if (success == null) {
                if (progressHud != null) progressHud.dismiss();
                es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }
            Log.d("PASSX",success);


            // The reply must name this attempt's txRef before anything else is read, so a reply
            // about another payment is never taken as success.
            if (success.toLowerCase().contains(txRef)) {
                // A plain substring test: any occurrence of the word in the lower-cased reply
                // counts as a paid charge.
                if (success.toLowerCase().contains("success")) {
                    es.dmoral.toasty.Toasty.success(getApplicationContext(), "SUCCESS", Toast.LENGTH_SHORT).show();
                    if (firebaseAuth.getCurrentUser() != null) {
                        final String userId = firebaseAuth.getCurrentUser().getUid();


                        // The verify HUD is swapped for a separate extend HUD that stays until the
                        // Firestore chain ends.
                        if (progressHud != null && progressHud.isShowing()){
                            progressHud.dismiss();
                        }

                        KProgressHUD extendHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendKeCard1.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Extending VIP ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1).setDimAmount(0.5f).show();

                        // Stamping the server time first lets the expiry be computed from the
                        // moment of this payment, as read back in the next step.
                        Map<String, Object> paidTimestampMap = new HashMap<>();
                        paidTimestampMap.put("user_id", userId);
                        paidTimestampMap.put("paid_timestamp", FieldValue.serverTimestamp());

                        // Firestore update fails if the user's VIPPaidSubscribers document doesn't
                        // exist, which ends in the error toast below rather than creating one.
                        firebaseFirestore.collection("VIPPaidSubscribers").document(userId).update(paidTimestampMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()){

                                    // The document is read back because the server timestamp is
                                    // only known once written.
                                    firebaseFirestore.collection("VIPPaidSubscribers").document(userId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<DocumentSnapshot> task1) {
                                            if (task1.isSuccessful()){
                                                DocumentSnapshot docx = task1.getResult();
                                                if (docx.exists()) {

                                                    // The current paid_timestamp just written is the
                                                    // base the extension is added to.
                                                    Timestamp timestamp = docx.getTimestamp("paid_timestamp");
                                                    long lastPaidSubscriberMillis = timestamp.toDate().getTime();
                                                    // Firestore returns whole numbers as Long; days_left
                                                    // is turned into milliseconds, for example 3 days ×
                                                    // 86,400,000 = 259,200,000.
                                                    long lastDaysLeft = (long) docx.getData().get("days_left") * (long) 86400000;

                                                    // Only one flag is true, so one branch sets
                                                    // extensionMillis; for a week plan with 3 days left
                                                    // it is 259,200,000 + 604,800,000 = 864,000,000,
                                                    // which is 10 days.
                                                    if (isMonthPlan){
                                                        extensionMillis = lastDaysLeft + (long) 2592000000.0;
                                                    }
                                                    if (isWeekPlan){
                                                        extensionMillis = lastDaysLeft + (long) 604800000.0;
                                                    }
                                                    if (isFortnightPlan){
                                                        extensionMillis = lastDaysLeft + (long) 1209600000.0;
                                                    }
                                                    if (isDayPlan){
                                                        extensionMillis = lastDaysLeft + 86400000;
                                                    }
                                                    // Expiry is the new paid time plus the remaining and
                                                    // purchased days; with the example above it lands 10
                                                    // days after this payment.
                                                    long expiryMillis = (long) lastPaidSubscriberMillis + (long) extensionMillis;


                                                    Map<String, Object> expiryValues = new HashMap<>();
                                                    // Stored as epoch milliseconds, not as a Firestore
                                                    // timestamp.
                                                    expiryValues.put("expiry_timestamp", expiryMillis);




                                                    firebaseFirestore.collection("VIPPaidSubscribers").document(userId).update(expiryValues).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if (task.isSuccessful()){
                                                                es.dmoral.toasty.Toasty.success(tap2paypdtnActivityVIPExtendKeCard1.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();


                                                                // CLEAR_TOP returns to an existing MainActivity if
                                                                // one is on the back stack, and finish removes this
                                                                // screen.
                                                                Intent i = new Intent(tap2paypdtnActivityVIPExtendKeCard1.this, MainActivity.class);
                                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                startActivity(i);
                                                                finish();

                                                                // The extend HUD is closed on every ending of the
                                                                // chain: success, failure of the expiry write,
                                                                // failure of the read and failure of the stamp.
                                                                extendHud.dismiss();

                                                            }
                                                            else{
                                                                extendHud.dismiss();
                                                                String error = task.getException().getMessage();
                                                                es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                            }

                                                        }
                                                    });

                                                }


                                            }
                                            else{
                                                String error = task1.getException().getMessage();
                                                es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                extendHud.dismiss();
                                            }

                                        }
                                    });

                                }
                                else{
                                    // If the stamp fails, nothing is read or computed and the
                                    // expiry stays as it was.
                                    extendHud.dismiss();
                                    String error = task.getException().getMessage();
                                    es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                }

                            }
                        });



                    }
                } else {
                    // The reply named this txRef but not success, so the charge is taken as failed
                    // and nothing is written.
                    if (progressHud != null && progressHud.isShowing()){
                        progressHud.dismiss();
                    }
                    es.dmoral.toasty.Toasty.normal(getApplicationContext(), "FAILED; Insufficient balance or request canceled", Toast.LENGTH_LONG).show();
                }
            } else {

                // Whatever the reason the reference is missing, the HUD is closed and the raw
                // server reply is shown to the user.
                if (success.toLowerCase().contains("incorrect")) {
                    if (progressHud != null && progressHud.isShowing()){
                        progressHud.dismiss();
                    }
                } else {
                    if (progressHud != null && progressHud.isShowing()){
                        progressHud.dismiss();
                    }

                }

                Toast.makeText(getApplicationContext(), success, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A field, not a local, because the nested Firestore callback assigns it; it keeps its value
     * from the last extension until one of the plan branches sets it again.
     */
    long extensionMillis;


}
