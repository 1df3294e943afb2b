/*
 * Runs a VIP subscription checkout for Kenyan mobile-money payers. It loads plan prices and an API
 * token from the Firestore document payments/constants, then lets the user pick a day, week,
 * fortnight or month plan and a network, checks the phone number, and sends a payment request off
 * the main thread. The provider string chosen in the spinner decides the route: "mpesa_be" goes
 * through KeCollectTask to the "kecollect2" endpoint, and every other provider goes through
 * DusupayTask to "dusupay_kepdtn". Both tasks read the activity's transactionRef, plan flags and
 * progressHud, so a reply is accepted only when it mentions the reference made for the latest
 * submit. On a confirmed payment the user's VIPPaidSubscribers document is written, and six
 * seconds later the whole app process restarts into MainActivity.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout state is kept in fields rather than passed along. The save handler writes amount,
 * phone, provider and transactionRef, and the task callbacks later read them together with the
 * plan flags, so each submit replaces the values that earlier replies are checked against.
 */
public class tap2paypdtnActivityVIPKeNew3 extends AppCompatActivity {

    /**
     * This is the blocking spinner currently on screen. onCreate shows one while prices load, and
     * each submit replaces it with a new one, so every dismiss in the tasks targets the one shown
     * last. Every use checks it for null because onDestroy clears it.
     */
    KProgressHUD progressHud;
    ProgressBar progressBar;
    /**
     * Holds the selected network code, or the literal string "null" when the first spinner entry
     * or nothing is chosen. The save handler refuses that value, so it never reaches a payload.
     */
    String provider;
    private static final String TAG = "tap2paypdtnActivityVIPKeNew3";
    private RadioGroup radioGroup;

    private RadioButton radioDay;
    private RadioButton radioWeek;
    private RadioButton radioFortnight;
    private RadioButton radioMonth;
    private RadioButton radioButton;
    private EditText amountTil, phoneTil;
    Button saveButton;

    //Text Views
    private TextView phone_verification, payment_instructions;

    private String mtn_username, mToken;
    /**
     * A new UUID string is made on each submit and replies are matched against it. UUID.toString()
     * yields lowercase hex, so a lowercased reply can still contain it.
     */
    String transactionRef;

    //Firebase
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;

    // network checker
    private NetworkChecker networkChecker;
    private SessionManager session;
    private ApiClient apiClient;

    Spinner networkSpinner;
    /**
     * The fee and saving strings come straight from the constants document through String.valueOf,
     * so a missing field turns into the text "null" rather than a null reference.
     */
    String phone,amount,paymentToken,paymentId,pendingNote,dayFee,weekFee,monthFee,fortnightFee,weekSaving,monthSaving,fortnightSaving;
    ScrollView scrollView;
    /**
     * Exactly one of these is true after the constants load or after any radio change. The success
     * writers use them to pick expiry_timestamp and days_left. If neither event has happened, all
     * four are false and those two keys are left out of the subscriber record.
     */
    Boolean dayChosen = false,weekChosen = false,fortnightChosen = false,monthChosen = false;
    /**
     * Accepts ten characters: a leading 0, one character from the bracket class, then eight
     * digits. For example, 0712345678 passes, while 712345678 and +254712345678 fail.
     */
    Pattern phonePattern = Pattern.compile("^0[1||2||3||4||5||6||7||8||9]\\d{8}$");
    Map<String, String> cache = new HashMap<>();
    Boolean internetAvailable = false;
    Calendar calendar = Calendar.getInstance();
    Map<String, String> fieldValues = new HashMap<>();
    Map<String, String> extraValues = new HashMap<>();

    //Tasks
    KeCollectTask keCollectTask;
    /**
     * Each holds the running task from the moment a submit starts until that task's reply handler
     * or onCancelled sets it back to null.
     */
    DusupayTask dusupayTask;

    Pattern prefix076To078Pattern = Pattern.compile("^07[6-8]\\d{7}$");
    Pattern prefix011Pattern = Pattern.compile("^011\\d{7}$");
    Pattern prefix070Pattern = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    Pattern prefix0740Pattern = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    Pattern prefix0757Pattern = Pattern.compile("^075[7||8||9]\\d{6}$");
    Pattern prefix0768Pattern = Pattern.compile("^076[8||9]\\d{6}$");


    /**
     * Closes the soft keyboard for whichever view currently has focus in the given activity. The
     * save handler calls it before showing any error, alert or progress HUD.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip);


       // Keeps the soft keyboard closed when the screen first appears. It opens only once the user
       // taps a field.
       getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );

        progressBar = findViewById(R.id.progressBid1);
        scrollView =  findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);

        // check network
        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        // This is a snapshot taken once at creation. The save handler asks the checker again
        // before every request, so this early value does not decide whether a payment is sent.
        internetAvailable = networkChecker.isConnected();


        //Show Progress Dialog
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        // This runs while the price HUD is up. That HUD is dismissed only by the constants
        // callback or, when nobody is signed in, right away further down.
        new InternetChecker(this).showNoInternetDialog();

        //Firebase initialisations
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(getApplicationContext());

        //initializations
        saveButton =  findViewById(R.id.btnSave);
        amountTil =  findViewById(R.id.rave_amountTil);
        phone_verification =  findViewById(R.id.phone_verification);
        payment_instructions =  findViewById(R.id.payment_instructions);
        // Underlines the whole label so it reads as a link. Tapping it reopens the instructions
        // dialog built below.
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);

        phoneTil =  findViewById(R.id.rave_phoneTil);
        networkSpinner =  findViewById(R.id.rave_networkSpinner);

        // Spinner Drop Elements
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ke_mobile_money_networks3, R.layout.spinner_item);
        // Specify layout to use when list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_item);

        // Apply adapter to spinner
        networkSpinner.setAdapter(adapter);

        // Starts as the sentinel so submit stays blocked until a real network is picked. Spinner
        // position 0 maps back to the same value.
        provider = "null";
        networkSpinner.setSelection(0);

        // Maps spinner positions 1 to 4 to the provider codes sent to the API: mpesa_be, mpesa_ke,
        // airtel_ke and equitel_ke. The order must match the entries of ke_mobile_money_networks3.
        // Any position beyond 4 leaves the previous value in place.
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if(position == 0) {
                    provider = "null";
                }
                if(position == 1) {
                    provider = "mpesa_be";
                }
                if(position == 2) {
                    provider = "mpesa_ke";
                }
                if(position == 3) {
                    provider = "airtel_ke";
                }
                if(position == 4) {
                    provider = "equitel_ke";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                provider = "null";
            }
        });


        radioGroup =  findViewById(R.id.radio);
        radioDay =  findViewById(R.id.radioDay);
        radioWeek =  findViewById(R.id.radioWeek);
        radioFortnight =  findViewById(R.id.radiofortnight);
        radioMonth =  findViewById(R.id.radioMonth);

        actionBar.setDisplayShowCustomEnabled(true);

        // The instructions dialog is built once and shown as soon as the screen opens. The
        // underlined link reuses the same instance, and its OK button moves focus to the phone
        // field before closing.
        final FancyAlertDialog.Builder alertBuilder = new FancyAlertDialog.Builder(this)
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
                .setCancelable(true);
        final FancyAlertDialog.Builder alertDialog = alertBuilder.build();
        alertDialog.show();

        payment_instructions.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                alertDialog.show();
            }

        });

        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = dateformat.format(c.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Prices are loaded only for a signed-in user. Otherwise the HUD is simply closed and the
        // fee fields stay unset.
        if(firebaseAuth.getCurrentUser() != null) {

            String current_user = firebaseAuth.getCurrentUser().getUid();

            // Reads payments/constants once. Its payment_token is later passed with every API
            // request, and the ke_ fields fill the four plan prices and the saving notes.
            firebaseFirestore.collection("payments").document("constants")
                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if(task.isSuccessful()){

                        DocumentSnapshot document = task.getResult();

                        if(document.exists()) {
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));
                            dayFee = String.valueOf(document.getData().get("ke_day_vip_fee"));
                            weekFee = String.valueOf(document.getData().get("ke_new_week_vip_fee"));
                            fortnightFee = String.valueOf(document.getData().get("ke_fortnight_vip_fee"));
                            monthFee = String.valueOf(document.getData().get("ke_new_month_vip_fee"));
                            weekSaving = String.valueOf(document.getData().get("ke_save_week"));
                            fortnightSaving = String.valueOf(document.getData().get("ke_save_fortnight"));
                            monthSaving = String.valueOf(document.getData().get("ke_save_month"));

                            // Puts the screen in the one-day plan state: the label, the amount
                            // field and the flags are set as if radioDay were checked. This is the
                            // only place the code makes the save button visible, so it appears
                            // only once prices exist.
                            phone_verification.setText("Service Charge + \n 1 day Subscription of KES " + dayFee);
                            amountTil.setText(dayFee);
                            dayChosen = true;
                            weekChosen = false;
                            monthChosen = false;
                            fortnightChosen = false;
                            saveButton.setVisibility(View.VISIBLE);
                        } else {
                            Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                        }
                    } else {
                        Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    // Runs on every outcome of the read, success, missing document or failure, so
                    // the loading HUD never stays up after this callback.
                    if (progressHud != null) progressHud.dismiss();
                }
            });
        } else {
            progressHud.dismiss();
        }

        // Each plan choice rewrites the description, copies that plan's fee into the amount field
        // and sets the flags so exactly one is true. The amount sent and stored is whatever the
        // field holds at submit time, so a value edited by hand is what gets used.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId) {
                    case R.id.radioWeek :
                        // The week, month and fortnight labels add their saving note on a new
                        // line. The day label has none.
                        phone_verification.setText("Service Charge + \n 7 days Subscription of KES " + weekFee + "\n " + weekSaving);
                        amountTil.setText(weekFee);
                        dayChosen = false;
                        weekChosen = true;
                        monthChosen = false;
                        fortnightChosen = false;
                        break;

                    case R.id.radioDay :
                        phone_verification.setText("Service Charge + \n 1 day Subscription of KES " + dayFee);
                        amountTil.setText(dayFee);
                        dayChosen = true;
                        weekChosen = false;
                        monthChosen = false;
                        fortnightChosen = false;
                        break;

                    case R.id.radioMonth :
                        phone_verification.setText("Service Charge + \n 30 days Subscription of KES " + monthFee + "\n " + monthSaving);
                        amountTil.setText(monthFee);
                        dayChosen = false;
                        weekChosen = false;
                        monthChosen = true;
                        fortnightChosen = false;
                        break;

                    case R.id.radiofortnight :
                        phone_verification.setText("Service Charge + \n 14 days Subscription of KES " + fortnightFee + "\n " + fortnightSaving);
                        amountTil.setText(fortnightFee);
                        dayChosen = false;
                        weekChosen = false;
                        fortnightChosen = true;
                        monthChosen = false;
                        break;
                }
            }
        });

        // Validation collects every problem before deciding: amount and phone must be non-empty, a
        // network must be picked, and the phone must fit phonePattern. Each failing field takes
        // focus in check order, so the last failure wins. For example, with both amount and phone
        // empty, the phone field ends up focused.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focusView = null;
                boolean cancel = false;

                amount =  amountTil.getText().toString();
                phone =  phoneTil.getText().toString();
                pendingNote = "";

                hideKeyboard(tap2paypdtnActivityVIPKeNew3.this);

                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                // A missing network only shows a toast and sets cancel. Focus is left to the field
                // checks.
                if (provider.equalsIgnoreCase("null")) {
                    Toasty.normal(getApplicationContext(), "Select a payment mobile network", Toast.LENGTH_LONG).show();
                    cancel = true;
                }

                if (TextUtils.isEmpty(phone)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }

                Matcher prefix011Matcher = prefix011Pattern.matcher(phoneTil.getText().toString());
                Matcher prefix070Matcher = prefix070Pattern.matcher(phoneTil.getText().toString());
                Matcher prefix0740Matcher = prefix0740Pattern.matcher(phoneTil.getText().toString());
                Matcher prefix0757Matcher = prefix0757Pattern.matcher(phoneTil.getText().toString());
                Matcher prefix0768Matcher = prefix0768Pattern.matcher(phoneTil.getText().toString());

                Matcher phoneMatcher = phonePattern.matcher(phoneTil.getText().toString());
                if(!phoneMatcher.matches()) {
                    phoneTil.setError("Enter a valid Mobile money number");
                    focusView = phoneTil;
                    cancel = true;
                }

                // Any failed check stops here: nothing is sent and no HUD is shown.
                if (cancel) {
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                }


                else {

                    // Connectivity is checked again at submit time. When it is down, an alert is
                    // shown and no HUD or task is started.
                    internetAvailable = networkChecker.isConnected();
                    if(internetAvailable) {

                        JSONObject keCollectPayload = new JSONObject();
                        JSONObject dusupayPayload = new JSONObject();

                        try {

                            // The mpesa_be route builds the kecollect payload with amount,
                            // partyId, notes and ref_id. Every other provider builds the dusupay
                            // payload, which also names the provider and the KES currency.
                            if(provider.equalsIgnoreCase("mpesa_be"))
                            {
                                keCollectPayload.put("amount", amount);
                                // Turns the local number into international form by swapping its
                                // first 0 for 254; for example, 0712345678 becomes 254712345678.
                                // phonePattern already requires the leading 0, so on checked input
                                // this branch always runs and partyId is always set. The stored
                                // phone_number later reads the text box, which keeps the 0 form.
                                if (phone.startsWith("0")) {
                                    phone = phone.replaceFirst("(0)", "254");
                                    keCollectPayload.put("partyId", phone);
                                }

                                keCollectPayload.put("payeeNote", "ExampleMerchant");
                                keCollectPayload.put("payerMessage", "ExampleMerchant");
                                // A fresh reference is made for each submit. It overwrites
                                // transactionRef, which the reply handlers compare against.
                                UUID uuid = UUID.randomUUID();
                                transactionRef =  String.valueOf(uuid);
                                keCollectPayload.put("ref_id", transactionRef);
                            }

                            else{

                                UUID uuid = UUID.randomUUID();
                                transactionRef =  String.valueOf(uuid);

                                dusupayPayload.put("ref_id", transactionRef);
                                dusupayPayload.put("provider_id", provider);

                                // Same 0-to-254 rewrite as on the mpesa_be route, for example
                                // 0712345678 to 254712345678.
                                if (phone.startsWith("0")) {
                                    phone = phone.replaceFirst("(0)", "254");
                                    dusupayPayload.put("partyId", phone);
                                }

                                dusupayPayload.put("currency", "KES");
                                dusupayPayload.put("amount", amount);
                                dusupayPayload.put("payerMessage", "ExampleMerchant");

                            }

                        }

                        catch (JSONException e) {
                            e.printStackTrace();
                        }


                        //Show Progress Dialog
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPKeNew3.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // Starts exactly one task. Its field keeps a reference until the reply
                        // handler or onCancelled clears it.
                        if(provider.equalsIgnoreCase("mpesa_be"))
                        {
                            keCollectTask = new KeCollectTask(keCollectPayload);
                            keCollectTask.execute((Void) null);
                        }

                        else {
                            dusupayTask = new DusupayTask(dusupayPayload);
                            dusupayTask.execute((Void) null);
                        }

                    }

                    else {
                        apiClient.showAlert("Internet Connection","Internet is Required!");
                        return;

                    }
                }

            }
        });


    }

    /**
     * Background sender for the mpesa_be route. doInBackground runs the blocking ApiClient call
     * off the main thread, and onPostExecute hands the string back on the main thread, where
     * handleResponse updates the UI and Firestore.
     */
    public class KeCollectTask extends AsyncTask {

        JSONObject payload;

        /**
         * Captures the payload built on the main thread. The background call only reads it.
         */
        KeCollectTask(JSONObject payload)
        {
            this.payload = payload;
        }

        /**
         * Posts this task's payload to the "kecollect2" endpoint with the token loaded from
         * payments/constants. The result is whatever ApiClient returns, and handleResponse treats
         * null as no answer.
         */
        protected String sendRequest(Void... params) {

            return apiClient.sendRequest(this.payload,"kecollect2",paymentToken);
        }

        /**
         * Decides the outcome by text search on the lowercased reply alone. The reply must contain
         * the current transactionRef and then the word success to count as paid. Replies without
         * the reference are shown raw as an error toast, and the "incorrect" branch and the other
         * branch behave the same way.
         */
        protected void handleResponse(String result)
        {
            // Cleared first so the field no longer points at a finished task, whichever branch
            // follows.
            keCollectTask = null;
            if (result == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            if(result.toLowerCase().contains(transactionRef)) {

                if(result.toLowerCase().contains("success")) {
                    // Loops twice, so the long success toast is queued two times and stays on
                    // screen longer.
                    for (int i = 0; i < 2; i++) {
                        Toasty.success(getApplicationContext(), "Transaction Successful", Toast.LENGTH_LONG, true).show();
                    }

                    // The subscriber record is written only when a user is signed in.
                    if (firebaseAuth.getCurrentUser() != null) {

                        final String current_user = firebaseAuth.getCurrentUser().getUid();
                        if (progressHud != null) progressHud.dismiss();

                        // Swaps the submit HUD for a local Processing HUD, which the Firestore
                        // callback below owns and dismisses.
                        final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPKeNew3.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // The record is keyed by user id. amount and phone_number come from the
                        // on-screen fields as the user left them, both timestamps are assigned by
                        // the server, and several keys are stored as empty strings.
                        final Map<String, Object> userMap = new HashMap<>();
                        userMap.put("user_id", current_user);
                        userMap.put("paid_timestamp", FieldValue.serverTimestamp());
                        userMap.put("transaction_type", "KES");
                        userMap.put("transaction_id", transactionRef);
                        userMap.put("txRef", "");
                        userMap.put("amount", amountTil.getText().toString());
                        userMap.put("charged_fee", "");
                        userMap.put("phone_number", phoneTil.getText().toString());
                        userMap.put("status", "active");
                        userMap.put("diff_timestamp", "");
                        userMap.put("last_login", FieldValue.serverTimestamp());

                        // The chosen plan sets the pair expiry_timestamp and days_left: month
                        // gives 1 and 30, week 2 and 7, fortnight 3 and 14, and day 4 and 1. The
                        // flags are exclusive, so at most one pair is written.
                        if (monthChosen) {
                            userMap.put("expiry_timestamp", 1);
                            userMap.put("days_left", 30);
                        }

                        if (weekChosen) {
                            userMap.put("expiry_timestamp", 2);
                            userMap.put("days_left", 7);
                        }

                        if (fortnightChosen) {
                            userMap.put("expiry_timestamp", 3);
                            userMap.put("days_left", 14);
                        }

                        if (dayChosen) {
                            userMap.put("expiry_timestamp", 4);
                            userMap.put("days_left", 1);
                        }

                        // set() without merge options replaces the whole document, so an earlier
                        // record for this user is overwritten, not extended.
                        firebaseFirestore.collection("VIPPaidSubscribers").document(current_user)
                                .set(userMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Toasty.success(tap2paypdtnActivityVIPKeNew3.this, "VIP Subscription successfully, App is Updating Now... ", Toast.LENGTH_LONG, true).show();
                                    // After 6000 ms the HUD is closed and ProcessPhoenix restarts
                                    // the whole process, opening MainActivity. Nothing in this
                                    // activity runs after that.
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            processingHud.dismiss();

                                            Intent intent = new Intent(tap2paypdtnActivityVIPKeNew3.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPKeNew3.this, intent);

                                        }
                                    }, 6000);
                                } else {
                                    // On a failed write, the HUD closes and the Firestore error is
                                    // shown. The payment reply has already been accepted at this
                                    // point, and no retry is made here.
                                    processingHud.dismiss();
                                    String error = task.getException().getMessage();
                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                }
                            }
                        });

                    }
                }

                else {

                    // The reply mentions the reference but not success, so it is shown word for
                    // word.
                    Toasty.error(getApplicationContext(), "" + result, Toast.LENGTH_LONG, true).show();
                    if (progressHud != null) progressHud.dismiss();

                }
            }

            else {

                if(result.toLowerCase().contains("incorrect")) {
                    if (progressHud != null) progressHud.dismiss();
                    Toasty.error(getApplicationContext(), "" + result, Toast.LENGTH_LONG, true).show();

                }

                else {
                    if (progressHud != null) progressHud.dismiss();
                    Toasty.error(getApplicationContext(), "" + result, Toast.LENGTH_LONG, true).show();

                }

            }


        }

        /**
         * Runs on a worker thread. It only forwards to sendRequest, so all network work stays off
         * the main thread.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return sendRequest((Void) null);
        }

        /**
         * AsyncTask calls this on the main thread with doInBackground's return value. It is cast
         * to String before being handled.
         */
        @Override
        protected void onPostExecute(Object result) {
            handleResponse((String) result);
        }

        /**
         * AsyncTask calls this instead of onPostExecute when the task is cancelled. It repeats the
         * reply handler's cleanup of the task field and the HUD.
         */
        @Override
        protected void onCancelled() {
            keCollectTask = null;
            if (progressHud != null) progressHud.dismiss();
        }
    }

    /**
     * Uses the same threading as KeCollectTask, but serves every provider other than mpesa_be. Its
     * reply is parsed as JSON instead of only searched as text.
     */
    public class DusupayTask extends AsyncTask {

        JSONObject payload;

        DusupayTask(JSONObject payload)
        {
            this.payload = payload;
        }

        /**
         * Posts to the "dusupay_kepdtn" endpoint with the same payment token as the other route.
         */
        protected String sendRequest(Void... params) {

            return apiClient.sendRequest(this.payload,"dusupay_kepdtn",paymentToken);
        }

        /**
         * After the reference check, the reply must parse as a JSON object with status_code,
         * message, ref_id and response. A missing field or a malformed body throws JSONException,
         * which is only printed. Payment counts as done when status_code is 100 and response is
         * success, ignoring case.
         */
        protected void handleResponse(String result)
        {
            dusupayTask = null;
            if (result == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            // The lowercased reply can still contain transactionRef because the reference itself
            // is lowercase hex.
            if(result.toLowerCase().contains(transactionRef)) {

                try {
                    JSONObject userDetails = new JSONObject(result);
                    String status_code = userDetails.getString("status_code");
                    String message = userDetails.getString("message");
                    String ref_id = userDetails.getString("ref_id");
                    String response = userDetails.getString("response");

                    // For example, status_code 100 with response SUCCESS passes. getString also
                    // returns a numeric 100 as the text "100". Status 100 with any other response
                    // falls to the warning branch.
                    if (status_code.equalsIgnoreCase("100") && response.equalsIgnoreCase("success")) {

                        if (result.toLowerCase().contains("success")) {

                            // Shows the server's own message, twice, rather than a fixed text.
                            for (int i = 0; i < 2; i++) {
                                Toasty.success(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                            }

                            if (firebaseAuth.getCurrentUser() != null) {
                                final String current_user = firebaseAuth.getCurrentUser().getUid();
                                if (progressHud != null) progressHud.dismiss();

                                final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPKeNew3.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel("Processing ... ")
                                        .setCancellable(false)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f)
                                        .show();

                                final Map<String, Object> userMap = new HashMap<>();
                                userMap.put("user_id", current_user);
                                userMap.put("paid_timestamp", FieldValue.serverTimestamp());
                                userMap.put("transaction_type", "KES");
                                userMap.put("transaction_id", transactionRef);
                                userMap.put("txRef", "");
                                userMap.put("amount", amountTil.getText().toString());
                                userMap.put("charged_fee", "");
                                userMap.put("phone_number", phoneTil.getText().toString());
                                userMap.put("status", "active");
                                userMap.put("diff_timestamp", "");
                                userMap.put("last_login", FieldValue.serverTimestamp());

                                if (monthChosen) {
                                    userMap.put("expiry_timestamp", 1);
                                    userMap.put("days_left", 30);
                                }

                                if (weekChosen) {
                                    userMap.put("expiry_timestamp", 2);
                                    userMap.put("days_left", 7);
                                }

                                if (fortnightChosen) {
                                    userMap.put("expiry_timestamp", 3);
                                    userMap.put("days_left", 14);
                                }

                                if (dayChosen) {
                                    userMap.put("expiry_timestamp", 4);
                                    userMap.put("days_left", 1);
                                }

                                firebaseFirestore.collection("VIPPaidSubscribers").document(current_user)
                                        .set(userMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            Toasty.success(tap2paypdtnActivityVIPKeNew3.this, "VIP Subscription successfully, App is Updating Now... ", Toast.LENGTH_LONG, true).show();
                                            final Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    processingHud.dismiss();

                                                    Intent intent = new Intent(tap2paypdtnActivityVIPKeNew3.this, MainActivity.class);
                                                    ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPKeNew3.this, intent);

                                                }
                                            }, 6000);
                                        } else {
                                            processingHud.dismiss();
                                            String error = task.getException().getMessage();
                                            Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                        }
                                    }
                                });

                            }
                        } else {

                            // Reached only when the parsed fields say success but the lowercased
                            // raw reply lacks the word. The user sees code S909.
                            Toasty.error(getApplicationContext(), "Error: Code S909", Toast.LENGTH_LONG, true).show();
                            if (progressHud != null) progressHud.dismiss();

                        }

                    } else {

                        // For a reply that is not a success, the server message is repeated as
                        // three warning toasts and the HUD closes. This happens only when the
                        // echoed ref_id equals transactionRef, ignoring case.
                        if (ref_id.equalsIgnoreCase("" + transactionRef)) {
                            for (int i = 0; i < 3; i++) {
                                Toasty.warning(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                            }
                            if (progressHud != null) progressHud.dismiss();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            else {


               // Replies without the reference are split only into those containing "incorrect",
               // shown as A909, and everything else, shown as X909. The raw text is not displayed
               // on this route.
               if(result.toLowerCase().contains("incorrect"))
                {
                    if (progressHud != null) progressHud.dismiss();
                    Toasty.error(getApplicationContext(),"Error: Code A909",Toast.LENGTH_LONG, true).show();
                }

                else
                {
                    if (progressHud != null) progressHud.dismiss();
                    Toasty.error(getApplicationContext(),"Error: Code X909",Toast.LENGTH_LONG, true).show();

                }

            }


        }

        /**
         * Worker-thread entry point, identical in shape to KeCollectTask's.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return sendRequest((Void) null);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((String) result);
        }

        /**
         * Called in place of onPostExecute on cancellation. It clears the task field and the
         * current HUD.
         */
        @Override
        protected void onCancelled() {
            dusupayTask = null;
            if (progressHud != null) progressHud.dismiss();
        }
    }

    /**
     * Closes a HUD that is still showing before the window goes away, and sets the field to null
     * so that late task callbacks skip their dismiss.
     */
    @Override
    protected void onDestroy() {
        if(progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;

        super.onDestroy();
    }

    /**
     * The toolbar's up arrow, enabled in onCreate, simply finishes this screen. Other items go to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
