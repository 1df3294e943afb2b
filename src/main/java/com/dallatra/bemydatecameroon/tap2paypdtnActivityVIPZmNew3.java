/*
 * Collects a mobile-money VIP subscription payment in ZMW and records it in Firestore. On creation
 * it builds the screen, then reads fee amounts and the payment token from the Firestore
 * "payments/constants" document; the Save button only appears after that read succeeds. The
 * spinner sets providerId, and the radio group sets the amount field and exactly one of the four
 * plan flags. Save validates the input, builds a JSON request and runs PaymentTask, which sends it
 * off the main thread. On a success reply, PaymentTask writes the subscriber document and restarts
 * the app into MainActivity.
 */
package com.dallatra.bemydatecameroon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

import es.dmoral.toasty.Toasty;

import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatecameroon.connections.NetworkChecker;
import com.dallatra.bemydatecameroon.connections.ApiClient;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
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

/**
 * Every field here is touched only from the main thread, apart from the request sent in
 * PaymentTask.doInBackground. PaymentTask reads refId, the plan flags and the input fields after
 * the reply arrives, so changing them while a request is pending changes what gets recorded.
 */
public class tap2paypdtnActivityVIPZmNew3 extends AppCompatActivity {
    ScrollView scrollView;
    Spinner networkSpinner;
    RadioGroup radioGroup;
    RadioButton radioDay;
    RadioButton radioWeek;
    RadioButton radioFortnight;
    RadioButton radioMonth;

    /**
     * Plan flags. The price load and the radio listener always set one to true and the other three
     * to false, and PaymentTask picks expiry_timestamp and days_left from whichever is true.
     */
    Boolean daySelected = false;
    Boolean weekSelected = false;
    Boolean fortnightSelected = false;
    Boolean monthSelected = false;


    /**
     * The only pattern the Save handler applies: a 10-character number starting with 0. For
     * example, "0971234567" matches as 0, then 9, then eight digits. Because of this check, every
     * number that passes validation starts with 0.
     */
    Pattern phonePattern = Pattern.compile("^0[1||2||3||4||5||6||7||8||9]\\d{8}$");
    Pattern phonePattern076To078 = Pattern.compile("^07[6-8]\\d{7}$");
    Pattern phonePattern011 = Pattern.compile("^011\\d{7}$");
    Pattern phonePattern070To072And079 = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    Pattern phonePattern074 = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    Pattern phonePattern075 = Pattern.compile("^075[7||8||9]\\d{6}$");
    Pattern phonePattern076 = Pattern.compile("^076[8||9]\\d{6}$");
    private static final String TAG = "tap2paypdtnActivityVIPZmNew3";
    Button saveButton;
    private TextView phone_verification;
    private EditText phoneTil;
    private EditText amountTil;
    private TextView payment_instructions;
    KProgressHUD progressHud;

    NetworkChecker connectionChecker;
    ApiClient paymentApi;

    Map<String, String> valuesMap = new HashMap<>();
    Map<String, String> storedValuesMap = new HashMap<>();
    Map<String, String> cachedValuesMap = new HashMap<>();
    /**
     * Holds the literal text "null" rather than a null reference, so equalsIgnoreCase in the Save
     * handler never throws. It is set to a provider code only for spinner positions 1 to 3.
     */
    String providerId;
    String paymentId;
    /**
     * Read from the constants document and passed to ApiClient.sendRequest with every request. It
     * stays null until that read succeeds.
     */
    String paymentToken;
    String dayFee;
    String monthFee;
    String weekFee;
    String fortnightFee;
    String monthSave;
    String weekSave;
    String fortnightSave;
    /**
     * A fresh random UUID for each Save, sent as ref_id. PaymentTask looks for it in the reply to
     * tie the reply to this request, and stores it as transaction_id.
     */
    String refId;
    String amount;
    String phoneNumber;
    String statusText;


    Boolean hasInternet = false;
    ProgressBar progressBar;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private SessionManager session;
    private String mToken;
    private String mtn_username;

    private StorageReference storageReference;
    /**
     * Set to null again in both onPostExecute and onCancelled. The Save button is hidden during a
     * request only by the non-cancellable progress HUD.
     */
    PaymentTask paymentTask;


    Calendar calendar = Calendar.getInstance();


    private RadioButton radioButton;


    /**
     * Clears the soft keyboard from whichever view holds focus. It is called at the start of every
     * Save click, before validation errors move the focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must define every view id looked up below. Each findViewById result is used
        // without a null check.
        setContentView(R.layout.activity_requesttopay_vip);
        // Keeps the keyboard closed when the screen opens. The instructions dialog moves focus to
        // the phone field after it is dismissed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);


        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

        connectionChecker = new NetworkChecker(this);
        paymentApi = new ApiClient(this);

        // Only a snapshot taken at creation time. The Save handler checks connectivity again just
        // before it sends.
        hasInternet = connectionChecker.isConnected();

        // A non-cancellable spinner that blocks input until the price lookup finishes. Every path
        // of that lookup dismisses it, and so does the branch for a signed-out user.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();
        // Shows a separate no-internet dialog from InternetChecker. This is independent of the
        // NetworkChecker snapshot above.
        InternetChecker checker = new InternetChecker(this);
        checker.showNoInternetDialog();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(getApplicationContext());
        saveButton = findViewById(R.id.btnSave);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);

        payment_instructions = findViewById(R.id.payment_instructions);

        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);

        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);

        // The order of entries in this array must match the position checks in the listener below.
        // Position 0 is the unselected prompt, and positions 1, 2 and 3 map to the three provider
        // codes.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.zm_mobile_money_networks3, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        // Also set here because the spinner listener may not fire before the first Save click.
        providerId = "null";

        networkSpinner.setSelection(0);
        // Positions outside 0 to 3 leave providerId unchanged.
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                if (position == 0) {
                    providerId = "null";
                }
                if (position == 1) {
                    providerId = "airtel_zm";
                }
                if (position == 2) {
                    providerId = "mtn_zm";
                }
                if (position == 3) {
                    providerId = "zamtel_zm";
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Resets to the sentinel, so Save reports that no network is selected.
                providerId = "null";
            }
        });

        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);


        actionBar.setDisplayShowCustomEnabled(true);


        // The positive button moves focus to the phone field, so the user can start typing after
        // reading the instructions.
        final FancyAlertDialog.Builder fancyDialog = new FancyAlertDialog.Builder(tap2paypdtnActivityVIPZmNew3.this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mainpaymentinstructions)
                .setPositiveButtonText("OKAY, NOTED.")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void OnClick(View v, Dialog dialog) {

                        phoneTil.requestFocus();

                        dialog.dismiss();
                    }
                })
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build();

        // Shown once automatically each time the activity is created, and again on each tap of the
        // underlined instructions text.
        fancyDialog.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fancyDialog.show();
            }
        });

        Calendar today = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateString = dateFormat.format(today.getTime());


        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();


        // The fee document is read only for a signed-in user. Otherwise the HUD is dismissed and
        // the Save button keeps its layout visibility, with no fees or token loaded.
        if (firebaseAuth.getCurrentUser() != null) {
            String userId = firebaseAuth.getCurrentUser().getUid();

            // One shared document holds the payment credentials and every plan's fee and savings
            // text for this screen.
            DocumentReference apiDocumentReference = FirebaseFirestore.getInstance().collection("payments").document("constants");

            apiDocumentReference.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot documentSnapshot = task.getResult();
                        if (documentSnapshot.exists()) {
                            // String.valueOf turns a missing field into the text "null", so a
                            // missing fee shows up as "null" in the label and the amount field
                            // rather than throwing.
                            paymentId = String.valueOf(documentSnapshot.getData().get("payment_id"));
                            paymentToken = String.valueOf(documentSnapshot.getData().get("payment_token"));
                            dayFee = String.valueOf(documentSnapshot.getData().get("zm_day_vip_fee"));
                            weekFee = String.valueOf(documentSnapshot.getData().get("zm_new_week_vip_fee"));
                            fortnightFee = String.valueOf(documentSnapshot.getData().get("zm_fortnight_vip_fee"));
                            monthFee = String.valueOf(documentSnapshot.getData().get("zm_new_month_vip_fee"));
                            weekSave = String.valueOf(documentSnapshot.getData().get("zm_save_week"));
                            fortnightSave = String.valueOf(documentSnapshot.getData().get("zm_save_fortnight"));
                            monthSave = String.valueOf(documentSnapshot.getData().get("zm_save_month"));

                            // Day is the default plan, shown to match the flags set below. This
                            // does not check the radio button itself, so the radio listener fires
                            // only when the user picks a different button.
                            phone_verification.setText("Service Charge + \n 1 day Subscription of ZMW Kwacha " + dayFee);

                            amountTil.setText(dayFee);
                            daySelected = true;
                            weekSelected = false;
                            monthSelected = false;
                            fortnightSelected = false;
                            // Showing Save only after a successful read means the fees and
                            // paymentToken are loaded before any request can be sent.
                            saveButton.setVisibility(View.VISIBLE);

                        } else {
                            Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                        }
                    } else {
                        // A failed read shows the exception message, and Save stays in its layout
                        // state.
                        Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    // Runs on success, on a missing document and on failure, so the loading HUD
                    // never stays on screen after the lookup.
                    if (progressHud != null) progressHud.dismiss();
                }
            });
        } else {
            progressHud.dismiss();
        }

        // Each plan writes its fee into the amount field, and that field is what gets sent and
        // stored. Typing in the field after choosing a plan changes the amount but not the plan
        // flags.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + \n 1 day Subscription of ZMW Kwacha " + dayFee);
                        amountTil.setText(dayFee);
                        daySelected = true;
                        weekSelected = false;
                        monthSelected = false;
                        fortnightSelected = false;
                        break;
                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + \n 7 days Subscription of ZMW Kwacha " + weekFee + "\n " + weekSave);
                        amountTil.setText(weekFee);
                        daySelected = false;
                        weekSelected = true;
                        monthSelected = false;
                        fortnightSelected = false;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n 14 days Subscription of ZMW Kwacha " + fortnightFee + "\n " + fortnightSave);
                        amountTil.setText(fortnightFee);
                        daySelected = false;
                        weekSelected = false;
                        fortnightSelected = true;
                        monthSelected = false;
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n 30 days Subscription of ZMW Kwacha " + monthFee + "\n " + monthSave);
                        amountTil.setText(monthFee);
                        daySelected = false;
                        weekSelected = false;
                        monthSelected = true;
                        fortnightSelected = false;
                        break;
                }
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {


                // Values captured here are reused by PaymentTask through the fields refId, amount
                // and phoneNumber.
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();

                statusText = "";
                hideKeyboard(tap2paypdtnActivityVIPZmNew3.this);

                boolean error = false;
                View focusView = null;

                // Every check runs, so several errors can show at once. When the amount and the
                // phone number both fail, the focus ends on the phone field because it is checked
                // later.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    error = true;
                }

                // Compares against the "null" sentinel, not a null reference.
                if (providerId.equalsIgnoreCase("null")) {
                    Toasty.normal(getApplicationContext(), "Select a payment mobile network", Toast.LENGTH_LONG).show();
                    error = true;
                }
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    error = true;
                }
                // An empty number also fails this pattern, so an empty field gets this message,
                // which replaces the "required" error set just above.
                if (!phonePattern.matcher(phoneTil.getText().toString()).matches()) {
                    phoneTil.setError("Enter a valid Mobile money number");
                    focusView = phoneTil;
                    error = true;
                }


                if (error) {

                    // Only the network check may fail without a field to focus
                    if (focusView != null) {
                        focusView.requestFocus();
                    }

                } else {

                    // Connectivity is checked again at send time. When offline, only an alert is
                    // shown and nothing is sent.
                    hasInternet = connectionChecker.isConnected();
                    if (!hasInternet) {
                        paymentApi.showAlert("Internet Connection", "Internet is Required!");
                    } else {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // UUID.toString always produces lowercase hex, so the lowercased reply
                            // can still contain it in PaymentTask's check.
                            UUID xid = UUID.randomUUID();
                            refId = String.valueOf(xid);
                            jsonObject.put("ref_id", refId);
                            jsonObject.put("provider_id", providerId);

                            // Local number to international format with the 260 prefix
                            if (phoneNumber.startsWith("0")) {
                                // Replaces the first 0 with the country prefix, for example
                                // 0971234567 becomes 260971234567. The pattern check guarantees
                                // the leading 0, so partyId is always set.
                                phoneNumber = phoneNumber.replaceFirst("(0)", "260");
                                jsonObject.put("partyId", phoneNumber);

                            }

                            jsonObject.put("currency", "ZMW");
                            jsonObject.put("amount", amount);
                            jsonObject.put("payerMessage", "SamplePay");


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Replaces the loading HUD reference, so the dismiss calls in PaymentTask
                        // and onDestroy act on this payment HUD.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPZmNew3.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // Calls to execute run one at a time on AsyncTask's default serial
                        // executor.
                        paymentTask = new PaymentTask(jsonObject);
                        paymentTask.execute((Void) null);


                    }


                }
            }


        });


    }

    /**
     * Dismisses a HUD that is still showing so it does not outlive the window. Clearing the
     * reference makes the later null-checked dismiss calls do nothing.
     */
    @Override
    protected void onDestroy() {
        if (progressHud != null) {
            if (progressHud.isShowing()) {
                progressHud.dismiss();

            }
            progressHud = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes this screen rather than going to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * An inner, non-static class, so it reads and writes the activity's fields (refId, plan flags,
     * HUDs, input fields) directly from onPostExecute on the main thread.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {
        JSONObject requestBody;

        PaymentTask(JSONObject jsonObject) {

            requestBody = jsonObject;

        }

        @Override
        protected String doInBackground(Void... voids) {

            // Runs off the main thread. The endpoint name and the token loaded from Firestore are
            // passed to ApiClient along with the body, and the reply string, or null, goes to
            // onPostExecute.
            return paymentApi.sendRequest(requestBody, "dusupay_zmpdtn", paymentToken);


        }

        @Override
        protected void onCancelled() {
            // Clears the reference and the HUD without showing any message to the user.
            paymentTask = null;
            if (progressHud != null) progressHud.dismiss();

        }

        @Override
        protected void onPostExecute(String response) {
            // Cleared first, so every outcome below leaves no task recorded.
            paymentTask = null;
            // A null reply means sendRequest returned nothing usable. The HUD is dismissed and
            // nothing is written.
            if (response == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            // The reply is parsed only if it echoes this request's refId. Otherwise it is sorted
            // by the "incorrect" keyword into one of two error codes.
            if (response.toLowerCase().contains(refId)) {
                try {
                    // Any of the four fields missing throws JSONException. That is caught below
                    // with only a stack trace, leaving the payment HUD as it is.
                    JSONObject paymentObject = new JSONObject(response);
                    String statusCode = paymentObject.getString("status_code");
                    String message = paymentObject.getString("message");
                    String refidid = paymentObject.getString("ref_id");
                    String responseText = paymentObject.getString("response");

                    // Success needs both status_code "100" and response "success", compared
                    // without case. For example, code "100" with response "pending" goes to the
                    // ref_id branch below.
                    if (statusCode.equalsIgnoreCase("100") && responseText.equalsIgnoreCase("success")) {


                        // Always true once response equals "success", because the raw reply text
                        // then contains that word.
                        if (response.toLowerCase().contains("success")) {

                            // Shows the server message twice in a row, which keeps it on screen
                            // for two long-toast periods.
                            for (int i = 0; i < 2; i++) {

                                Toasty.success(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();


                            }
                            // The subscriber record is written only for a signed-in user.
                            // Otherwise the payment HUD stays up after a successful payment.
                            if (firebaseAuth.getCurrentUser() != null) {
                                String userId = firebaseAuth.getCurrentUser().getUid();

                                // Swaps the payment HUD for a local processing HUD. The Firestore
                                // callbacks dismiss that one themselves, since the field may be
                                // cleared by onDestroy.
                                if (progressHud != null) progressHud.dismiss();
                                final KProgressHUD processingHud;
                                processingHud = KProgressHUD.create(tap2paypdtnActivityVIPZmNew3.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel("Processing ... ")
                                        .setCancellable(false)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f)
                                        .show();


                                // The Firestore document ID is the user's UID, so each user has a
                                // single subscription record. Both timestamps are resolved by the
                                // server when it writes.
                                Map<String, Object> map = new HashMap<>();
                                map.put("user_id", userId);
                                map.put("paid_timestamp", FieldValue.serverTimestamp());
                                map.put("transaction_type", "ZMW");
                                map.put("transaction_id", refId);
                                map.put("txRef", "");
                                // The amount is read again from the field, not from the amount
                                // sent. Any edit made while waiting changes what is stored.
                                map.put("amount", amountTil.getText().toString());
                                map.put("charged_fee", "");
                                map.put("phone_number", phoneTil.getText().toString());
                                map.put("status", "active");
                                map.put("diff_timestamp", "");
                                map.put("last_login", FieldValue.serverTimestamp());
                                // Plan codes: 1 = month, 2 = week, 3 = fortnight, 4 = day
                                if (monthSelected) {
                                    map.put("expiry_timestamp", 1);
                                    map.put("days_left", 30);
                                }
                                if (weekSelected) {
                                    map.put("expiry_timestamp", 2);
                                    map.put("days_left", 7);
                                }
                                if (fortnightSelected) {
                                    map.put("expiry_timestamp", 3);
                                    map.put("days_left", 14);
                                }
                                if (daySelected) {
                                    map.put("expiry_timestamp", 4);
                                    map.put("days_left", 1);
                                }

                                // set() without merge options replaces the whole document, so a
                                // new payment overwrites a previous subscription record for this
                                // user.
                                firebaseFirestore.collection("VIPPaidSubscribers").document(userId).set(map)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    Toasty.success(tap2paypdtnActivityVIPZmNew3.this, "VIP Subscription successfully, App is Updating Now... ", Toast.LENGTH_LONG, true).show();
                                                    // Waits 6000 ms so the success toast can be read
                                                    // before the process restarts.
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            processingHud.dismiss();

                                                            Intent intent = new Intent(tap2paypdtnActivityVIPZmNew3.this, MainActivity.class);
                                                            // Restarts the app process into MainActivity, so the
                                                            // rest of the app reads the new subscription state
                                                            // from a fresh start.
                                                            ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPZmNew3.this, intent);

                                                        }
                                                    }, 6000);
                                                } else {
                                                    // On a write failure the payment has already
                                                    // succeeded but no record exists. Only the error
                                                    // message is shown.
                                                    processingHud.dismiss();
                                                    String error = task.getException().getMessage();
                                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();

                                                }
                                            }
                                        });
                            }


                        }
                        else {
                            // This branch is reached only if the raw reply lacks "success" even
                            // though the parsed response field matched it.
                            Toasty.error(getApplicationContext(), "Error: Code S909", Toast.LENGTH_LONG, true).show();
                            if (progressHud != null) progressHud.dismiss();
                        }
                    }

                    else if (refidid.equalsIgnoreCase("" + refId)) {

                        // The warning is shown three times, which keeps it on screen longer than
                        // one toast.
                        for (int i = 0; i < 3; i++) {
                            Toasty.warning(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                        }
                        if (progressHud != null) progressHud.dismiss();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (response.toLowerCase().contains("incorrect")) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: Code A909", Toast.LENGTH_LONG, true).show();
            }
            else {
                // Any other reply that does not echo the refId falls through to a generic error
                // code.
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: Code X909", Toast.LENGTH_LONG, true).show();
            }


        }
    }
}
