/*
 * Runs a paid VIP subscription checkout over Mpesa: it reads payment keys and plan fees from the
 * Firestore payments/constants document, lets the user pick a 1, 7, 14 or 30 day plan, checks the
 * phone number and starts a Rave Mpesa charge under a fresh UUID reference. Whether the charge
 * callback reports success or error, a background task asks the server to verify that reference.
 * On a confirmed success the record is written to VIPPaidSubscribers and the app process restarts
 * into MainActivity. Plan flags, fees, txRef and both progress dialogs are fields shared by the
 * click handler, callbacks and task.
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
import com.flutterwave.raveandroid.rave_presentation.mpesa.MpesaPaymentManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatecameroon.connections.ApiClient;
import com.dallatra.bemydatecameroon.connections.NetworkChecker;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.session.SessionManager;
import com.dallatra.bemydatecameroon.ui.MainActivity;
import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Acts as its own MpesaPaymentCallback, so the charge outcome comes back into this activity's
 * onSuccessful or onError.
 */
public class tap2paypdtnActivityVIPKe extends AppCompatActivity implements com.flutterwave.raveandroid.rave_presentation.mpesa.MpesaPaymentCallback   {

    /**
     * phone, amount and txRef are overwritten on each Pay click and read later by the callbacks
     * and VerifyPaymentTask, so they always describe the latest attempt.
     */
    String phone, amount,currency,txRef, pendingReference, dayFee;
    private EditText phoneTil,amountTil,voucherTil;
    /**
     * Holds the running verification task; it is set back to null when the task finishes or is
     * cancelled.
     */
    VerifyPaymentTask verifyTask;

    private static final String TAG = "tap2paypdtnActivityVIPKe";
    Spinner  networkSpinner;
    private SessionManager session;
    MpesaPaymentManager mpesaManager;
    String email;
    private RadioGroup radioGroup;
    private RadioButton radioButton,radioMonth,radioWeek, radioDay, radioFortnight;
    private StorageReference storageReference;
    Button saveButton;
    private FirebaseAuth firebaseAuth;
    ProgressBar progressBar;
    KProgressHUD progressHud;
    KProgressHUD subscribeHud;
    private FirebaseFirestore firebaseFirestore;
    private TextView phone_verification;
    ScrollView scrollView;
    private String network_username, mToken;
    /**
     * Filled from the constants document in onCreate and null until that read completes, which is
     * why the Pay button is made visible from that callback.
     */
    String paymentId, paymentToken, countryCode, encryptionKey, publicKey;
    /**
     * Per-plan fee and savings text from the same document; the radio listener copies them into
     * the description and the amount field.
     */
    String weekFee, fortnightFee, monthFee, weekSaveInfo, fortnightSaveInfo, monthSaveInfo;
    /**
     * After the constants load and after every radio change exactly one flag is true;
     * onPostExecute uses it to choose the days_left written.
     */
    Boolean isDayPlan=false,isWeekPlan=false, isFortnightPlan=false, isMonthPlan=false;

    NetworkChecker connectivityChecker;
    ApiClient apiClient;

    Map<String, String> extras=new HashMap<>();
    Boolean isOnline=false;
    Calendar calendar=Calendar.getInstance();

    public tap2paypdtnActivityVIPKe() { }

    Map<String, String> pendingFields = new HashMap<>();
    Map<String, String> requestParams = new HashMap<>();

    /**
     * Does not act on the message itself: it sends txRef and currency to VerifyPaymentTask, so the
     * server's answer decides whether the subscription is saved.
     */
    @Override
    public void onSuccessful(String message) {
        Log.d("VERIFICATION MESSAGE", message);

        JSONObject payload = new JSONObject();
        try {
            payload.put("txRef", txRef);
            payload.put("currency", currency);
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }

        verifyTask = new VerifyPaymentTask(payload);
        verifyTask.execute((Void) null);
    }

    /**
     * Errors take the same verification path as success. Without it the non-cancellable HUD would
     * stay up, since only VerifyPaymentTask and onDestroy dismiss it.
     */
    @Override
    public void onError(String otpError, String otpMessage) {
        Log.d("ERROR MESSAGE", otpError);
        JSONObject payload = new JSONObject();
        try {
            payload.put("txRef", txRef);
            payload.put("currency", currency);
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }
        verifyTask = new VerifyPaymentTask(payload);
        verifyTask.execute((Void) null);
    }

    /**
     * Only logs; the visible indicator is the HUD shown from the Pay handler.
     */
    @Override
    public void showProgressIndicator(boolean showPrompt) {
        Log.d("SHOW MESSAGE", "showing ");
    }

    //Mobile Patterns
    Pattern mobile076To078Pattern = Pattern.compile("^07[6-8]\\d{7}$");
    /**
     * Each pattern must match the whole input, a 10-character string starting with 0; for example
     * 0722123456 passes mobile070Pattern as 07, then 2, then seven digits.
     */
    Pattern landline011Pattern = Pattern.compile("^011\\d{7}$");
    Pattern mobile070Pattern = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    /**
     * Here the fourth digit comes from the class and six digits follow, so 0741123456 is also 10
     * characters.
     */
    Pattern mobile074Pattern = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    Pattern mobile075Pattern = Pattern.compile("^075[7||8||9]\\d{6}$");
    Pattern mobile0768To0769Pattern = Pattern.compile("^076[8||9]\\d{6}$");

    /**
     * Listeners are attached before the constants read returns, so tapping a plan first shows fee
     * fields that are still null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_ke);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {

            // Enable the Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }
        TextView toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        connectivityChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        // Only a snapshot; the Pay handler reads connectivity again before charging.
        isOnline = connectivityChecker.isConnected();

        new InternetChecker(this).showNoInternetDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Session manager
        session = new SessionManager(getApplicationContext());

        saveButton= findViewById(R.id.btnSave);
        voucherTil = findViewById(R.id.rave_Voucher);
        amountTil =  findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(),R.array.ke_mobile_money_networks,
                R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        // Position 1 is preselected and the spinner disabled, so the Pay handler's position 1
        // branch runs charge(); position 0 would stop it with "Select a network".
        networkSpinner.setSelection(1);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both handled positions hide the voucher field.
                if(position == 0) {
                    voucherTil.setVisibility(View.GONE);
                } if(position == 1) {
                    voucherTil.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toasty.normal(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
            }
        });
        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);
        // enabling custom actionbar
        actionBar.setDisplayShowCustomEnabled(true);

        Calendar calendar = Calendar.getInstance ();
        final SimpleDateFormat mdformat = new SimpleDateFormat ("yyyy-MM-dd");
        mdformat.format (calendar.getTime ());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        if (firebaseAuth.getCurrentUser() != null) {
            String user_id = firebaseAuth.getCurrentUser().getUid();

            // Read once per screen. If it fails or the document is missing, no field is set and
            // the Pay button is not made visible here.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {

                        DocumentSnapshot doc = task.getResult();

                        if (doc.exists()) {

                            // String.valueOf turns an absent field into the text "null", so these
                            // strings are never Java null after this block.
                            paymentId = String.valueOf(doc.getData().get("payment_id"));
                            paymentToken = String.valueOf(doc.getData().get("payment_token"));
                            countryCode = String.valueOf(doc.getData().get("ke_country_code"));
                            currency = String.valueOf(doc.getData().get("ke_currency"));
                            encryptionKey = String.valueOf(doc.getData().get("ekey"));
                            publicKey = String.valueOf(doc.getData().get("pkey"));
                            email = String.valueOf(doc.getData().get("email"));

                            dayFee = String.valueOf(doc.getData().get("ke_day_vip_fee"));
                            weekFee = String.valueOf(doc.getData().get("ke_new_week_vip_fee"));
                            fortnightFee = String.valueOf(doc.getData().get("ke_fortnight_vip_fee"));
                            monthFee = String.valueOf(doc.getData().get("ke_new_month_vip_fee"));

                            weekSaveInfo = String.valueOf(doc.getData().get("ke_save_week"));
                            fortnightSaveInfo = String.valueOf(doc.getData().get("ke_save_fortnight"));
                            monthSaveInfo = String.valueOf(doc.getData().get("ke_save_month"));

                            // Starts on the day plan so the text, amount field and flags agree
                            // before any radio is tapped.
                            phone_verification.setText("Service Charge + \n 1 day Subscription of " +
                                    "KES " + dayFee);
                            amountTil.setText(dayFee);
                            isDayPlan = true;
                            isWeekPlan = false;
                            isMonthPlan = false;
                            isFortnightPlan = false;

                            saveButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        // Each case rewrites the description, copies that plan's fee into the amount field the Pay
        // handler charges, and sets one flag; choosing radioWeek puts weekFee in the field and
        // leaves only isWeekPlan true.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + \n 1 day Subscription of " +
                                "KES " + dayFee);
                        amountTil.setText(dayFee);
                        isDayPlan = true;
                        isWeekPlan = false;
                        isFortnightPlan = false;
                        isMonthPlan = false;
                        break;

                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + \n 7 days Subscription of KES " + weekFee
                                + "\n "+weekSaveInfo);
                        amountTil.setText(weekFee);
                        isDayPlan = false;
                        isWeekPlan = true;
                        isFortnightPlan = false;
                        isMonthPlan = false;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n 14 days Subscription of KES " + fortnightFee
                                + "\n "+fortnightSaveInfo);
                        amountTil.setText(fortnightFee);
                        isDayPlan = false;
                        isWeekPlan = false;
                        isFortnightPlan = true;
                        isMonthPlan = false;
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n 30 days Subscription of KES " + monthFee
                                +"\n "+monthSaveInfo);
                        amountTil.setText(monthFee);
                        isDayPlan = false;
                        isWeekPlan = false;
                        isFortnightPlan = false;
                        isMonthPlan = true;
                        break;
                }
            }
        });

        // Checks the input, then starts the charge; the result arrives later through onSuccessful
        // or onError.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                amount = amountTil.getText().toString();
                phone = phoneTil.getText().toString();
                pendingReference = "";
                boolean stop = false;
                View focusView = null;

                if (networkSpinner.getSelectedItemPosition() == 0) {
                    Toasty.normal(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    focusView = amountTil;
                    stop = true;
                }

                // The digits are matched exactly as typed, with no stripping of spaces or a
                // country prefix, so input such as +2547... fails every pattern.
                Matcher matcher011 = landline011Pattern.matcher(phoneTil.getText().toString());
                Matcher matcher070 = mobile070Pattern.matcher(phoneTil.getText().toString());
                Matcher matcher074 = mobile074Pattern.matcher(phoneTil.getText().toString());
                Matcher matcher075 = mobile075Pattern.matcher(phoneTil.getText().toString());
                Matcher matcher0768To0769 = mobile0768To0769Pattern.matcher(phoneTil.getText().toString());

                if (!(matcher011.matches() || matcher070.matches() || matcher074.matches() || matcher075.matches() || matcher0768To0769.matches())) {
                    phoneTil.setError("Enter a valid Mpesa number");
                    focusView = phoneTil;
                    stop = true;
                }if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    stop = true;
                }
                if (TextUtils.isEmpty(phone)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    stop = true;
                }
                if (stop) {
                    focusView.requestFocus();
                } else {
                    // Connectivity is read again at click time, because the value from onCreate
                    // may be stale.
                    isOnline = connectivityChecker.isConnected();
                    if (!isOnline) {
                        apiClient.showAlert("Internet Connection","Internet is Required!");
                    } else {

                        //KProgressHUD
                        progressHud= KProgressHUD.create(tap2paypdtnActivityVIPKe.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1).setDimAmount(0.5f)
                                .show();

                        //Generate reference code
                        tap2paypdtnActivityVIPKe.this.txRef = UUID.randomUUID().toString();

                        // txRef, set just above, is a new UUID per attempt, and UUID.toString
                        // gives lowercase hex, which onPostExecute relies on when it searches the
                        // lowercased reply. The amount text is parsed as a double, so a fee of
                        // "500" is charged as 500.0.
                        RaveNonUIManager raveNonUIManager = new RaveNonUIManager()
                                .setAmount(Double.parseDouble(amount))
                                .setPhoneNumber(phone)
                                .setCurrency(currency)
                                .setEmail(email)
                                .setfName("Sample")
                                .setlName("Merchant")
                                .setNarration("Samplepay")
                                .setPublicKey(publicKey)
                                .setEncryptionKey(encryptionKey)
                                .setTxRef(txRef)
                                .onStagingEnv(false)
                                .initialize();

                        // Passing this activity as the callback routes the outcome to
                        // onSuccessful, onError and showProgressIndicator.
                        mpesaManager = new MpesaPaymentManager(raveNonUIManager,
                                           tap2paypdtnActivityVIPKe.this);

                        // Only position 1 starts a charge.
                        if(networkSpinner.getSelectedItemPosition() == 1 ){
                            //charge the payment
                            mpesaManager.charge();

                        }
                    }
                }
            }
        });
    }

    /**
     * Dismisses both HUDs so no dialog window outlives the activity, and nulls the references that
     * the task and restart callbacks null-check.
     */
    @Override
    protected void onDestroy() {
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null; // close progress hud on destroy
        if (subscribeHud != null && subscribeHud.isShowing()) {
            subscribeHud.dismiss();
        }
        subscribeHud = null; // close progress hud on destroy
        super.onDestroy();
    }

    /**
     * The toolbar Up button just finishes this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the verification payload off the main thread, then reads the reply on the main thread.
     * It compares against the activity's txRef at completion time, so a newer attempt's reference
     * is the one matched.
     */
    public class VerifyPaymentTask extends AsyncTask<Void, Void, String>{

        JSONObject payload;
        VerifyPaymentTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        protected String doInBackground(Void... params) {

            // paymentToken from the constants document goes with the request as its token.
            return apiClient.sendRequest(payload, "sample_pay/ke_verify", paymentToken);
        }

        @Override
        protected void onPostExecute(String dataFeedBack) {
            // Cleared first so the field never refers to a finished task.
            verifyTask = null;
            // A null reply counts as no answer; the HUD is dismissed so the non-cancellable dialog
            // does not lock the screen.
            if (dataFeedBack == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            Log.d("PASSX", dataFeedBack);

            Toast toast;

            // The lowercased reply must contain the txRef; a reply holding the txRef and
            // "successful" passes this and the next check, because "successful" contains
            // "success".
            if (dataFeedBack.toLowerCase().contains(txRef)) {

                // On this path the toast is built here and shown at the end of the method.
                if(!dataFeedBack.toLowerCase().contains("success")) {
                    if (progressHud != null && progressHud.isShowing()) progressHud.dismiss();
                    toast = Toasty.normal(getApplicationContext(), "FAILED; Insufficient Mpesa balance or request canceled",
                            Toast.LENGTH_LONG);
                }else{

                    Toasty.success(getApplicationContext(), "SUCCESS", Toast.LENGTH_SHORT).show();

                    // With no signed-in user nothing is written, and the method returns below
                    // without a toast.
                    if (firebaseAuth.getCurrentUser() != null) {

                        String user_id = firebaseAuth.getCurrentUser().getUid();

                        if (progressHud != null) progressHud.dismiss();
                        subscribeHud = KProgressHUD.create(tap2paypdtnActivityVIPKe.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Subscribing to VIP, App will need to restart ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1).setDimAmount(0.5f)
                                .show();

                        // Server timestamps are filled in by Firestore when it stores the
                        // document; the UUID is saved as transaction_id while txRef and
                        // charged_fee are stored as empty strings.
                        Map<String, Object> saveVip_data = new HashMap<>();
                        saveVip_data.put("user_id", user_id);
                        saveVip_data.put("paid_timestamp", FieldValue.serverTimestamp());
                        saveVip_data.put("transaction_type","KES");
                        saveVip_data.put("transaction_id", txRef);
                        saveVip_data.put("txRef", "");
                        saveVip_data.put("amount", amountTil.getText().toString());
                        saveVip_data.put("charged_fee", "");
                        saveVip_data.put("phone_number", phoneTil.getText().toString());
                        saveVip_data.put("status", "active");
                        saveVip_data.put("diff_timestamp", "");
                        saveVip_data.put("last_login", FieldValue.serverTimestamp());

                        // These ifs are independent, but the radio listener keeps exactly one flag
                        // true, so one expiry_timestamp code and days_left pair is written; the
                        // week plan stores 2 and 7. If no flag were true, both keys would be
                        // missing.
                        if(isMonthPlan){
                            saveVip_data.put("expiry_timestamp", 1);
                            saveVip_data.put("days_left", 30);
                        }
                        if(isWeekPlan){
                            saveVip_data.put("expiry_timestamp", 2);
                            saveVip_data.put("days_left", 7);
                        }
                        if(isFortnightPlan){
                            saveVip_data.put("expiry_timestamp", 3);
                            saveVip_data.put("days_left", 14);
                        }
                        if(isDayPlan){
                            saveVip_data.put("expiry_timestamp", 4);
                            saveVip_data.put("days_left", 1);
                        }

                        // set replaces any existing document under this user id, so a new payment
                        // overwrites the earlier record instead of merging with it.
                        firebaseFirestore.collection("VIPPaidSubscribers")
                                .document(user_id)
                                .set(saveVip_data)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if(task.isSuccessful()){
                                            Toasty.success(tap2paypdtnActivityVIPKe.this,
                                                    "VIP Subscription successfully, App is Updating Now ... ",
                                                    Toast.LENGTH_LONG,
                                                    true).show();
                                            // The 6000 ms delay keeps the success toast on screen
                                            // before ProcessPhoenix restarts the process and opens
                                            // MainActivity.
                                            final Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (subscribeHud != null) subscribeHud.dismiss();
                                                    final Intent i = new Intent(tap2paypdtnActivityVIPKe.this, MainActivity.class);
                                                    ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPKe.this, i);

                                                }
                                            }, 6000);

                                        }else{
                                            // On a failed write the HUD is dismissed, the
                                            // exception message is shown and the app is not
                                            // restarted.
                                            if (subscribeHud != null) subscribeHud.dismiss();
                                            String error = task.getException().getMessage();
                                            Toasty.error(getApplicationContext(), "Error: "+error, Toast.LENGTH_LONG, true).show();
                                        }
                                    }
                                });
                    }
                    // Returns early so the shared toast.show() below is skipped, since toast is
                    // unassigned on this path.
                    return;
                }

            } else {
                // A reply without the txRef is shown raw in a toast; both branches only dismiss
                // the HUD.
                if (dataFeedBack.toLowerCase().contains("incorrect")) {
                    if (progressHud != null && progressHud.isShowing()) progressHud.dismiss();
                }else{
                    if (progressHud != null && progressHud.isShowing()) progressHud.dismiss();
                }
                toast = Toast.makeText(getApplicationContext(), dataFeedBack, Toast.LENGTH_LONG);
            }
            toast.show();
            return;
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled, so it repeats the same
         * cleanup.
         */
        @Override
        protected void onCancelled() {
            verifyTask = null;
            if (progressHud != null && progressHud.isShowing()) progressHud.dismiss();
        }
    }

}
