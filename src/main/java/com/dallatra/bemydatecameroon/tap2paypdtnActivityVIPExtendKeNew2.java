/*
 * Lets a signed-in user pay by mobile money to extend a VIP subscription, then moves the
 * subscription's expiry forward in Firestore. onCreate loads the payment token and the fee for
 * each period from the payments/constants document and preselects the seven-day plan. After that,
 * the radio group keeps the amount field, the price text and five selection flags in step. The pay
 * button checks the amount and the phone number, builds a JSON request with a fresh random
 * reference id, and runs PaymentRequestTask off the main thread. If the server's reply echoes that
 * reference and reports success, the task stamps a server time on the user's VIPPaidSubscribers
 * document, reads it back, and writes an expiry made from that time, the chosen period and the
 * days already left.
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
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;

/**
 * State is shared through plain fields: the Firestore price callback and the radio listener write
 * the fee strings and flags, and the final Firestore callback of PaymentRequestTask reads them.
 */
public class tap2paypdtnActivityVIPExtendKeNew2 extends AppCompatActivity  {
    KProgressHUD progressDialog;
    ApiClient networkClient;
    NetworkChecker connectivityChecker;
    /**
     * Holds the chosen period plus the remaining days, in milliseconds. It is assigned only in the
     * last Firestore read callback, and only when one selection flag is true; otherwise it keeps
     * its earlier value, which starts at 0.
     */
    long subscriptionMillis;
    private RadioButton radioButton;
    private RadioGroup radioGroup;
    private RadioButton radioDay;
    private RadioButton radioWeek;
    private RadioButton radioFortnight;
    private RadioButton radioMonth;
    private RadioButton radioNintydays;
    private TextView phone_verification,payment_instructions;
    String paymentId;
    /**
     * Read from payments/constants and passed as the third argument of every sendRequest call, so
     * a payment sent before the constants load carries a null token.
     */
    String paymentToken;
    /**
     * These are text copies of the Firestore values. The fees go both into the price line and into
     * the amount field; the savings strings are only shown.
     */
    String dayFee,weekFee,fortnightFee,monthFee,ninetyDaysFee,weekSavings,fortnightSavings,monthSavings,ninetyDaysSavings;
    /**
     * After prices load, and after every radio change, exactly one of these is true; before that,
     * all are false. Only the flags, not the amount, decide how many days the expiry gains.
     */
    Boolean isDaySelected = false, isWeekSelected = false,isFortnightSelected = false,isMonthSelected = false, isNinetyDaysSelected = false;
    /**
     * A new random UUID is made for each payment attempt; the task accepts a reply only if it
     * contains this value.
     */
    String referenceId;
    private StorageReference storageReference;
    private FirebaseFirestore firebaseFirestore;
    ScrollView scrollView;
    ProgressBar progressBar;
    Map<String,String> extras = new HashMap<>();
    Boolean isConnected = false;
    Calendar calendar = Calendar.getInstance();
    /**
     * Keep track of the payment task.
     */
    PaymentRequestTask paymentTask;
    /**
     * These three are captured when the pay button is clicked; phoneNumber is later rewritten into
     * its 254-prefixed form before sending.
     */
    String amount;
    String phoneNumber;
    String message;
    Button saveButton;
    Spinner networkSpinner;
    private EditText phoneTil;
    private FirebaseAuth firebaseAuth;
    private EditText amountTil;
    Map<String,String> pendingParams = new HashMap<>();
    Map<String,String> headers = new HashMap<>();
    private SessionManager session;
    private String mToken,mtn_username;
    private static final String TAG = tap2paypdtnActivityVIPExtendKeNew2.class.getSimpleName();
    Pattern mobileNumberPattern = Pattern.compile("^07[6-8]\\d{7}$");

    /**
     * Exactly "011" followed by seven digits, ten characters in all, for example 0111234567.
     */
    Pattern landlinePattern = Pattern.compile("^011\\d{7}$");
    /**
     * Ten-digit numbers whose third digit is 0, 1, 2 or 9, for example 0712345678.
     */
    Pattern primaryNetworkPattern = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    /**
     * Numbers starting 074, then one of 0, 1, 2, 3, 5, 6 or 8, then six digits, for example
     * 0740123456.
     */
    Pattern secondaryNetworkPattern = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    /**
     * Numbers starting 0757, 0758 or 0759, then six digits, for example 0758123456.
     */
    Pattern tertiaryNetworkPattern = Pattern.compile("^075[7||8||9]\\d{6}$");
    /**
     * Numbers starting 0768 or 0769, then six digits, for example 0769123456.
     */
    Pattern quaternaryNetworkPattern = Pattern.compile("^076[8||9]\\d{6}$");

    /**
     * Static so it can take any activity; the pay handler calls it before validation so error
     * popups on the fields are not hidden behind the keyboard.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The decor view carries the window token even when no view has focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_extend);
        Objects.requireNonNull(getWindow()).setSoftInputMode(SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);



        ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitle =  toolbar.findViewById(R.id.toolbar_title);


        connectivityChecker = new NetworkChecker(this);
        networkClient = new ApiClient(this);
        // This is only a first reading; the pay handler checks connectivity again just before
        // sending.
        isConnected = connectivityChecker.isConnected();

        // The non-cancellable HUD blocks the screen until the price read finishes on either
        // branch. If no user is signed in, it is dismissed at once.
        progressDialog = KProgressHUD.create(tap2paypdtnActivityVIPExtendKeNew2.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(.5f)
                .show();

        InternetChecker checker = new InternetChecker(tap2paypdtnActivityVIPExtendKeNew2.this);
        checker.showNoInternetDialog();


        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());

        saveButton =  findViewById(R.id.btnSave);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        payment_instructions = findViewById(R.id.payment_instructions);
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);
        // The spinner is fixed at position 1 of the network list and disabled, so the user cannot
        // pick another network; the pay handler never reads its value.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ke_mobile_money_networks, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        networkSpinner.setSelection(1);

        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);
        radioNintydays = findViewById(R.id.radionintydays);



        actionBar.setDisplayShowCustomEnabled(true);
        final FancyAlertDialog.Builder alertDialog;

        // The instructions dialog is built once and reused: it is shown on open and again each
        // time the instructions link is tapped. Its positive button moves focus to the phone
        // field.
        alertDialog = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)

                .setImageRecourse(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mpesapaymentinstructions)
                .setPositiveButtonText("OKAY, NOTED.")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void OnClick(View view, Dialog dialog) {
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


        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateandTime = df.format(c.getTime());


        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Prices load only for a signed-in user. Without one, the HUD is dismissed and the fee
        // fields stay null, so the radio buttons would write "null" into the amount field.
        if ((firebaseAuth.getCurrentUser() != null))
        {
            String user_id = firebaseAuth.getCurrentUser().getUid();
                // The constants document supplies the token and all fees in one read. The callback
                // runs on the main thread, so it can update views directly.
                firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()){
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()){

                                paymentId = String.valueOf(Objects.requireNonNull(document.getData()).get("payment_id"));
                                paymentToken =  String.valueOf(Objects.requireNonNull(document.getData()).get("payment_token"));



                                dayFee = String.valueOf(Objects.requireNonNull(document.getData()).get("ke_day_vip_fee"));
                                weekFee = String.valueOf(Objects.requireNonNull(document.getData()).get("ke_new_week_vip_fee"));
                                fortnightFee = String.valueOf(Objects.requireNonNull(document.getData()).get("ke_fortnight_vip_fee"));
                                monthFee = String.valueOf(Objects.requireNonNull(document.getData()).get("ke_new_month_vip_fee"));
                                ninetyDaysFee = String.valueOf(Objects.requireNonNull(document.getData()).get("ke_nintydays_vip_fee"));

                                weekSavings = String.valueOf(Objects.requireNonNull(document.getData()).get("ke_save_week"));
                                fortnightSavings = String.valueOf(Objects.requireNonNull(document.getData()).get("ke_save_fortnight"));
                                monthSavings = String.valueOf(Objects.requireNonNull(document.getData()).get("ke_save_month"));
                                ninetyDaysSavings = String.valueOf(Objects.requireNonNull(document.getData()).get("ke_save_nintydays"));

                                // This repeats the radioWeek case of the listener below, making
                                // the seven-day plan the starting selection.
                                phone_verification.setText("Service Charge + \n 7 days Subscription of KES "+ weekFee+"\n "+ weekSavings );
                                amountTil.setText(weekFee);
                                isDaySelected = false;
                                isWeekSelected = true;
                                isFortnightSelected = false;
                                isMonthSelected = false;
                                isNinetyDaysSelected = false;
                                // The pay button is made visible only here, after the constants
                                // read succeeds and the fields are filled.
                                saveButton.setVisibility(View.VISIBLE);


                            } else {
                                Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                            }
                        } else {
                            Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                        }
                        // This runs after both success and failure, so the loading HUD never
                        // outlives the read.
                        if (progressDialog != null) progressDialog.dismiss();



                    }
                });




        } else {
            progressDialog.dismiss();
        }


        // Each case writes the price text, copies the matching fee into the amount field and
        // raises exactly one flag. The one-day case has no savings line.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch(checkedId){
                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + \n 1 day Subscription of KES "+dayFee );
                        amountTil.setText(dayFee);
                        isDaySelected = true;
                        isWeekSelected = false;
                        isFortnightSelected = false;
                        isMonthSelected = false;
                        isNinetyDaysSelected = false;
                        break;
                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + \n 7 days Subscription of KES "+ weekFee+"\n "+ weekSavings );
                        amountTil.setText(weekFee);
                        isDaySelected = false;
                        isWeekSelected = true;
                        isFortnightSelected = false;
                        isMonthSelected = false;
                        isNinetyDaysSelected = false;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n 14 days Subscription of KES "+ fortnightFee+"\n "+ fortnightSavings );
                        amountTil.setText(fortnightFee);
                        isDaySelected = false;
                        isWeekSelected = false;
                        isFortnightSelected = true;
                        isMonthSelected = false;
                        isNinetyDaysSelected = false;
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n 30 days Subscription of KES "+ monthFee+"\n "+ monthSavings );
                        amountTil.setText(monthFee);
                        isDaySelected = false;
                        isWeekSelected = false;
                        isFortnightSelected = false;
                        isMonthSelected = true;
                        isNinetyDaysSelected = false;
                        break;
                    case R.id.radionintydays:
                        phone_verification.setText("Service Charge + \n 90 days Subscription of KES "+ ninetyDaysFee+"\n "+ ninetyDaysSavings );
                        amountTil.setText(ninetyDaysFee);
                        isDaySelected = false;
                        isWeekSelected = false;
                        isFortnightSelected = false;
                        isMonthSelected = false;
                        isNinetyDaysSelected = true;
                        break;
                }
            }
        });



        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amount sent is whatever the field holds at click time, not the fee field
                // directly.
                amount = Objects.requireNonNull(amountTil.getText()).toString();
                phoneNumber = phoneTil.getText().toString();
                message = "";

                boolean cancel = false;
                View focusView = null;
                hideKeyboard(tap2paypdtnActivityVIPExtendKeNew2.this);
                // Check for a valid amount and phone number.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }

                // All five matchers read the raw field text. Empty text matches none of them, so
                // an empty phone also gets the pattern error, which replaces the required-field
                // message.
                Matcher matcher = landlinePattern.matcher(phoneTil.getText().toString());
                Matcher matcher2 = primaryNetworkPattern.matcher(phoneTil.getText().toString());
                Matcher matcher3 = secondaryNetworkPattern.matcher(phoneTil.getText().toString());
                Matcher matcher4 = tertiaryNetworkPattern.matcher(phoneTil.getText().toString());
                Matcher matcher5 = quaternaryNetworkPattern.matcher(phoneTil.getText().toString());

                if(!matcher.matches() && !matcher2.matches()  && !matcher3.matches() && !matcher4.matches() && !matcher5.matches()) {
                    phoneTil.setError("Enter a valid Mpesa number");
                    focusView = phoneTil;
                    cancel = true;
                }



                if (cancel) {
                    // There was an error; don't attempt to make a payment and focus the
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Connectivity is checked again here so a connection lost after opening is
                    // caught before the HUD and the task start.
                    isConnected = connectivityChecker.isConnected();
                    if(isConnected==false){
                        networkClient.showAlert("Internet Connection","Internet is Required!");
                    }else {
                        JSONObject params = new JSONObject();

                        try {

                            params.put("amount",amount);
                            // Every number that passes the patterns starts with 0, so this branch
                            // always runs and partyId is always set. replaceFirst swaps only the
                            // leading zero: 0712345678 becomes 254712345678.
                            if (phoneNumber.startsWith("0")) {
                                phoneNumber = phoneNumber.replaceFirst("(0)", "254");
                                params.put("partyId",phoneNumber);
                            }
                            params.put("payeeNote","SamplePay");
                            params.put("payerMessage","SamplePay");
                            // A new reference is made for each click, so a reply left over from an
                            // earlier attempt will not contain it.
                            UUID uuid =  UUID.randomUUID();
                            referenceId = String.valueOf(uuid);
                            params.put("ref_id",referenceId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // This replaces the loading HUD reference. The new HUD cannot be cancelled
                        // and stays until onPostExecute or onCancelled dismisses it.
                        progressDialog = KProgressHUD.create(tap2paypdtnActivityVIPExtendKeNew2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(.5f)
                                .show();

                        // Each click makes a new task object, because an AsyncTask instance can be
                        // executed only once.
                        paymentTask = new PaymentRequestTask(params);
                        paymentTask.execute((Void) null);

                    }
                }
            }
        });
    }

    /**
     * Sends the payment request and extends the VIP subscription when it succeeds.
     */
    public class PaymentRequestTask extends AsyncTask<Void, Void, String> {
        /**
         * The JSON request built by the click handler: amount, partyId, the notes and ref_id.
         */
        JSONObject payload;

        PaymentRequestTask(JSONObject payload) {
            this.payload = payload;
        }



        @Override
        protected String doInBackground(Void... params) {
            // The network call runs on the background thread. Its string reply, or null, is handed
            // to onPostExecute on the main thread.
            return networkClient.sendRequest(this.payload,"kecollect2",paymentToken);
        }

        @Override
        protected void onPostExecute(final String success) {

            // The field is cleared first, so it never points at a finished task, whatever branch
            // follows.
            paymentTask = null;
            if (success == null) {
                if (progressDialog != null) progressDialog.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            // UUID.toString produces lowercase hex, so lowercasing the reply cannot hide the
            // reference. A reply without it goes to the else branch and is shown raw as an error.
            if(success.toLowerCase().contains(referenceId)) {
                // Any occurrence of "success" in the lowercased reply counts. Otherwise the reply
                // text itself is shown as the error.
                if (success.toLowerCase().contains("success"))
                {
                    if ((firebaseAuth.getCurrentUser() != null)) {
                        String user_id = firebaseAuth.getCurrentUser().getUid();

                        if (progressDialog != null) progressDialog.dismiss();
                        // This HUD is kept in a final local so the nested Firestore callbacks can
                        // dismiss it on each outcome.
                        final KProgressHUD processingDialog = KProgressHUD.create(tap2paypdtnActivityVIPExtendKeNew2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(.5f)
                                .show();


                        Map<String, Object> ads = new HashMap<>();
                        ads.put("user_id", user_id);
                        // serverTimestamp makes Firestore fill in its own clock, so the expiry
                        // does not depend on the device's time. update fails if the user's
                        // document does not exist, which leads to the error branch at the end.
                        ads.put("paid_timestamp", FieldValue.serverTimestamp());
                        firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).update(ads)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            // The document is read back because the server
                                            // timestamp is only known once the write has been
                                            // applied; the read returns the real value.
                                            firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    if (task.isSuccessful()){
                                                        DocumentSnapshot document = task.getResult();
                                                        if (document.exists()) {


                                                            long dateInMillis = Objects.requireNonNull(document.getTimestamp("paid_timestamp")).toDate().getTime();

                                                            // Firestore returns whole numbers as Long, so a
                                                            // stored integer days_left unboxes here. The cast
                                                            // fails if the field holds another number type.
                                                            long subscriptionDaysleft = (long) Objects.requireNonNull(document.getData()).get("days_left");

                                                            // Converts days into milliseconds: 3 days gives 3 ×
                                                            // 86400000 = 259200000.
                                                            long subscriptionDaysleftMillis = (subscriptionDaysleft * 86400000L);


                                                            // Each constant is days × 86400000: 90 gives
                                                            // 7776000000, 30 gives 2592000000, 7 gives
                                                            // 604800000, 14 gives 1209600000 and 1 gives
                                                            // 86400000. Only the branch of the single true flag
                                                            // takes effect.
                                                            if (isNinetyDaysSelected) {
                                                                subscriptionMillis = 7776000000L+subscriptionDaysleftMillis;
                                                            }
                                                            if (isMonthSelected) {
                                                                subscriptionMillis = 2592000000L+subscriptionDaysleftMillis;
                                                            }
                                                            if (isWeekSelected) {
                                                                subscriptionMillis = 604800000L+subscriptionDaysleftMillis;
                                                            }

                                                            if (isFortnightSelected) {
                                                                subscriptionMillis = 1209600000L+subscriptionDaysleftMillis;
                                                            }
                                                            if (isDaySelected) {
                                                                subscriptionMillis = 86400000L+subscriptionDaysleftMillis;
                                                            }


                                                            Map<String, Object> expiryData = new HashMap<>();
                                                            // Worked example: a week with days_left 3 gives
                                                            // 604800000 + 259200000 = 864000000, so the expiry
                                                            // is ten days after paid_timestamp. It is stored as
                                                            // plain epoch milliseconds, not as a Timestamp.
                                                            expiryData.put("expiry_timestamp", dateInMillis + subscriptionMillis);
                                                            firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).update(expiryData)
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            if (task.isSuccessful()) {

                                                                                Toasty.success(tap2paypdtnActivityVIPExtendKeNew2.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();
                                                                                Intent intent = new Intent(tap2paypdtnActivityVIPExtendKeNew2.this, MainActivity.class);
                                                                                // CLEAR_TOP removes the activities above an existing
                                                                                // MainActivity in the back stack, and finish closes
                                                                                // this screen so Back does not return to the payment
                                                                                // form.
                                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                startActivity(intent);
                                                                                finish();
                                                                                processingDialog.dismiss();

                                                                            } else {


                                                                                processingDialog.dismiss();
                                                                                String error = task.getException().getMessage();
                                                                                Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                            }
                                                                        }
                                                                    });
                                                        }
                                                    }else{

                                                        // The read of the stamped document failed, so no
                                                        // expiry is written. The paid_timestamp update has
                                                        // already been applied at this point.
                                                        String error = task.getException().getMessage();
                                                        Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();

                                                        processingDialog.dismiss();

                                                    }
                                                }
                                            });
                                        } else {
                                            // The paid_timestamp update itself failed, for example
                                            // when the document is missing, so nothing else is
                                            // read or written.
                                            processingDialog.dismiss();
                                            String error = task.getException().getMessage();
                                            Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                        }
                                    }
                                });

                    }

                } else {
                    Toasty.error(getApplicationContext(), success, Toast.LENGTH_LONG, true).show();
                    if (progressDialog != null) progressDialog.dismiss();
                }
            }
           else {

                if (success.toLowerCase().contains("incorrect"))
                {
                }
                if (progressDialog != null) progressDialog.dismiss();
                // The reply did not contain this attempt's reference, so its raw text is shown to
                // the user.
                Toasty.error(getApplicationContext(), success, Toast.LENGTH_LONG, true).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Mirrors onPostExecute's cleanup, so the non-cancellable HUD is also released when
            // the task is cancelled.
            paymentTask = null;

            if (progressDialog != null) progressDialog.dismiss();
        }
    }



    @Override
    protected void onDestroy() {
        // The HUD is dismissed here so its window is not left attached to a destroyed activity;
        // the reference is then cleared so later task callbacks skip it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow simply closes this screen, returning to whatever opened it.
        if(id == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
