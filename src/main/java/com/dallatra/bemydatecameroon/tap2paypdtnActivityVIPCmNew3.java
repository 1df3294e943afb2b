/*
 * Collects a VIP subscription payment by mobile money. It loads fees and payment credentials from
 * a Firestore document, lets the user pick a period and a network, and sends a collection request
 * through ApiClient on a background task. On a successful reply it records the subscription in
 * Firestore and restarts the app. onCreate wires the views and listeners and fills the fee strings
 * and the four period flags, which the pay click handler and PaymentTask then read. progressHud is
 * replaced at each phase (loading, paying) and dismissed by whichever callback ends that phase.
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

public class tap2paypdtnActivityVIPCmNew3 extends AppCompatActivity {
    private static final String TAG = "tap2paypdtnActivityVIPCmNew3";
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;

    private RadioGroup radioGroup;
    private RadioButton radioButton;
    private RadioButton radioDay, radioWeek, radioFortnight, radioMonth;
    private TextView phone_verification, payment_instructions;


    /**
     * Exactly one of these flags is true once the fees have loaded or a radio option has been
     * picked. PaymentTask reads them to choose expiry_timestamp and days_left.
     */
    Boolean isDay = false, isWeek = false, isFortnight = false, isMonth = false;
    /**
     * Filled with String.valueOf from the Firestore constants document, so a field missing from
     * that document holds the text "null" rather than a Java null.
     */
    String dayFee, weekFee, fortnightFee, monthFee;
    /**
     * Extra text shown on a second line under the week, fortnight and month prices; the one-day
     * option has none.
     */
    String weekSave, fortnightSave, monthSave;

    /**
     * Checks the local number as typed, without the 237 country code that the pay handler
     * prepends. The first character must come from the bracket set and be followed by exactly
     * eight digits, so 650000000 passes and 0650000000 fails.
     */
    Pattern phonePattern = Pattern.compile("^[1||2||3||4||5||6||7||8||9]\\d{8}$");
    Spinner networkSpinner;
    /**
     * Holds the provider id sent in the request, or the literal string "null" as a sentinel for no
     * network chosen, which the pay handler tests with equalsIgnoreCase.
     */
    String paymentProvider;
    private EditText amountTil;
    private EditText phoneTil;

    private String mtn_username;
    Button payButton;
    String amount;
    String phoneNumber;


    NetworkChecker networkChecker;
    ApiClient paymentApi;
    KProgressHUD progressHud;
    Boolean isOnline = false;
    PaymentTask paymentTask;
    /**
     * refId is a fresh random UUID for each pay click; PaymentTask matches the server reply
     * against it, so it must stay unchanged while a task is running.
     */
    String refId, errorText;

    ProgressBar progressBar;
    ScrollView scrollView;

    private String mToken;

    Map<String, String> savedFees = new HashMap<>();
    Map<String, String> paymentParams = new HashMap<>();
    Map<String, String> paymentResult = new HashMap<>();

    /**
     * Read from the payments/constants document; paymentToken is passed to every sendRequest call
     * made by PaymentTask.
     */
    String paymentId, paymentToken;
    private SessionManager session;

    Calendar calendar = Calendar.getInstance();

    /**
     * Hides the soft keyboard using the window token of the view that currently has focus in the
     * given activity.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    Pattern mtnPattern = Pattern.compile("^07[6-8]\\d{7}$");
    Pattern camPattern = Pattern.compile("^011\\d{7}$");
    Pattern orangePattern = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    Pattern orangeNewPattern = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    Pattern nexttelPattern = Pattern.compile("^075[7||8||9]\\d{6}$");
    Pattern yoomeePattern = Pattern.compile("^076[8||9]\\d{6}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip);
        // Keeps the keyboard closed when the screen opens, since the instructions dialog is shown
        // straight away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        // Setting up the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // the toolbar
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);

        // For Payment Endpoints
        networkChecker = new NetworkChecker(this);
        paymentApi = new ApiClient(this);

        // Only a snapshot taken at creation; the pay handler checks connectivity again before each
        // request.
        isOnline = networkChecker.isConnected();
        // Non-cancellable HUD that blocks the screen until the fee document read finishes. It is
        // dismissed in that read's callback, or right away when no user is signed in.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        InternetChecker internetChecker;
        internetChecker=new InternetChecker(this);
        // Shows the InternetChecker's own no-connection dialog in addition to the NetworkChecker
        // check above.
        internetChecker.showNoInternetDialog();

        // FIREBASE AUTH AND FIRESTORE
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore. getInstance();



        // Session Manager
        session = new SessionManager(getApplicationContext());

        payButton = findViewById(R.id.btnSave);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        payment_instructions = findViewById(R.id.payment_instructions);
        SpannableString spannableString=new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        // The underline spans the whole string, from 0 to its length, so the instructions label
        // looks like a link; its click listener is set further down.
        spannableString.setSpan(new UnderlineSpan(),0, spannableString.length(),0);
        payment_instructions.setText(spannableString);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);

        // Add a listener to Spinner to get the network selected
        ArrayAdapter networkList = ArrayAdapter.createFromResource(getApplicationContext(), R.array.cm_mobile_money_networks3, R.layout.spinner_item);
        networkList.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkList);
        // Starts with the sentinel so that a pay click before any spinner callback is rejected.
        paymentProvider = "null";

        networkSpinner.setSelection(0);
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the spinner's no-network entry; positions 1 and 2 map to the two
                // provider ids. Any other position keeps the previous value.
                if (position == 0) paymentProvider = "null";
                if (position == 1) paymentProvider = "mtn_cm";
                if (position == 2) paymentProvider = "orange_cm";
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                paymentProvider = "null";
            }
        });


        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);



        //To show dialogue
        actionBar.setDisplayShowCustomEnabled(true);
        // Built once, shown immediately on open and shown again from the instructions link. Its
        // positive button moves focus to the phone field before closing.
        final FancyAlertDialog.Builder alertDialog=new FancyAlertDialog.Builder(this)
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
        alertDialog.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.show();

            }
        });


        Calendar today= Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String formattedToday = sdf.format(today.getTime());


        // FIREBASE AUTH
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore. getInstance();
        // Fees are only fetched for a signed-in user; otherwise the loading HUD is closed, and the
        // fee strings and flags stay unset.
        if (firebaseAuth.getCurrentUser() != null) // the user is already loggedIn
        {

            String user_id = firebaseAuth.getCurrentUser().getUid();


            // Get the payment constants and subscription fees
            firebaseFirestore.collection("payments").document("constants").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                            if(task.isSuccessful())
                            {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists())
                                {

                                    paymentId = String.valueOf(document.getData().get("payment_id"));
                                    paymentToken = String.valueOf(document.getData().get("payment_token"));

                                    dayFee = String.valueOf(document.getData().get("cm_day_vip_fee"));
                                    weekFee = String.valueOf(document.getData().get("cm_new_week_vip_fee"));
                                    fortnightFee = String.valueOf(document.getData().get("cm_fortnight_vip_fee"));
                                    monthFee = String.valueOf(document.getData().get("cm_new_month_vip_fee"));
                                    weekSave = String.valueOf(document.getData().get("cm_save_week"));
                                    fortnightSave = String.valueOf(document.getData().get("cm_save_fortnight"));
                                    monthSave = String.valueOf(document.getData().get("cm_save_month"));

                                    // Defaults to the one-day plan, matching the radioDay case of
                                    // the radio listener, so the summary, amount and flags agree
                                    // before the user touches the radio group.
                                    phone_verification.setText("Service Charge + \n "+"1 day Subscription of XAF "+dayFee);

                                    amountTil.setText(dayFee);
                                    isDay = true;
                                    isWeek = false;
                                    isFortnight = false;
                                    isMonth = false;

                                    // The pay button is only revealed after a successful load, so
                                    // the error branches leave it as the layout set it.
                                    payButton.setVisibility(View.VISIBLE);
                                } else {
                                    Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                                }
                            } else {
                                Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                            }
                            // Runs after every branch, so the loading HUD never outlives the read.
                            if (progressHud != null) progressHud.dismiss();
                        }
                    });


        } // the user is already loggedIn
        else {
            progressHud.dismiss();
        }


        // Each case rewrites the summary text, the amount field and all four flags together. For
        // example, picking radioWeek with weekFee "2000" puts "2000" in the amount field and
        // leaves only isWeek true.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {

                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + \n "+"1 day Subscription of XAF "+dayFee);
                        amountTil.setText(dayFee);
                        isDay = true;
                        isWeek = false;
                        isFortnight = false;
                        isMonth = false;

                        break;

                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + \n "+"7 days Subscription of XAF "+weekFee+"\n "+weekSave);
                        amountTil.setText(weekFee);
                        isDay = false;
                        isWeek = true;
                        isFortnight = false;
                        isMonth = false;

                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n "+"14 days Subscription of XAF "+fortnightFee+"\n "+fortnightSave);
                        amountTil.setText(fortnightFee);
                        isDay = false;
                        isWeek = false;
                        isFortnight = true;
                        isMonth = false;

                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n "+"30 days Subscription of XAF "+monthFee+"\n "+monthSave);
                        amountTil.setText(monthFee);
                        isDay = false;
                        isWeek = false;
                        isFortnight = false;
                        isMonth = true;

                        break;

                }
            }
        });



        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amount sent is whatever the editable field holds, not the fee string, so a
                // value the user typed over the fee is what gets charged.
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                boolean cancel = false;
                View focusView = null;
                errorText = "";
                hideKeyboard(tap2paypdtnActivityVIPCmNew3.this);

                // All checks run without returning early, so every failing field shows its error.
                // Focus goes to the last failing field, which means the phone field wins over the
                // amount field.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }


                if (paymentProvider.equalsIgnoreCase("null")) {
                    Toasty.normal(getApplicationContext(), "Select a payment mobile network", Toast.LENGTH_LONG).show();
                    cancel = true;
                }


                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }
                // Also runs on an empty number, so its message replaces the required-field error
                // set just above.
                if (!phonePattern.matcher(phoneTil.getText().toString()).matches()) {
                    phoneTil.setError("Enter a valid Mobile money number.  (e.g. 650000000)");
                    focusView = phoneTil;
                    cancel = true;
                }


                if (cancel) {
                    // field value cancel the operation, EditText with an error message. move the focus to the field with an error.
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                } else {
                    // Connectivity is checked again on every click, since the value read in
                    // onCreate may be stale.
                    isOnline = networkChecker.isConnected();
                    if (!isOnline) {
                        paymentApi.showAlert("Internet Connection","Internet is Required!");
                    } else {


                            JSONObject postData = new JSONObject();
                            try {
                                // A new reference per attempt; the reply must echo it back for
                                // onPostExecute to accept the reply.
                                UUID uuid = UUID.randomUUID();
                                refId = String.valueOf(uuid).toString();
                                postData.put("ref_id", refId);
                                postData.put("provider_id", paymentProvider);
                                // The country code is prepended here, e.g. 650000000 becomes
                                // 237650000000.
                                postData.put("partyId", "237"+phoneNumber);
                                postData.put("currency", "XAF");
                                postData.put("amount", amount);
                                postData.put("payerMessage", "MobilePay");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            // Replaces the reference to the loading HUD. Being non-cancellable, it
                            // blocks a second pay click until PaymentTask dismisses it.
                            progressHud = KProgressHUD.create(tap2paypdtnActivityVIPCmNew3.this)
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                                    .setCancellable(false)
                                    .setAnimationSpeed(1)
                                    .setDimAmount(0.5f)
                                    .show();

                            paymentTask = new PaymentTask(postData);
                            paymentTask.execute((Void) null);


                        }
                }
            }
        });


    }


    // Dont leave already showing dialogs leaking
    @Override
    protected void onDestroy() {
        // Dismisses any HUD still showing, then clears the field; PaymentTask checks progressHud
        // for null, so a reply arriving after destruction skips the dismiss.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }




    /**
     * Represents an asynchronous mobile money payment collection request
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {

        /**
         * The JSON body built by the pay handler, held until doInBackground sends it.
         */
        JSONObject request;
        PaymentTask(JSONObject postData) {request = postData; }

        @Override
        protected String doInBackground(Void... params) {

            // Runs off the main thread and hands the raw reply text to onPostExecute, which treats
            // null as no answer.
            return paymentApi.sendRequest(request, "dusupay_ketest" , paymentToken);
        }

        @Override
        protected void onPostExecute(final String response) {
            // Cleared first so the finished task is no longer referenced by the activity.
            paymentTask = null;
            if (response == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }
            int h = 0;
            int i=0;


            // UUID text is lowercase hex, so lowercasing the reply keeps the match. A reply that
            // does not echo refId is never parsed and falls to the error branches at the end.
            if(response.toLowerCase().contains(refId)){

                try {

                    JSONObject object = new JSONObject(response);
                    // getString throws JSONException when any of these four keys is absent, which
                    // jumps straight to the catch below.
                    String status_code = object.getString("status_code");
                    String message = object.getString("message");
                    String ref_id = object.getString("ref_id");
                    String result = object.getString("response");



                    // Success needs both status_code "100" and response "success", compared
                    // case-insensitively.
                    if (status_code.equalsIgnoreCase("100") && result.equalsIgnoreCase("success") ) {

                        if (response.toLowerCase().contains("success")) {



                            // Queues the server message twice, as h goes from 0 to 1.
                            while (h<2) {
                                Toasty.success(getApplicationContext(), ""+message, Toast.LENGTH_LONG, true).show();
                                h++;
                            }

                            // Save the VIP subscription for the signed-in user
                            if (firebaseAuth.getCurrentUser() != null) {




                                String user_id = firebaseAuth.getCurrentUser().getUid();

                                // The payment HUD is swapped for a processing HUD kept in a local
                                // final variable, so the Firestore callback can dismiss it
                                // whatever progressHud later points to.
                                if (progressHud != null) progressHud.dismiss();
                                final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPCmNew3.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel("Processing ... ")
                                        .setCancellable(false)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f)
                                        .show();

                                // txRef, charged_fee and diff_timestamp are written as empty
                                // strings; paid_timestamp and last_login are filled in by the
                                // Firestore server clock.
                                Map<String, Object> userMap = new HashMap<>();

                                userMap.put("user_id", user_id);
                                userMap.put("paid_timestamp", FieldValue.serverTimestamp());
                                userMap.put("transaction_type", "XAF");

                                userMap.put("transaction_id", refId);
                                userMap.put("txRef", "");

                                userMap.put("amount", amountTil.getText().toString());
                                userMap.put("charged_fee", "");

                                userMap.put("phone_number", phoneTil.getText().toString());
                                userMap.put("status", "active");
                                userMap.put("diff_timestamp", "");

                                userMap.put("last_login", FieldValue.serverTimestamp());
                                //1 day, 7 days, 14 days, 30 days
                                if (isMonth) {
                                    userMap.put("expiry_timestamp", 1);
                                    userMap.put("days_left", 30); // 30 days left after payment
                                }
                                if (isWeek) {
                                    userMap.put("expiry_timestamp", 2);
                                    userMap.put("days_left", 7); // 7 days left after payment
                                }
                                if (isFortnight) {
                                    userMap.put("expiry_timestamp", 3);
                                    userMap.put("days_left", 14); // 14 days left after payment
                                }
                                if (isDay) {
                                    userMap.put("expiry_timestamp", 4);
                                    userMap.put("days_left", 1); // 1 day left after payment
                                }


                                // set replaces the whole document keyed by the user id, so a
                                // renewal overwrites every earlier field rather than merging with
                                // them.
                                firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).set(userMap)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {

                                                if(task.isSuccessful()) {
                                                    Toasty.success(tap2paypdtnActivityVIPCmNew3.this, "VIP Subscription successfully, App is Updating Now... ", Toast.LENGTH_LONG, true).show();
                                                    // Keeps the processing HUD up for 6000 ms after the
                                                    // success toast, then uses ProcessPhoenix to restart
                                                    // the process with MainActivity as the first screen.
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            processingHud.dismiss();
                                                            Intent intent = new Intent(tap2paypdtnActivityVIPCmNew3.this, MainActivity.class);
                                                            ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPCmNew3.this, intent);
                                                        }
                                                    }, 6000);

                                                }else {
                                                    // On a failed write the payment has already
                                                    // succeeded, but nothing is stored; the user only
                                                    // sees the Firestore error text.
                                                    processingHud.dismiss();
                                                    String error= task.getException().getMessage();
                                                    Toasty.error(getApplicationContext(), "Error: "+error, Toast.LENGTH_LONG, true).show();

                                                }
                                            }
                                        });


                            }

                        } else{
                            // The three short codes in this method tell apart which check failed:
                            // this one, an unmatched reply containing "incorrect", and any other
                            // unmatched reply.
                            Toasty.error(getApplicationContext(), "Error: Code S909", Toast.LENGTH_LONG, true).show();
                            if (progressHud != null) progressHud.dismiss();
                        }


                    } else {
                        // A non-success reply is shown only when its ref_id equals refId; in that
                        // case the message is queued three times as i goes from 0 to 2.
                        if(ref_id.equalsIgnoreCase("" + refId))
                        {
                            while (i<3) {
                                Toasty.warning(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                                i++;
                            }

                            if (progressHud != null) progressHud.dismiss();
                        }

                    }

                } catch (final JSONException e) {
                    e.printStackTrace();

                }

            }

            else{
                // Reached when the reply does not contain refId; only the word "incorrect" picks
                // the first code, and any other text gets the second.
                if (response.toLowerCase().contains("incorrect") ) {

                    if (progressHud != null) progressHud.dismiss();
                    Toasty.error(getApplicationContext(), "Error: Code A909", Toast.LENGTH_LONG, true).show();

                }
                else {
                    if (progressHud != null) progressHud.dismiss();
                    Toasty.error(getApplicationContext(), "Error: Code X909", Toast.LENGTH_LONG, true).show();

                }
            }



        }

        @Override
        protected void onCancelled() {
            // Mirrors the end of onPostExecute: drops the task reference and dismisses the payment
            // HUD if it still exists.
            paymentTask = null;
            if (progressHud != null) progressHud.dismiss();
        }
    }

}
