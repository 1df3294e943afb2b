/*
 * Sells a paid VIP subscription through mobile money: on creation it loads the fee and savings
 * texts from the Firestore document payments/constants and shows a loader until they arrive. The
 * radio group then switches the amount field, the label and four period flags. The save button
 * validates amount and phone, builds a JSON payload with a fresh UUID reference and runs
 * PaymentRequestTask in the background through ApiClient. When the server reply echoes that
 * reference and contains "success", a VIPPaidSubscribers document is written for the signed-in
 * user and the app process is restarted into MainActivity. The fee fields, the flags, referenceId
 * and progressHud are shared between these callbacks, so prices must load before a payment is
 * sent.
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
import com.google.firebase.auth.FirebaseAuth;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields here are written by the Firestore, radio and button callbacks and read later on the main
 * thread by PaymentRequestTask, so the order of those callbacks decides what gets sent and stored.
 */
public class tap2paypdtnActivityVIPAirtel extends AppCompatActivity {

    private static final String TAG = "tap2paypdtnActivityVIPAirtel";
    NetworkChecker networkChecker;
    ApiClient apiClient;
    String phoneNumber;
    String pin;
    KProgressHUD progressHud;
    private StorageReference storageReference;
    PaymentRequestTask paymentTask;
    /**
     * Exactly one period flag is meant to be true at a time. The radio listener and the price load
     * set them, and handleResult reads them to choose expiry_timestamp and days_left.
     */
    Boolean dayselected = false, weekSelected = false, fortnightSelected = false, monthSelected = false;
    private TextView phone_verification, payment_instructions;
    private RadioGroup radioGroup;
    private RadioButton radioButton, radioDay, radioWeek, radioFortnight, radioMonth;
    private EditText amountTil, phoneTil;
    ProgressBar progressBar;
    Button saveButton;
    ScrollView scrollView;
    Spinner networkSpinner;
    String amount;
    String paymentId;
    String referenceId;
    String paymentToken;
    String dayFee;
    String weekFee;
    String fortnightFee;
    String monthFee;
    String weekSavings;
    String fortnightSavings;
    String monthSavings;
    Map<String, String> priceMap = new HashMap<>();
    Boolean isConnected = false;
    Calendar calendar = Calendar.getInstance();
    private String mToken;
    private String mtn_username;
    /**
     * Closes the soft keyboard attached to whichever view currently has focus in the given
     * activity. It is called before validation so that error toasts are not hidden behind the
     * keyboard.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    Map<String, String> pendingMap = new HashMap<>();
    Map<String, String> statusMap = new HashMap<>();
    /**
     * Accepts ten characters in total: "07", then one character from the bracket class, then seven
     * digits. For example, 0701234567 matches, while 0721234567 and a twelve-digit 256 number do
     * not.
     */
    Pattern phonePattern = Pattern.compile("^07[0|4|5]\\d{7}$");

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private SessionManager session;

    /**
     * Builds the screen, shows a blocking loader, starts the asynchronous price load and wires the
     * instruction dialog, the period radio group and the pay button. Nothing can be paid until the
     * price callback makes saveButton visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip);
        // Keeps the keyboard closed on entry, because the instructions dialog opens straight away
        // and focus is only moved to the phone field after it is dismissed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar mActionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView titleTV = toolbar.findViewById(R.id.toolbar_title);

        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);

        isConnected = networkChecker.isConnected();
        // This loader is non-cancellable, so it must be dismissed on every path: in the Firestore
        // callback, or at once when no user is signed in.
        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPAirtel.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        InternetChecker internetChecker = new InternetChecker(this);
        internetChecker.showNoInternetDialog();
        //initialise firebase objects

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

        // The network list comes from a string-array resource. The spinner is then fixed at index
        // 2 and disabled, so the user cannot choose another network on this screen.
        ArrayAdapter<CharSequence> networkAdapter = ArrayAdapter.createFromResource(getApplicationContext(),R.array.ug_mobile_money_networks, R.layout.spinner_item);
        networkAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkAdapter);

        networkSpinner.setSelection(2);//set airtel by default
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);


        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);


        mActionBar.setDisplayShowCustomEnabled(true);

        // The builder's result is kept in a final local so the click listener below can show the
        // same dialog again. It is first shown immediately on entry.
        final FancyAlertDialog.Builder infoAlert =
                new FancyAlertDialog.Builder(this)
                        .setBackgroundColor(R.color.colorAccent)
                        .setImageRecourse(R.drawable.keychain)
                        .setTextTitle("How to pay ?")
                        .setTextSubTitle("Instructions. ")
                        .setBody(R.string.mpesapaymentinstructionsugairtel)
                        .setPositiveButtonText("OKAY, NOTED.")
                        .setPositiveColor(R.color.colorPrimaryDark)
                        .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                            @Override
                            public void OnClick(View v, Dialog dialog) {
                                // Moves focus to the phone field only when the dialog is
                                // acknowledged, so the user lands on the one field they must type
                                // into.
                                phoneTil.requestFocus();
                                dialog.dismiss();
                            }
                        }).setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                        .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                        .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                        .setCancelable(true)
                        .build();
        infoAlert.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoAlert.show();
            }
        });


        Calendar c = Calendar.getInstance();
        SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = sDate.format(c.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Prices are loaded only for a signed-in user. Otherwise the loader is closed, the fees
        // stay null and saveButton keeps whatever visibility the layout gives it.
        if(firebaseAuth.getCurrentUser() != null){
            String user_id = firebaseAuth.getCurrentUser().getUid();

            // A single document holds the API id and token used by PaymentRequestTask, plus each
            // period's fee and savings text.
            firebaseFirestore.collection("payments").document("constants")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if(task.isSuccessful()){
                                DocumentSnapshot queryDocumentSnapshot = task.getResult();
                                if(queryDocumentSnapshot.exists()){
                                    // String.valueOf turns a missing field into the text "null". A
                                    // missing fee would therefore appear as "null" in the label
                                    // and the amount field, and would then fail the integer check
                                    // on save.
                                    paymentId = String.valueOf(queryDocumentSnapshot.getData().get("payment_id"));
                                    paymentToken = String.valueOf(queryDocumentSnapshot.getData().get("payment_token"));
                                    dayFee = String.valueOf(queryDocumentSnapshot.getData().get("airtel_day_vip_fee"));
                                    weekFee = String.valueOf(queryDocumentSnapshot.getData().get("airtel_new_week_vip_fee"));
                                    fortnightFee = String.valueOf(queryDocumentSnapshot.getData().get("airtel_fortnight_vip_fee"));
                                    monthFee = String.valueOf(queryDocumentSnapshot.getData().get("airtel_new_month_vip_fee"));

                                    weekSavings = String.valueOf(queryDocumentSnapshot.getData().get("airtel_save_week"));
                                    fortnightSavings = String.valueOf(queryDocumentSnapshot.getData().get("airtel_save_fortnight"));
                                    monthSavings = String.valueOf(queryDocumentSnapshot.getData().get("airtel_save_month"));


                                    // Starts in the one-day state, matching the radio listener's
                                    // day branch, so the amount and flags are consistent before
                                    // the user touches the group.
                                    phone_verification.setText("Service Charge + \n 1 day Subscription of UGX " + dayFee);
                                    amountTil.setText(dayFee);
                                    dayselected = true;
                                    weekSelected = false;
                                    monthSelected = false;
                                    fortnightSelected = false;
                                    saveButton.setVisibility(View.VISIBLE);

                                } else {
                                    Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                                }

                            } else {
                                // A failed read leaves every fee null and saveButton hidden, so
                                // the user cannot pay with unknown prices.
                                Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                            }
                            //dismiss loader
                            if (progressHud != null) progressHud.dismiss();
                        }

                    });


        } else {
            progressHud.dismiss();
        }




            // Each period choice copies its fee into the amount field and rewrites the label. The
            // amount the user pays is therefore whatever the field holds at save time, not a value
            // looked up again.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    switch (checkedId) {
                        case R.id.radioDay: {
                            phone_verification.setText("Service Charge + \n 1 day Subscription of UGX " + dayFee);
                            amountTil.setText(dayFee);
                            //set booleans
                            dayselected = true;
                            weekSelected = false;
                            fortnightSelected = false;
                            break;
                        }
                        case R.id.radioWeek: {
                            phone_verification.setText("Service Charge + \n 7 days Subscription of UGX " + weekFee + "\n " + weekSavings);
                            amountTil.setText(weekFee);
                            //set booleans
                            dayselected = false;
                            weekSelected = true;
                            fortnightSelected = false;
                            break;
                        }
                        case R.id.radiofortnight: {
                            phone_verification.setText("Service Charge + \n 14 days Subscription of UGX " + fortnightFee+ "\n " + fortnightSavings);
                            amountTil.setText(fortnightFee);
                            //set booleans
                            dayselected = false;
                            weekSelected = false;
                            fortnightSelected = true;
                            break;
                        }
                        // The month branch returns instead of breaking, so it skips the shared
                        // monthSelected reset below and keeps monthSelected true.
                        case R.id.radioMonth: {
                            phone_verification.setText("Service Charge + \n 30 days Subscription of UGX " + monthFee+ "\n " + monthSavings);
                            amountTil.setText(monthFee);
                            //set booleans
                            dayselected = false;
                            weekSelected = false;
                            fortnightSelected = false;
                            monthSelected = true;
                            return;
                        }
                        default:
                            // An unknown checked id, including the -1 the group reports when
                            // cleared, returns without changing the field, the label or the flags.
                            return;
                    }
                    // Reached only after the day, week or fortnight branches. It clears the month
                    // flag that those branches do not reset themselves.
                    monthSelected = false;


                }

            });


        // Validates the inputs, checks connectivity, then builds the payment payload and starts
        // the background request behind a second non-cancellable loader.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both values are read as typed. The amount field may have been edited by hand
                // after a period was chosen.
                amount = amountTil.getText().toString();

                phoneNumber = phoneTil.getText().toString();

                pin = "";
                hideKeyboard(tap2paypdtnActivityVIPAirtel.this);
                boolean cancel = false;
                View focusView = null;

                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }
                // The minimum amount is 500. Integer.parseInt runs only when the field is
                // non-empty, so an empty field reports just the required-field error here.
                if(!TextUtils.isEmpty(amount) && Integer.parseInt(amount) < 500){
                    Toasty.warning(getApplicationContext(), "Please Enter amount greater than or equal to 500", Toast.LENGTH_LONG, true).show();
                    focusView = amountTil;
                    cancel = true;
                }
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }
                // An empty phone fails both this pattern and the check above. Because focusView is
                // overwritten by each failed check, focus goes to the last failing field, so a bad
                // amount plus a bad phone focuses the phone field.
                if (!phonePattern.matcher(phoneNumber).matches()) {

                    Toasty.warning(getApplicationContext(), "Please Enter a Valid AIRTEL Phone Number", Toast.LENGTH_LONG, true).show();
                    focusView = phoneTil;
                    cancel = true;
                }


                if (cancel) {
                    // There was an error; focus the form field with an error.
                    focusView.requestFocus();
                } else {
                    // Show a progress spinner and start the payment request in the background.

                    isConnected = networkChecker.isConnected();
                    // Connectivity is checked again at tap time. Without a connection only an
                    // alert is shown and no task is started.
                    if (!isConnected) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    }

                    else {



                        JSONObject payload = new JSONObject();

                        try {
                            payload.put("amount", amount);
                            // Every validated number starts with 0, so partyId is always set here.
                            // replaceFirst swaps that leading 0 for 256; for example, 0701234567
                            // becomes 256701234567. phoneNumber itself is overwritten with the new
                            // form.
                            if (phoneNumber.startsWith("0")) {
                                phoneNumber = phoneNumber.replaceFirst("(0)", "256");
                                payload.put("partyId", phoneNumber);
                            }
                            payload.put("payeeNote", "Examplepay");
                            payload.put("payerMessage", "Examplepay");
                            // A fresh random reference is made for each attempt and kept in
                            // referenceId. handleResult accepts only a response that contains it.
                            UUID idOne = UUID.randomUUID();
                            referenceId = String.valueOf(idOne);
                            payload.put("ref_id", referenceId);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Reassigns progressHud to the waiting loader. The price loader was
                        // already dismissed, and handleResult and onDestroy close whichever loader
                        // the field holds now.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPAirtel.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();
                        // Keeps the task in paymentTask until handleResult or onCancelled clears
                        // it. The task reads paymentId, paymentToken and referenceId from this
                        // activity when it runs.
                        paymentTask = new PaymentRequestTask(payload);
                        paymentTask.execute((Void) null);

                    }
                }
            }
        });




    }


    /**
     * Closes any loader still showing before the window goes away, and drops the reference so
     * later callbacks' null checks skip it.
     */
    @Override
    protected void onDestroy() {
        if (progressHud != null && progressHud.isShowing()) progressHud.dismiss();
        progressHud = null;
        super.onDestroy();
    }

    /**
     * The toolbar's up arrow simply finishes this activity, returning to the previous screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner, non-static task: the request runs on a background thread, and the result is handled
     * on the main thread with full access to the activity's fields and views.
     */
    public class PaymentRequestTask extends AsyncTask<Void, Void, String> {


        JSONObject payload;

        PaymentRequestTask(JSONObject payloadObj) {

            payload = payloadObj;
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendRequest(params);
        }

        protected String sendRequest(Void... params) {
            // The endpoint path ends with the paymentId loaded from Firestore, and paymentToken is
            // passed along with it. If prices never loaded, both are null and the path ends in
            // "null".
            return apiClient.sendRequest(payload, "collections_production/merchant_mobile_requests/" + paymentId, paymentToken);
        }

        @Override
        protected void onPostExecute(String response) {
            handleResult(response);
        }

        /**
         * Decides the outcome from plain substring tests on the raw response text. Only a reply
         * that contains both this attempt's reference and "success" records a subscription; every
         * other reply is shown to the user as a toast.
         */
        protected void handleResult(String response) {

            // Clearing the reference first marks the attempt as finished before any branch runs.
            paymentTask = null;
            if (response == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            // The response is lower-cased before matching. UUID.toString already yields lower-case
            // hex, so the reference still matches an echo in any letter case.
            if (response.toLowerCase().contains(referenceId)) {

                if (response.toLowerCase().contains("success")) {

                    if (firebaseAuth.getCurrentUser() != null) {
                        String user_id = firebaseAuth.getCurrentUser().getUid();

                        if (progressHud != null) progressHud.dismiss();

                        // A separate local loader is used for the Firestore write, so the delayed
                        // restart can dismiss it without going through progressHud.
                        KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPAirtel.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // Fields such as txRef, charged_fee and diff_timestamp are stored as empty
                        // strings. The amount and phone fields are read from the views again, so
                        // the phone is saved in its original 0-prefixed form rather than the 256
                        // form that was sent.
                        Map<String, Object> vipSubMap = new HashMap<>();
                        vipSubMap.put("user_id", user_id);
                        vipSubMap.put("paid_timestamp", FieldValue.serverTimestamp());
                        vipSubMap.put("transaction_type", "AIRTEL");
                        vipSubMap.put("transaction_id", referenceId);
                        vipSubMap.put("txRef", "");
                        vipSubMap.put("amount", amountTil.getText().toString());
                        vipSubMap.put("charged_fee", "");
                        vipSubMap.put("phone_number", phoneTil.getText().toString());
                        vipSubMap.put("status", "active");
                        vipSubMap.put("diff_timestamp", "");
                        vipSubMap.put("last_login", FieldValue.serverTimestamp());

                        // Each flag writes an expiry_timestamp code paired with a day count.
                        // Because the checks run in order month, week, fortnight, day, the last
                        // true flag wins if more than one is set.
                        if(monthSelected){
                            vipSubMap.put("expiry_timestamp", 1);
                            vipSubMap.put("days_left", 30);
                        }

                        if(weekSelected){
                            vipSubMap.put("expiry_timestamp", 2);
                            vipSubMap.put("days_left", 7);

                        }

                        if(fortnightSelected){
                            vipSubMap.put("expiry_timestamp", 3);
                            vipSubMap.put("days_left", 14);

                        }

                        if(dayselected){
                            vipSubMap.put("expiry_timestamp", 4);
                            vipSubMap.put("days_left", 1);

                        }



                        // set replaces the user's whole document keyed by uid. A new purchase
                        // therefore overwrites any earlier subscription record instead of merging
                        // with it.
                        firebaseFirestore.collection("VIPPaidSubscribers")
                                .document(user_id)
                                .set(vipSubMap)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                        if(task.isSuccessful()){
                                            Toasty.success(tap2paypdtnActivityVIPAirtel.this, "VIP Subscription successfully, App is Updating Now... ", Toast.LENGTH_LONG, true).show();

                                            // restart the app into MainActivity after a short delay
                                            new Handler().postDelayed(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            processingHud.dismiss();
                                                            Intent intent = new Intent(tap2paypdtnActivityVIPAirtel.this, MainActivity.class);
                                                            ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPAirtel.this, intent);

                                                        }
                                                    }, 6000);

                                        } else {
                                            // On a failed write the payment has already succeeded,
                                            // but only an error toast is shown; nothing here
                                            // retries the write.
                                            processingHud.dismiss();
                                            String msg = task.getException().getMessage();
                                            Toasty.error(getApplicationContext(), "Error: " + msg, Toast.LENGTH_LONG, true).show();
                                        }
                                    }
                                });



                    }


                } else {
                    Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
                    if (progressHud != null) progressHud.dismiss();
                }
            } else if (response.toLowerCase().contains("incorrect")) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();


            } else {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
            }
        }

        /**
         * Runs instead of onPostExecute if the task is cancelled, clearing the task reference and
         * closing the waiting loader.
         */
        @Override
        protected void onCancelled() {
            paymentTask = null;
            if (progressHud != null) progressHud.dismiss();
        }
    }


}
