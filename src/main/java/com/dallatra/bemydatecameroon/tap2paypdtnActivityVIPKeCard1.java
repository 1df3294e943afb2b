/*
 * Lets a signed-in user pay in USD for a VIP subscription of 1, 7, 14 or 30 days, then records it
 * and restarts the app. On start it reads the fees and payment keys from a Firestore constants
 * document into string fields and preselects the one-day plan. The radio group then moves the
 * amount field and four plan flags together. The save button launches the Flutterwave Rave payment
 * screen with a fresh txRef. Its result comes back in onActivityResult, which starts
 * VerifyPaymentTask off the main thread. A verified success writes a VIPPaidSubscribers document
 * keyed by the user id, and ProcessPhoenix restarts the process into MainActivity.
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
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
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

import org.json.JSONObject;

public class tap2paypdtnActivityVIPKeCard1 extends AppCompatActivity {

    private static final String TAG = tap2paypdtnActivityVIPKeCard1.class.getSimpleName();
    /**
     * amountTil holds the fee text of the selected plan and is what gets charged; phoneTil is only
     * copied into the stored subscription record.
     */
    private EditText voucherTil, amountTil, phoneTil;
    Spinner networkSpinner;
    Button  saveButton;
    private TextView phone_verification;
    private RadioGroup radioGroup;
    private RadioButton radioButton, radioDay, radioWeek, radioFortnight, radioMonth;
    private String mToken, network_username;
    ScrollView scrollView;
    String amount, phone, voucher;
    NetworkChecker connectionChecker;
    ApiClient requestClient;
    /**
     * Exactly one flag is true once the constants have loaded, because every place that sets one
     * clears the other three. handleResult reads these flags to choose the days_left and
     * expiry_timestamp pair to store.
     */
    Boolean isDaySelected=false, isWeekSelected=false, isFortnightSelected=false, isMonthSelected=false;
    /**
     * The running verification task; set to null again by handleResult and onCancelled.
     */
    VerifyPaymentTask verifyTask;
    /**
     * loadingHud is reused for the cost lookup and then for payment verification, each time
     * replaced by a newly built HUD; subscribeHud covers the Firestore write and the wait before
     * the restart.
     */
    KProgressHUD loadingHud, subscribeHud;
    Map<String, String> extraParams = new HashMap<>();
    Boolean hasInternet=false;
    Calendar calendar = Calendar.getInstance();

    // Payment Constants Strings
    String paymentId,paymentToken, publicKey, encryptionKey, email, currency, countryCode, txRef, dayFee, weekFee, fortnightFee,monthFee,weekSave,fortnightSave,monthSave;

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    Map<String, String> paymentFields = new HashMap<>();
    Map<String, String> accountFields = new HashMap<>();

    // Phone number patterns
    Pattern prefix076To078Pattern = Pattern.compile("^07[6-8]\\d{7}$");
    Pattern prefix011Pattern = Pattern.compile("^011\\d{7}$");
    Pattern prefix070To072Or079Pattern = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    Pattern prefix074Pattern = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    Pattern prefix075Pattern = Pattern.compile("^075[7||8||9]\\d{6}$");
    Pattern prefix076Pattern = Pattern.compile("^076[8||9]\\d{6}$");


    ProgressBar progressBar;
    private SessionManager session;



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying the Rave request code and a non-null Intent are handled here;
        // anything else, including a Rave result with no data, goes to the superclass.
        if (requestCode == RaveConstants.RAVE_REQUEST_CODE && data != null) {
            String message = data.getStringExtra("response");

            // The payload sent for verification carries the txRef generated on the last save
            // click, so the server is asked about that exact transaction.
            if (resultCode == RavePayActivity.RESULT_SUCCESS) {
                // This callback is triggered when a transaction is successful
                JSONObject payload = new JSONObject(); // create a payload where you'll add some meta. You can add as many data as you want e.g txRef
                try {
                    payload.put("txRef", txRef);
                    payload.put("currency", "USD");
                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: ");
                }
                // Assigning a new HUD replaces the reference without dismissing any earlier one;
                // the earlier "Checking Cost" HUD has already been dismissed by the Firestore
                // callback.
                loadingHud = KProgressHUD.create(tap2paypdtnActivityVIPKeCard1.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Verifying Payment ... ")
                        .setCancellable(false)
                        .setAnimationSpeed(1)
                        .setDimAmount(0.5f)
                        .show();

                // This is the VerifyPaymentTask which actually verifies the transaction. It also shows a toast based on the response.
                verifyTask = new VerifyPaymentTask(payload);
                // execute runs requestVerification on a background thread, and onPostExecute then
                // hands the reply to handleResult on the main thread.
                verifyTask.execute((Void) null);


            } else if (resultCode == RavePayActivity.RESULT_ERROR) {
                // An error result from the payment screen is still sent for server verification
                // with the same payload, so the server reply, not the client result code, decides
                // whether a subscription is written.
                JSONObject payload = new JSONObject(); // create a payload where you'll add some meta. You can add as many data as you want e.g txRef
                try {
                    payload.put("txRef", txRef);
                    payload.put("currency", "USD");
                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: ");
                }
                loadingHud = KProgressHUD.create(tap2paypdtnActivityVIPKeCard1.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Verifying Payment ... ")
                        .setCancellable(false)
                        .setAnimationSpeed(1)
                        .setDimAmount(0.5f)
                        .show();

                verifyTask = new VerifyPaymentTask(payload);
                verifyTask.execute((Void) null);


            } else if (resultCode == RavePayActivity.RESULT_CANCELLED) {
                // A cancelled payment only shows a toast; no verification runs and no record is
                // written.
                Toasty.normal(getApplicationContext(),"CANCELLED", Toast.LENGTH_LONG).show();

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_ke_card);

        // Keeps the soft keyboard hidden when the screen opens, even though the layout contains
        // text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // progressBar
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar2);

        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        // Enable the Up button
        // Set home button is visible
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
        connectionChecker = new NetworkChecker(this);
        requestClient = new ApiClient(this);
        // This value is only a starting snapshot; the save click checks connectivity again before
        // starting a payment.
        hasInternet = connectionChecker.isConnected();


        // This HUD cannot be cancelled and stays up until the constants lookup below finishes, or
        // is dismissed at once when no user is signed in.
        loadingHud = KProgressHUD.create(tap2paypdtnActivityVIPKeCard1.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();


        // Check Internet
        InternetChecker internetChecker =new InternetChecker(tap2paypdtnActivityVIPKeCard1.this);
        internetChecker.showNoInternetDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(getApplicationContext());

        saveButton = findViewById(R.id.btnSave);
        voucherTil = findViewById(R.id.rave_Voucher);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);
        // The spinner entries come from the ke_mobile_money_networks array resource, with the same
        // item layout used for the closed view and the drop-down.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getApplicationContext(), R.array.ke_mobile_money_networks, R.layout.spinner_item);
// Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_item);
// Apply the adapter to the spinner
        networkSpinner.setAdapter(adapter);

        // The spinner is fixed on index 2 and disabled, so the user cannot change it. The listener
        // below then hides the voucher field, and the save check on index 0 does not trigger.
        networkSpinner.setSelection(2);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        // Positions 0 and 2 both hide the voucher field; selecting any other position leaves its
        // visibility unchanged.
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    voucherTil.setVisibility(View.GONE);
                }
                if (position == 2) {
                    voucherTil.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toasty.normal(getApplicationContext(), "Nothing",Toast.LENGTH_SHORT).show();
            }


        });

        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);

        // Required to make the given view visible and make the given ActionBar.LayoutParams#CUSTOM ActionBar.DisplayOptions to be set.
        actionBar.setDisplayShowCustomEnabled(true);

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        String currentDate = simpleDateFormat.format(calendar.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Payment constants load only for a signed-in user. Without a user the fees stay null and
        // the plan flags all stay false.
        if (firebaseAuth.getCurrentUser() != null) {
            String user_id = firebaseAuth.getCurrentUser().getUid();

            // One document holds the Rave keys, the token used for verification and all four plan
            // fees with their savings texts; every field below is read from it.
            firebaseFirestore.collection("payments").document("constants").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@androidx.annotation.NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {

                                    // String.valueOf turns a missing field into the text "null"
                                    // rather than throwing. A missing fee would therefore show as
                                    // "null" and then fail to parse as a number on the save click.
                                    paymentId = String.valueOf(task.getResult().getData().get("payment_id"));
                                    paymentToken = String.valueOf(task.getResult().getData().get("payment_token"));
                                    countryCode = String.valueOf(task.getResult().getData().get("ke_country_code"));
                                    currency = String.valueOf(task.getResult().getData().get("ke_currency"));
                                    encryptionKey = String.valueOf(task.getResult().getData().get("ekey"));
                                    publicKey = String.valueOf(task.getResult().getData().get("pkey"));
                                    email = String.valueOf(task.getResult().getData().get("email"));
                                    dayFee = String.valueOf(task.getResult().getData().get("card_ke_day_vip_fee"));
                                    weekFee = String.valueOf(task.getResult().getData().get("card_ke_new_week_vip_fee"));
                                    fortnightFee = String.valueOf(task.getResult().getData().get("card_ke_fortnight_vip_fee"));
                                    monthFee = String.valueOf(task.getResult().getData().get("card_ke_new_month_vip_fee"));
                                    weekSave = String.valueOf(task.getResult().getData().get("card_ke_save_week"));
                                    fortnightSave = String.valueOf(task.getResult().getData().get("card_ke_save_fortnight"));
                                    monthSave = String.valueOf(task.getResult().getData().get("card_ke_save_month"));

                                    // Starts with the one-day plan, matching what the radio
                                    // listener would set for radioDay, so a payment is possible
                                    // before any radio button is touched.
                                    phone_verification.setText("Service Charge + \n 1 day Subscription of USD "+dayFee);
                                    amountTil.setText(dayFee);
                                    isDaySelected = true;
                                    isWeekSelected = false;
                                    isFortnightSelected = false;
                                    isMonthSelected = false;

                                    // The save button is made visible only here, after the fees
                                    // and keys have loaded.
                                    saveButton.setVisibility(View.VISIBLE);

                                } else {
                                    Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                                }
                            } else {
                                // On a failed read the fees stay null; the HUD is still dismissed
                                // by the line below.
                                Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                            }
                            // Runs for success, a missing document and failure alike, so the
                            // "Checking Cost" HUD never stays on screen after the lookup ends.
                            if (loadingHud != null) loadingHud.dismiss();
                        }
                    });
        } else {
            loadingHud.dismiss();
        }




        // Each plan writes its description, puts its fee into amountTil and sets its own flag
        // while clearing the other three. For example, picking radioWeek shows weekFee with
        // weekSave and leaves only isWeekSelected true.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int checkedId) {
                switch (checkedId) {
                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + \n 1 day Subscription of USD "+dayFee);
                        amountTil.setText(dayFee);
                        isDaySelected = true;
                        isWeekSelected = false;
                        isFortnightSelected = false;
                        isMonthSelected = false;
                        break;
                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + \n 7 days Subscription of USD "+weekFee+"\n "+weekSave);
                        amountTil.setText(weekFee);
                        isDaySelected = false;
                        isWeekSelected = true;
                        isFortnightSelected = false;
                        isMonthSelected = false;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n 14 days Subscription of USD "+fortnightFee+"\n "+fortnightSave);
                        amountTil.setText(fortnightFee);
                        isDaySelected = false;
                        isWeekSelected = false;
                        isFortnightSelected = true;
                        isMonthSelected = false;
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n 30 days Subscription of USD "+monthFee+"\n "+monthSave);
                        amountTil.setText(monthFee);
                        isDaySelected = false;
                        isWeekSelected = false;
                        isFortnightSelected = false;
                        isMonthSelected = true;
                        break;
                }
            }

        });

        // When Save Request Button is clicked
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The voucher is always empty here, since its field is hidden for the only
                // reachable spinner position.
                amount = amountTil.getText().toString();
                phone = phoneTil.getText().toString();
                voucher = "";

                boolean cancel = false;
                View focusView = null;

                // Position 0 counts as no network chosen and blocks the payment.
                if (networkSpinner.getSelectedItemPosition() == 0) {
                    // No network selected; focus on the amount field.
                    Toasty.normal(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    focusView = amountTil;
                    cancel = true;
                }

                // TextUtils.isEmpty is used to validate empty edittext for the amount field

                if (TextUtils.isEmpty(amount)) {
                    // An empty amount blocks the payment; this happens when the fees never loaded
                    // and no plan text was put into the field.
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                // focusView is set whenever cancel is true, since both checks set it together.
                if (cancel) {
                    focusView.requestFocus();
                } else {

                    // Connectivity is read again here because it may have changed since onCreate.
                    hasInternet = connectionChecker.isConnected();
                    if (hasInternet) {
                        // A new txRef is made for every attempt. UUID.toString yields lowercase
                        // hex, which lets handleResult find it in a lowercased server reply.
                        txRef = UUID.randomUUID().toString();
                        // The amount must parse as a double, or parseDouble throws
                        // NumberFormatException. initialize opens the Rave payment screen, whose
                        // outcome returns through onActivityResult under
                        // RaveConstants.RAVE_REQUEST_CODE.
                        new RaveUiManager(tap2paypdtnActivityVIPKeCard1.this)
                                .setAmount(Double.parseDouble(amount))
                                .setCurrency("USD")
                                .setEmail(email)
                                .setfName("Acme")
                                .setlName("Merchant Co")
                                .setNarration("Acmemerchant")
                                .setPublicKey(publicKey)
                                .setEncryptionKey(encryptionKey)
                                .setTxRef(txRef)
                                .setPhoneNumber("0700000000",false)
                                .acceptAccountPayments(true)
                                .acceptCardPayments(true)
                                .allowSaveCardFeature(false)
                                .onStagingEnv(false)
                                .shouldDisplayFee(true)
                                .showStagingLabel(false)
                                .withTheme(R.style.FlutterwaveCustomTheme)
                                .initialize();

                        networkSpinner.getSelectedItemPosition();


                    } else {
                        // Without a connection no txRef-based payment is started; only an alert is
                        // shown.
                        requestClient.showAlert("Internet Connection", "Internet is Required!");

                    }




                }

            }
        });


    }

    /**
     * Asks the payment server to confirm a transaction and acts on its text reply. It is an inner
     * class, so it reads and writes the activity's HUDs, flags, txRef and fields directly.
     */
    public class VerifyPaymentTask extends AsyncTask<Void, String, String> {

        JSONObject payload;

        VerifyPaymentTask(JSONObject payload) {
            this.payload = payload;
        }

        protected String requestVerification(Void... params) {
            // Runs on the background thread and sends the txRef and currency payload with
            // paymentToken from the constants document; a null return means no reply was obtained.
            return requestClient.sendRequest(payload, "acme_merchant/ke_card_verify", paymentToken);
        }

        protected void handleResult(String result) {
            // Clears the activity's reference first, so every outcome below leaves no task
            // recorded as running.
            verifyTask = null;
            // A null reply ends here with the HUD dismissed and nothing written.
            if (result == null) {
                if (loadingHud != null) loadingHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            Log.d("PASSX", result);
            // The reply counts only if it mentions the current txRef. It is then judged by whether
            // it also contains "success": a reply with the txRef and "success" writes a
            // subscription, and one with the txRef but no "success" is reported as failed.
            if (result.toLowerCase().contains(txRef)) {
                if (result.toLowerCase().contains("success")) {
                    Toasty.success(getApplicationContext(), "SUCCESS", Toast.LENGTH_SHORT).show();
                    if (firebaseAuth.getCurrentUser() != null) {
                        final String uid = firebaseAuth.getCurrentUser().getUid();


                        if (loadingHud != null) loadingHud.dismiss();
                        // The verification HUD is swapped for one that stays up through the
                        // Firestore write and the delay before the restart.
                        subscribeHud = KProgressHUD.create(tap2paypdtnActivityVIPKeCard1.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Subscribing to VIP, App will need to restart ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // Server timestamps are used for paid_timestamp and last_login, so the
                        // stored times come from Firestore rather than the device clock.
                        Map<String, Object> subscription = new HashMap<>();
                        subscription.put("user_id", uid);
                        subscription.put("paid_timestamp", FieldValue.serverTimestamp());
                        subscription.put("transaction_type", "USD");
                        subscription.put("transaction_id", txRef);
                        subscription.put("txRef", "");
                        subscription.put("amount", amountTil.getText().toString());
                        subscription.put("charged_fee", "");
                        subscription.put("phone_number", phoneTil.getText().toString());
                        subscription.put("status", "active");
                        subscription.put("diff_timestamp", "");
                        subscription.put("last_login", FieldValue.serverTimestamp());

                        // Each plan flag writes its own expiry_timestamp and days_left pair.
                        // Because the radio listener keeps only one flag true, exactly one pair is
                        // written once the constants have loaded.
                        if (isMonthSelected == true){
                            subscription.put("expiry_timestamp", 1);
                            subscription.put("days_left", 30);
                        }
                        if (isWeekSelected == true){
                            subscription.put("expiry_timestamp", 2);
                            subscription.put("days_left", 7);
                        }
                        if (isFortnightSelected == true){
                            subscription.put("expiry_timestamp", 3);
                            subscription.put("days_left", 14);
                        }
                        if (isDaySelected == true){
                            subscription.put("expiry_timestamp", 4);
                            subscription.put("days_left", 1);
                        }
                        // set without merge options replaces the whole document for this user, so
                        // a new payment overwrites any earlier subscription record.
                        firebaseFirestore.collection("VIPPaidSubscribers").document(uid)
                                .set(subscription).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@androidx.annotation.NonNull Task<Void> task) {
                                // After a successful write a main-thread Handler waits 6 × 1000 =
                                // 6000 ms, so the success toast can be read before the process
                                // restarts.
                                if (task.isSuccessful()) {
                                    Toasty.success(tap2paypdtnActivityVIPKeCard1.this, "VIP Subscription successfully, App is Updating Now ... ",
                                            Toast.LENGTH_LONG, true).show();
                                    // Restart the app after a short delay
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (subscribeHud != null) subscribeHud.dismiss();
                                            Intent mainIntent = new Intent(tap2paypdtnActivityVIPKeCard1.this, MainActivity.class);
                                            // ProcessPhoenix kills and restarts the app process
                                            // and opens MainActivity, so the rest of the app
                                            // starts again after the new subscription is stored.
                                            ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPKeCard1.this, mainIntent);

                                        }
                                    }, 6 * 1000);
                                } else {
                                    // Hiding the progress dialog after the task failed.
                                    if (subscribeHud != null) subscribeHud.dismiss();
                                    // On a failed write the payment has already been verified, but
                                    // no record exists; only the error message is shown.
                                    String error = task.getException().getMessage();
                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                }

                            }
                        });

                    }

                } else {
                    // Payment failed
                    if (loadingHud != null && loadingHud.isShowing()) {
                        loadingHud.dismiss();
                    }

                    // A reply that names this txRef without "success" is treated as a failed or
                    // cancelled payment, and nothing is written.
                    Toasty.normal(getApplicationContext(), "FAILED; Insufficient Mpesa balance or request canceled", Toast.LENGTH_LONG).show();
                }

            } else {
                // Both branches only dismiss the HUD; the raw reply text is then shown as the
                // message.
                if (result.toLowerCase().contains("incorrect")) {


                    if (loadingHud != null && loadingHud.isShowing()) {
                        loadingHud.dismiss();
                    }

                } else {
                    if (loadingHud != null && loadingHud.isShowing()) {
                        loadingHud.dismiss();
                    }

                }

                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Delegates to requestVerification so the network call stays on the AsyncTask worker
            // thread.
            return requestVerification(params);
        }

        @Override
        protected void onCancelled() {
            // On cancellation onPostExecute does not run, so the task reference and the HUD are
            // cleared here instead.
            verifyTask = null;
            if (loadingHud != null && loadingHud.isShowing()) {
                loadingHud.dismiss();
            }
        }

        @Override
        protected void onPostExecute(final String results) {
            // Runs on the main thread, where handleResult may touch views, toasts and Firestore
            // listeners.
            handleResult(results);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any HUD still showing and drops both references, so no progress window
        // outlives the activity.
        if( ((loadingHud != null) && loadingHud.isShowing()) ) {
            loadingHud.dismiss();

        }
        loadingHud = null;

        if( ((subscribeHud != null) && subscribeHud.isShowing()) ) {
            subscribeHud.dismiss();

        }
        subscribeHud = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId())
        {
                // Respond to the action bar's Up/Home button
                case android.R.id.home:
                    // The Up button just closes this screen instead of navigating to a parent
                    // activity.
                    finish();
                    return true;

            }
        return super.onOptionsItemSelected(item);
    }

}
