/*
 * Takes a mobile-money payment to extend a VIP subscription and, once the payment is confirmed,
 * moves the stored expiry forward in Firestore. onCreate loads the price constants from the
 * payments/constants document, sets the form to the 7-day plan, and wires up the network spinner,
 * the plan radio group and the save button. The radio listener keeps the amount field and five
 * boolean plan flags in step. The save button checks the form, builds a JSON request tagged with a
 * fresh UUID and runs PaymentTask off the main thread. On a matching success reply, PaymentTask
 * chains three Firestore calls: stamp the paid time, read it back, then write the new expiry from
 * days_left plus the chosen plan.
 */
package com.dallatra.bemydatecameroon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.geniusforapp.fancydialog.FancyAlertDialog;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that prices, requests and records a VIP extension in Zambian kwacha; its state lives in
 * instance fields that the anonymous listeners and the inner PaymentTask read and write.
 */
public class tap2paypdtnActivityVIPExtendZmNew3 extends AppCompatActivity {
    /**
     * Amount and mobile-money number inputs; the amount is filled from the fetched fee whenever a
     * plan is chosen and is read as-is on save.
     */
    private EditText amountTil, phoneTil;
    private RadioGroup radioGroup;
    /**
     * The five plan buttons, whose ids drive the switch in the radio group listener.
     */
    private RadioButton radioButton, radioDay, radioWeek, radioFortnight, radioMonth, radioNintydays;
    Spinner networkSpinner;
    private static final String TAG = "tap2paypdtnActivityVIPExtendZmNew3";
    private TextView payment_instructions, phone_verification;

    private SessionManager session;

    Button saveButton;

    /**
     * Fees and savings texts come from Firestore through String.valueOf, so a missing field
     * becomes the text "null". providerId uses that same text as its "nothing chosen" marker, and
     * refId ties one request to its reply.
     */
    String amount, phoneNumber, memo, providerId, paymentId, paymentToken, dayFee, weekFee, monthFee,
            fortnightFee, nintyDaysFee, saveWeekText, saveFortnightText, saveMonthText,
            saveNintyDaysText, refId;

    ApiClient paymentClient;


    private String mToken, mtn_username;
    ScrollView scrollView;

    /**
     * Exactly one of these five flags is true after prices load or after a plan is tapped; the
     * Firestore callback reads them later to pick the extension length.
     */
    Boolean isDaySelected = false;
    Boolean isWeekSelected = false;
    Boolean isFortnightSelected = false;
    Boolean isMonthSelected = false;
    Boolean isNintyDaysSelected = false;


    /**
     * Static, so any Activity can call it; it needs an attached window, because it asks for the
     * decor view's token.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //The decor view carries the window token even when no view has focus.
        View view = activity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    Map<String, String> params = new HashMap<>();

    Boolean internetAvailable = false;

    ProgressBar progressBar;
    /**
     * Holds the running request; onPostExecute and onCancelled both reset it to null.
     */
    PaymentTask paymentTask;
    /**
     * The current HUD. onCreate first shows a price-loading one, the save click replaces it with a
     * payment-wait one, and PaymentTask and onDestroy dismiss whichever is current.
     */
    KProgressHUD progressHud;

    private StorageReference storageReference;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    Calendar calendar = Calendar.getInstance();
    NetworkChecker connectivityChecker;

    Map<String, String> fieldsA = new HashMap<String, String>();
    Map<String, String> fieldsB = new HashMap<>();

    /**
     * Remaining days plus the plan length, in milliseconds; the expiry read-back callback writes
     * it just before adding it to the paid timestamp.
     */
    long extensionMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_extend);
        // Keeps the soft keyboard closed when the screen opens, so it does not cover the
        // instructions dialog shown below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The home/up arrow set here is handled in onOptionsItemSelected at the end of the class.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);

        connectivityChecker = new NetworkChecker(this);
        paymentClient = new ApiClient(this);
        // Only a first reading; the save handler checks connectivity again before each request.
        internetAvailable = connectivityChecker.isConnected();

        // Blocks the screen until the price document read below completes; every branch of that
        // read dismisses it, and so does the no-user branch.
        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendZmNew3.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        InternetChecker networkChecker = new InternetChecker(tap2paypdtnActivityVIPExtendZmNew3.this);
        networkChecker.showNoInternetDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Session Manager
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

        // The spinner entries come from a string array, and their order must match the
        // position-to-provider mapping in the listener below.
        ArrayAdapter<CharSequence> networkAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.zm_mobile_money_networks3, R.layout.spinner_item);
        networkAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkAdapter);

        // The string "null" means no network is chosen; the save handler rejects the form while
        // providerId holds this value.
        providerId = "null";
        networkSpinner.setSelection(0);

        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt entry. For example, choosing position 2 sets "mtn_zm",
                // which is sent as provider_id in the request.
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
            public void onNothingSelected(AdapterView<?> parent) {
                providerId = "null";

            }
        });

        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);
        radioNintydays = findViewById(R.id.radionintydays);

        //set custom view to actionbar
        actionBar.setDisplayShowCustomEnabled(true);


        // Built once and reused: it opens on start and again from the instructions link, and its
        // positive button moves focus to the phone field.
        final FancyAlertDialog.Builder alert = new FancyAlertDialog.Builder(tap2paypdtnActivityVIPExtendZmNew3.this)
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

        // The instructions appear as soon as the screen opens, while the prices may still be
        // loading behind the HUD.
        alert.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alert.show();
            }
        });


        Calendar calendar = Calendar.getInstance(); // this would default to now

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String simpleDateString = simpleDateFormat.format(calendar.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Prices are fetched only for a signed-in user; without one, the HUD is dismissed and no
        // fees are loaded.
        if (firebaseAuth.getCurrentUser() != null) {
            String userId = firebaseAuth.getCurrentUser().getUid();

            // The constants document holds the payment token sent with each request and the five
            // plan fees with their savings texts. The read is asynchronous, so the fee fields stay
            // null until it completes.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot documentSnapshot = task.getResult();
                        if (documentSnapshot.exists()) {

                            // getData().get returns null for an absent key, and String.valueOf
                            // turns that into "null", so a missing fee shows up as that text in
                            // the amount field.
                            paymentId = String.valueOf(documentSnapshot.getData().get("payment_id"));
                            paymentToken = String.valueOf(documentSnapshot.getData().get("payment_token"));
                            dayFee = String.valueOf(documentSnapshot.getData().get("zm_day_vip_fee"));
                            weekFee = String.valueOf(documentSnapshot.getData().get("zm_new_week_vip_fee"));
                            fortnightFee = String.valueOf(documentSnapshot.getData().get("zm_fortnight_vip_fee"));
                            monthFee = String.valueOf(documentSnapshot.getData().get("zm_new_month_vip_fee"));
                            nintyDaysFee = String.valueOf(documentSnapshot.getData().get("zm_nintydays_vip_fee"));

                            saveWeekText = String.valueOf(documentSnapshot.getData().get("zm_save_week"));
                            saveFortnightText = String.valueOf(documentSnapshot.getData().get("zm_save_fortnight"));
                            saveMonthText = String.valueOf(documentSnapshot.getData().get("zm_save_month"));
                            saveNintyDaysText = String.valueOf(documentSnapshot.getData().get("zm_save_nintydays"));

                            // The 7-day plan is the default; its text, amount and flag are set
                            // here, matching the radioWeek branch of the listener.
                            phone_verification.setText("Service Charge + \n 7 days Subscription of ZMW Kwacha " + weekFee + "\n " + saveWeekText);
                            amountTil.setText(weekFee);

                            isDaySelected = false;
                            isWeekSelected = true;
                            isMonthSelected = false;
                            isFortnightSelected = false;
                            isNintyDaysSelected = false;

                            // The save button is made visible here, once the fees are known.
                            saveButton.setVisibility(View.VISIBLE);

                        } else {
                            es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                        }
                    } else {
                        es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    // Runs on success and on both failure paths, so the loading HUD is always
                    // cleared once the read finishes.
                    if (progressHud != null) progressHud.dismiss();
                }
            });
        } else {
            progressHud.dismiss();
        }


        // Each branch sets the description text, copies the fee into the amount field and sets
        // exactly one plan flag; the payment callback later relies on that single flag.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checked) {
                switch (checked) {
                    case R.id.radioDay:
                        // The day plan shows no savings text, unlike the longer plans.
                        phone_verification.setText("Service Charge + \n 1 day Subscription of ZMW Kwacha " + dayFee);
                        amountTil.setText(dayFee);

                        isDaySelected = true;
                        isWeekSelected = false;
                        isMonthSelected = false;
                        isFortnightSelected = false;
                        isNintyDaysSelected = false;

                        break;
                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + \n 7 days Subscription of ZMW Kwacha " + weekFee + "\n " + saveWeekText);
                        amountTil.setText(weekFee);

                        isDaySelected = false;
                        isWeekSelected = true;
                        isMonthSelected = false;
                        isFortnightSelected = false;
                        isNintyDaysSelected = false;

                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n 14 days Subscription of ZMW Kwacha " + fortnightFee + "\n " + saveFortnightText);
                        amountTil.setText(fortnightFee);

                        isDaySelected = false;
                        isWeekSelected = false;
                        isMonthSelected = false;
                        isFortnightSelected = true;
                        isNintyDaysSelected = false;

                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n 30 days Subscription of ZMW Kwacha " + monthFee + "\n " + saveMonthText);
                        amountTil.setText(monthFee);

                        isDaySelected = false;
                        isWeekSelected = false;
                        isMonthSelected = true;
                        isFortnightSelected = false;
                        isNintyDaysSelected = false;

                        break;

                    case R.id.radionintydays:
                        phone_verification.setText("Service Charge + \n 90 days Subscription of ZMW Kwacha " + nintyDaysFee + "\n " + saveNintyDaysText);
                        amountTil.setText(nintyDaysFee);

                        isDaySelected = false;
                        isWeekSelected = false;
                        isMonthSelected = false;
                        isFortnightSelected = false;
                        isNintyDaysSelected = true;

                        break;
                }
            }
        });


        // Reads the form at click time and runs every check before deciding, so every bad field is
        // marked. A request is sent only if nothing failed and the device is online.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Store values at the time of the payment attempt.
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                memo = "";

                // All failures are collected before deciding. focusView ends on the last invalid
                // field checked, so the phone field takes focus over the amount field.
                boolean cancel = false;
                View focusView = null;

                //hide keyboard first when user clicks verify
                hideKeyboard(tap2paypdtnActivityVIPExtendZmNew3.this);

                // Check for a valid amount.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                // Relies on the spinner's "null" marker; the toast is the only feedback, since the
                // spinner cannot show a field error.
                if (providerId.equalsIgnoreCase("null")) {
                    es.dmoral.toasty.Toasty.normal(getApplicationContext(), "Select a payment mobile network", Toast.LENGTH_LONG).show();
                    cancel = true;
                }

                // Check for a valid phone number.
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }

                // Runs even when the number is empty, so an empty field ends up with the pattern
                // message, which replaces the required-field message set just above.
                if (!phonePattern.matcher(phoneTil.getText().toString()).matches()) {
                    phoneTil.setError("Enter a valid Mobile money number");
                    focusView = phoneTil;
                    cancel = true;
                }


                // When any check fails, only the focus moves; no request is built.
                if (cancel) {
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                } else {
                    // Checked again here because connectivity may have changed since onCreate.
                    internetAvailable = connectivityChecker.isConnected();
                    if (internetAvailable) {

                        JSONObject jsonCashIn = new JSONObject();

                        try {
                            // A fresh random UUID for each attempt; the reply handler accepts only
                            // a reply whose text contains it. UUID.toString is lowercase, so it
                            // still matches after the reply is lowercased.
                            UUID uuid = UUID.randomUUID();
                            refId = String.valueOf(uuid);

                            jsonCashIn.put("ref_id", refId);

                            jsonCashIn.put("provider_id", providerId);

                            // Local numbers are sent with the 260 country code
                            if (phoneNumber.startsWith("0")) {
                                phoneNumber = phoneNumber.replaceFirst("(0)", "260");
                                jsonCashIn.put("partyId", phoneNumber);

                            }

                            jsonCashIn.put("currency", "ZMW");
                            jsonCashIn.put("amount", amount);
                            jsonCashIn.put("payerMessage", "Examplepay");

                        } catch (JSONException e) {
                            // The request is still sent with whatever keys were added before the
                            // exception.
                            e.printStackTrace();
                        }


                        // Replaces the price-loading HUD reference; this HUD stays up through the
                        // network call, and PaymentTask dismisses it in each outcome it handles.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendZmNew3.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) " )
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // An AsyncTask runs only once, so each click builds its own task around
                        // this request.
                        paymentTask = new PaymentTask(jsonCashIn);
                        paymentTask.execute((Void) null);
                    } else {
                        paymentClient.showAlert("Internet Connection", "Internet is Required!");
                    }
                }
            }
        });


    }


    /**
     * Sends the payment request and extends the VIP subscription when it succeeds.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {

        JSONObject request;

        /**
         * Keeps the request object so doInBackground can send it off the main thread.
         */
        PaymentTask(JSONObject params) {
            this.request = params;
        }

        @Override
        protected String doInBackground(Void... params) {

            return paymentClient.sendRequest(
                    request,
                    "dusupay_zmpdtn",
                    paymentToken);
        }

        @Override
        protected void onPostExecute(final String success) {
            paymentTask = null;
            // A null reply means no answer was received; the HUD is cleared and nothing is
            // written.
            if (success == null) {
                if (progressHud != null) progressHud.dismiss();
                es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            // The reply must echo this attempt's UUID; any other reply falls through to the
            // "incorrect" check below.
            if (success.toLowerCase().contains(refId)) {

                try {
                    // getString throws JSONException when any of the four keys is missing, and
                    // control then goes to the catch below, which only prints the stack trace.
                    JSONObject jObject = new JSONObject(success);
                    String statusCode = jObject.getString("status_code");
                    String message = jObject.getString("message");
                    String ref_id = jObject.getString("ref_id");
                    String result = jObject.getString("response");

                    // Success needs both status_code "100" and response "success", compared
                    // without regard to case.
                    if(statusCode.equalsIgnoreCase("100") && result.equalsIgnoreCase("success")) {
                        if (success.toLowerCase().contains("success")) {

                            // Shows the server message twice in a row, so it stays on screen for
                            // two long-toast periods.
                            for (int i = 0; i < 2; i++) {
                                es.dmoral.toasty.Toasty.success(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                            }

                            // The Firestore steps run only for a signed-in user, whose uid is the
                            // key of the subscriber document.
                            if (firebaseAuth.getCurrentUser() != null) {

                                String userId = firebaseAuth.getCurrentUser().getUid();
                                // The payment HUD is swapped for a processing HUD, which the
                                // Firestore callbacks dismiss.
                                if (progressHud != null) progressHud.dismiss();

                                KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendZmNew3.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel("Processing ... " )
                                        .setCancellable(false)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f)
                                        .show();

                                // The first write stamps paid_timestamp with the server clock,
                                // giving a base for the expiry that does not depend on the device
                                // clock.
                                Map<String,Object> updateValues = new HashMap<>();
                                updateValues.put("user_id", userId);
                                updateValues.put("paid_timestamp", FieldValue.serverTimestamp());

                                // Unlike set, update fails when the document does not exist, so
                                // this path needs the user's VIPPaidSubscribers document to be
                                // there already.
                                firebaseFirestore.collection("VIPPaidSubscribers").document(userId)
                                        .update(updateValues)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {

                                                    // Read back because a server-timestamp value is
                                                    // resolved by the server, not known on the client;
                                                    // the same document also supplies days_left.
                                                    firebaseFirestore.collection("VIPPaidSubscribers").document(userId).get()
                                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<DocumentSnapshot> currentExpiry) {
                                                                    if (currentExpiry.isSuccessful()) {
                                                                        DocumentSnapshot currentDocument = currentExpiry.getResult();
                                                                        if (currentDocument.exists()) {

                                                                            // Reads back the server time written by the update
                                                                            // just before.
                                                                            Timestamp paidTimestamp = currentDocument.getTimestamp("paid_timestamp");
                                                                            long paidTimestampLong = paidTimestamp.toDate().getTime();

                                                                            // days_left is cast to Long, so it must be stored as
                                                                            // an integer number. For example, 5 days gives 5 ×
                                                                            // 86,400,000 = 432,000,000 ms.
                                                                            long currentMillis = (Long) currentDocument.getData().get("days_left") * 24 * 60 * 60 * 1000;

                                                                            // Exactly one flag is true, so exactly one branch
                                                                            // sets extensionMillis. For example, 5 days left
                                                                            // plus the week plan gives 432,000,000 + 604,800,000
                                                                            // = 1,036,800,000 ms.
                                                                            if(isNintyDaysSelected) {
                                                                                extensionMillis = currentMillis + 90L * 24 * 60 * 60 * 1000;

                                                                            }

                                                                            if(isMonthSelected) {
                                                                                extensionMillis = currentMillis + 30L * 24 * 60 * 60 * 1000;

                                                                            }

                                                                            // The 7- and 14-day products are 604,800,000 and
                                                                            // 1,209,600,000 ms, which still fit in an int; the
                                                                            // 30- and 90-day branches use long literals because
                                                                            // their products go past the int range.
                                                                            if(isWeekSelected) {
                                                                                extensionMillis = currentMillis + 7 * 24 * 60 * 60 * 1000;

                                                                            }

                                                                            if(isFortnightSelected) {
                                                                                extensionMillis = currentMillis + 14 * 24 * 60 * 60 * 1000;

                                                                            }

                                                                            if(isDaySelected) {
                                                                                extensionMillis = currentMillis + 1 * 24 * 60 * 60 * 1000;

                                                                            }


                                                                            Map<String,Object> updateValuesFurther = new HashMap<>();
                                                                            // The expiry is stored as epoch milliseconds: paid
                                                                            // time plus remaining days plus the new plan, so any
                                                                            // unused days carry over.
                                                                            updateValuesFurther.put("expiry_timestamp", paidTimestampLong + extensionMillis);

                                                                            firebaseFirestore.collection("VIPPaidSubscribers").document(userId)
                                                                                    .update(updateValuesFurther)
                                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                        @Override
                                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                                            if (task.isSuccessful()) {

                                                                                                es.dmoral.toasty.Toasty.success(tap2paypdtnActivityVIPExtendZmNew3.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();

                                                                                                // CLEAR_TOP goes back to an existing MainActivity in
                                                                                                // the back stack and drops the screens above it;
                                                                                                // finish then removes this screen too.
                                                                                                Intent intent=new Intent(tap2paypdtnActivityVIPExtendZmNew3.this, MainActivity.class);
                                                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                                                                startActivity(intent);

                                                                                                tap2paypdtnActivityVIPExtendZmNew3.this.finish();


                                                                                                // The processing HUD is dismissed on both outcomes
                                                                                                // of the final write.
                                                                                                processingHud.dismiss();
                                                                                            } else {
                                                                                                processingHud.dismiss();
                                                                                                String error = task.getException().getMessage();
                                                                                                es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                                            }
                                                                                        }
                                                                                    });
                                                                        }
                                                                    } else {
                                                                        // A failed read-back leaves the new paid_timestamp
                                                                        // written but the expiry unchanged.
                                                                        String error = currentExpiry.getException().getMessage();
                                                                        es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                        processingHud.dismiss();
                                                                    }
                                                                }
                                                            });

                                                } else {
                                                    // A failed first write means neither the timestamp
                                                    // nor the expiry changes; only the error message is
                                                    // shown.
                                                    processingHud.dismiss();
                                                    String error = task.getException().getMessage();
                                                    es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                }
                                            }
                                        });
                            }
                        } else {
                            // Error code S909 marks this branch, which also clears the payment
                            // HUD.
                            es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: Code S909", Toast.LENGTH_LONG, true).show();
                            if (progressHud != null) progressHud.dismiss();
                        }
                    }
                    else{
                        // A reply that is not a success is reported only when its ref_id matches
                        // this attempt; the server message is toasted three times so it stays
                        // visible longer.
                        if(ref_id.equalsIgnoreCase("" + refId)){

                            for (int i = 0; i < 3; i++) {
                                es.dmoral.toasty.Toasty.warning(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                            }
                            if (progressHud != null) progressHud.dismiss();

                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else {
                // Replies that do not echo refId are split by whether they contain "incorrect":
                // code A909 for those, X909 for the rest.
                if (success.toLowerCase().contains("incorrect")) {

                    if (progressHud != null) progressHud.dismiss();
                    es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: Code A909", Toast.LENGTH_LONG, true).show();

                }

                else {

                    if (progressHud != null) progressHud.dismiss();
                    es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: Code X909", Toast.LENGTH_LONG, true).show();

                }

            }
        }

        @Override
        protected void onCancelled() {
            paymentTask = null;
            if (progressHud != null) progressHud.dismiss();
        }
    }

    /**
     * Matches a leading 0, then one character from the bracket class, then exactly eight digits,
     * ten characters in all, for example "0971234567".
     */
    Pattern phonePattern = Pattern.compile("^0[1||2||3||4||5||6||7||8||9]\\d{8}$");

    @Override
    protected void onDestroy() {
        if (progressHud != null) {
            if (progressHud.isShowing()) {
                progressHud.dismiss();
            }
        }
        progressHud = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {

            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
