/*
 * Lets a signed-in user pick a VIP extension period, pay it by mobile money, and then push their
 * subscription expiry forward in Firestore. onCreate loads the token and the per-period fees from
 * the payments/constants document, fills the labels, and only then reveals the submit button. The
 * radio listener keeps one period flag true and copies that period's fee into the amount field.
 * Submit validates the network, amount and phone, builds a JSON request with a fresh random
 * ref_id, and runs PaymentTask off the main thread. On success PaymentTask stamps paid_timestamp,
 * reads it back with days_left, writes expiry_timestamp and returns to MainActivity, sharing
 * providerId, refId, paymentToken, the flags and progressHud with the other callbacks.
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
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

public class tap2paypdtnActivityVIPExtendCmNew3 extends AppCompatActivity {
    private static final String TAG = "tap2paypdtnActivityVIPExtendCmNew3";
    ProgressBar progressBar;
    ScrollView scrollView;
    /**
     * Holds the network code sent as provider_id; the text "null" marks that no network is chosen
     * and makes submit refuse.
     */
    String providerId;
    private String mToken;
    String amount, phoneNumber;
    /**
     * Random UUID string made on each submit; PaymentTask acts on a reply only if its text
     * contains this value and its ref_id field equals it.
     */
    String refId;
    private TextView payment_instructions,phone_verification;
    ApiClient paymentApi;
    KProgressHUD progressHud;
    Spinner networkSpinner;
    NetworkChecker networkChecker;

    String dayFee,weekFee,fortnightFee,monthFee,ninetyDayFee;
    String weekSaving,fortnightSaving,monthSaving,ninetyDaySaving;
    /**
     * After the prices load, the load and the radio listener keep exactly one of these true; the
     * success path reads them to choose how many days to add.
     */
    Boolean isDaySubscription=false,isWeekSubscription=false,isFortnightSubscription=false,isMonthSubscription=false,isNinetyDaySubscription=false;
    /**
     * Milliseconds added to the paid time: the chosen period plus the days still left on the
     * record.
     */
    long subscriptionOffset;


    private EditText amountTil;
    private EditText phoneTil;
    private RadioGroup radioGroup;
    private RadioButton radioButton,radioDay,radioWeek,radioFortnight,radioMonth,radioNintydays;


    private SessionManager session;
    //Firebase
    private FirebaseAuth firebaseAuth;
    private String mtn_username;
    private StorageReference storageReference;
    private FirebaseFirestore firebaseFirestore;
    String pendingError;
    Button submitButton;
    /**
     * Read from the constants document; paymentToken is passed to the payment request, so a submit
     * depends on that load having finished.
     */
    String paymentToken,paymentId;
    /**
     * Set while a request runs and cleared again in onPostExecute and onCancelled.
     */
    PaymentTask paymentTask;
    Map<String,String> pendingParams=new HashMap<>();
    Boolean internetAvailable=false;
    /**
     * Uses the decor view's window token, so the keyboard hides whichever view currently has
     * focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
    Calendar calendar=Calendar.getInstance();
    Map<String,String> extraParams=new HashMap<>();
    Map<String,String> extraValues=new HashMap<>();
    /**
     * Needs nine characters: one from the bracket class, then eight digits; 650000000 passes,
     * while 65000000 (eight digits) or a number starting with 0 fails.
     */
    Pattern phonePattern=Pattern.compile("^[1||2||3||4||5||6||7||8||9]\\d{8}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_extend);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //keep the keyboard hidden on start
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
        //set payment api
        networkChecker = new NetworkChecker(this);
        paymentApi = new ApiClient(this);
        // Connectivity at start-up only; submit checks it again because it may have changed since.
        internetAvailable = networkChecker.isConnected();

        // Blocking spinner while prices load; it is dismissed when the constants read completes,
        // or right away when no user is signed in.
        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendCmNew3.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();
        new InternetChecker(this).showNoInternetDialog();

        //Firebase
        firebaseAuth=FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        //end firebase


        session = new SessionManager(getApplicationContext());

        submitButton = findViewById(R.id.btnSave);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        payment_instructions= findViewById(R.id.payment_instructions);
        // Underlining the whole text makes the instructions line read as a tappable link.
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);
        //setup spinner
        ArrayAdapter<CharSequence> networkAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.cm_mobile_money_networks3, R.layout.spinner_item);
        networkAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkAdapter);
        // Starts with no network chosen, so submit refuses until the user picks one.
        providerId ="null";
        networkSpinner.setSelection(0);
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                     @Override
                                                     public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                                         // Positions 1 and 2 map to provider ids and position
                                                         // 0 resets to the "null" marker; any other position
                                                         // leaves the previous value.
                                                         if(pos==0){
                                                             providerId ="null";
                                                         }
                                                         if(pos==1){
                                                             providerId ="mtn_cm";
                                                         }
                                                         if(pos==2){
                                                             providerId ="orange_cm";
                                                         }
                                                     }

                                                     @Override
                                                     public void onNothingSelected(AdapterView<?> parent) {
                                                         providerId ="null";
                                                     }

                                                 }
        );


        radioGroup = findViewById(R.id.radio);
        radioDay=findViewById(R.id.radioDay);
        radioWeek=findViewById(R.id.radioWeek);
        radioFortnight=findViewById(R.id.radiofortnight);
        radioMonth=findViewById(R.id.radioMonth);
        radioNintydays=findViewById(R.id.radionintydays);
        actionBar.setDisplayShowCustomEnabled(true);
        // Built once and reused: shown at once on opening and again whenever the instructions link
        // is tapped; its button moves focus to the phone field.
        final FancyAlertDialog.Builder paymentInstructionDialog=new FancyAlertDialog.Builder(tap2paypdtnActivityVIPExtendCmNew3.this) .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mainpaymentinstructions)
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
        paymentInstructionDialog.show();
        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                paymentInstructionDialog.show();
            }
        });

        Calendar calendar=Calendar.getInstance();
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");

        String regDate=simpleDateFormat.format(calendar.getTime());
        firebaseAuth=FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Prices are loaded only for a signed-in user; without one the spinner is dismissed and
        // the submit button is not revealed here.
        if(firebaseAuth.getCurrentUser()!=null){
            String userId=firebaseAuth.getCurrentUser().getUid();

            // This document supplies the payment token plus the fee and saving text for each
            // period.
            firebaseFirestore.collection("payments").document("constants")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if(task.isSuccessful()){
                                DocumentSnapshot documentSnapshot=task.getResult();
                                if(documentSnapshot.exists()){
                                    // String.valueOf turns a missing field into the text "null",
                                    // which would then show in the labels and the amount field.
                                    paymentId=String.valueOf(documentSnapshot.getData().get("payment_id"));
                                    paymentToken=String.valueOf(documentSnapshot.getData().get("payment_token"));

                                    dayFee=String.valueOf(documentSnapshot.getData().get("cm_day_vip_fee"));
                                    weekFee=String.valueOf(documentSnapshot.getData().get("cm_new_week_vip_fee"));
                                    fortnightFee=String.valueOf(documentSnapshot.getData().get("cm_fortnight_vip_fee"));
                                    monthFee=String.valueOf(documentSnapshot.getData().get("cm_new_month_vip_fee"));
                                    ninetyDayFee=String.valueOf(documentSnapshot.getData().get("cm_nintydays_vip_fee"));

                                    weekSaving=String.valueOf(documentSnapshot.getData().get("cm_save_week"));
                                    fortnightSaving=String.valueOf(documentSnapshot.getData().get("cm_save_fortnight"));
                                    monthSaving= String.valueOf(documentSnapshot.getData().get("cm_save_month"));
                                    ninetyDaySaving=String.valueOf(documentSnapshot.getData().get("cm_save_nintydays"));
                                    // The week plan is the default until the user picks another
                                    // option: its label, fee and flag are set here.
                                    phone_verification.setText("Service Charge + \n 7 days Subscription of XAF "+weekFee+"\n "+weekSaving);
                                    amountTil.setText(weekFee);
                                    isDaySubscription=false;
                                    isWeekSubscription=true;
                                    isMonthSubscription=false;
                                    isFortnightSubscription=false;
                                    isNinetyDaySubscription=false;
                                    // The button appears only after the fees and paymentToken are
                                    // in place, so a submit never runs with empty prices.
                                    submitButton.setVisibility(View.VISIBLE);

                                } else {
                                    Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                                }

                            } else {
                                Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                            }
                            // Dismissed on every outcome so the non-cancellable spinner never
                            // stays up after the read.
                            if (progressHud != null) progressHud.dismiss();
                        }
                    });

        } else {
            progressHud.dismiss();
        }




        // Each option rewrites the label and the amount and sets only its own flag; the flag, not
        // the amount, later decides how many days the extension adds.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find which radio button is selected
                switch (checkedId) {
                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + \n 1 day Subscription of XAF "+dayFee);
                        amountTil.setText(dayFee);
                        isDaySubscription=true;
                        isWeekSubscription=false;
                        isFortnightSubscription=false;
                        isMonthSubscription=false;
                        isNinetyDaySubscription=false;
                        break;
                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + \n 7 days Subscription of XAF "+weekFee+"\n "+weekSaving);
                        amountTil.setText(weekFee);
                        isDaySubscription=false;
                        isWeekSubscription=true;
                        isFortnightSubscription=false;
                        isMonthSubscription=false;
                        isNinetyDaySubscription=false;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n 14 days Subscription of XAF "+fortnightFee+"\n "+fortnightSaving);
                        amountTil.setText(fortnightFee);
                        isDaySubscription=false;
                        isWeekSubscription=false;
                        isFortnightSubscription=true;
                        isMonthSubscription=false;
                        isNinetyDaySubscription=false;
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n 30 days Subscription of XAF "+monthFee+"\n "+monthSaving);
                        amountTil.setText(monthFee);
                        isDaySubscription=false;
                        isWeekSubscription=false;
                        isFortnightSubscription=false;
                        isMonthSubscription=true;
                        isNinetyDaySubscription=false;
                        break;
                    case R.id.radionintydays:
                        phone_verification.setText("Service Charge + \n 90 days Subscription of XAF "+ninetyDayFee+"\n "+ninetyDaySaving);
                        amountTil.setText(ninetyDayFee);
                        isDaySubscription=false;
                        isWeekSubscription=false;
                        isFortnightSubscription=false;
                        isMonthSubscription=false;
                        isNinetyDaySubscription=true;
                        break;

                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Validate Amount Fields
                // Reset errors.
                amount = amountTil.getText().toString();
                // The amount sent is whatever the field holds at submit time; the radio listener
                // fills it, but the user can still edit it.
                phoneNumber = phoneTil.getText().toString();
                pendingError="";

                hideKeyboard(tap2paypdtnActivityVIPExtendCmNew3.this);

                // All checks run even after one fails, so every field gets its error; focusView
                // ends as the last failing field, so the phone wins over the amount.
                boolean cancel = false;
                View focusView = null;

                // Check for an amount.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }
                //check the group of payment service that has a null status
                if(providerId.equalsIgnoreCase("null")){
                    Toasty.normal(getApplicationContext(),"Select a payment mobile network", Toast.LENGTH_LONG).show();
                    cancel = true;
                }
                //check if the input field is empty
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }
                //Check for Regex format of the Phone Number {CM}
                if(!phonePattern.matcher(phoneTil.getText().toString()).matches())
                {
                    phoneTil.setError("Enter a valid Mobile money number.  (e.g. 650000000)" );
                    focusView = phoneTil;
                    cancel = true;
                }
                if( cancel ) {
                    // there was an error; focus the first invalid field
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                }
                else {
                    // Rechecked here because connectivity seen in onCreate may no longer hold.
                    internetAvailable = networkChecker.isConnected();
                    if (!internetAvailable) {
                        paymentApi.showAlert("Internet Connection", "Internet is Required!");
                        return;
                    }
                    JSONObject jsonRequest = new JSONObject();
                    try {
                        // A new ref_id on each submit ties the server's reply to this request.
                        UUID uniqueRefId=UUID.randomUUID();
                        refId=String.valueOf(uniqueRefId);
                        jsonRequest.put("ref_id", refId);
                        jsonRequest.put("provider_id", providerId);
                        // The country code is prefixed, so 650000000 is sent as 237650000000.
                        jsonRequest.put("partyId", "237"+phoneNumber);
                        jsonRequest.put("currency", "XAF");
                        jsonRequest.put("amount", amount);
                        jsonRequest.put("payerMessage", "SamplePay");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Replaces the reference to the loading spinner; this one stays up until
                    // PaymentTask finishes, and onDestroy dismisses whichever is current.
                    progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendCmNew3.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();
                    paymentTask = new PaymentTask(jsonRequest);
                    // The network call runs in doInBackground off the main thread, and its result
                    // comes back on the main thread in onPostExecute.
                    paymentTask.execute((Void) null);

                }
            }
        });
    }



    /**
     * Sends the prepared JSON to the payment API, then on the main thread turns the reply into
     * either a Firestore extension or an error toast.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {

        JSONObject requestBody;

        PaymentTask(JSONObject requestBody) {
            this.requestBody = requestBody;
        }

        @Override
        protected String doInBackground(Void... params) {

            // Uses paymentToken from the constants document and a fixed account string; a null
            // return is handled at the top of onPostExecute.
            return paymentApi.sendRequest(requestBody, "YOUR_DUSUPAY_ACCOUNT", paymentToken);
        }

        @Override
        protected void onPostExecute(final String serverResponse) {
            // Cleared first so the field never points at a finished task.
            paymentTask = null;
            if (serverResponse == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            // the response carries status_code, message, ref_id and response
            if(serverResponse.toLowerCase().contains(refId)){
                try {
                    JSONObject obj = new JSONObject(serverResponse);
                    // getString throws JSONException if any of these four keys is missing, and
                    // that is caught below.
                    String stCode = obj.getString("status_code");
                    String message = obj.getString("message");
                    String receivedRefId = obj.getString("ref_id");
                    String response = obj.getString("response");


                    // Status code 100 together with response success counts as paid; any other mix
                    // goes to the branches below.
                    if (stCode.equalsIgnoreCase("100")&& response.equalsIgnoreCase("success")) {

                        if(serverResponse.toLowerCase().contains("success")) {

                            // The same toast is queued twice, so the message shows two times in a
                            // row.
                            for (int i = 0; i < 2; i++) {
                                Toasty.success(getApplicationContext(), ""+message,Toast.LENGTH_LONG, true).show();
                            }

                            // The payment is recorded only for a signed-in user, since every
                            // Firestore path below uses their uid.
                            if(firebaseAuth.getCurrentUser()!=null){
                                String userId=firebaseAuth.getCurrentUser().getUid();
                                if (progressHud != null) progressHud.dismiss();
                                final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendCmNew3.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel("Processing ... ")
                                        .setCancellable(false)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f)
                                        .show();


                                // The paid time is written as a server timestamp, so it comes from
                                // the server clock rather than the device.
                                final Map<String,Object> vipPaymentUpdate=new HashMap<>();

                                vipPaymentUpdate.put("user_id",userId);
                                vipPaymentUpdate.put("paid_timestamp", FieldValue.serverTimestamp());
                                // Firestore's update fails when the subscriber document does not
                                // exist, so this path only extends an existing VIP record; any
                                // failure shows the error and stops the chain.
                                firebaseFirestore.collection("VIPPaidSubscribers").document(userId).update(vipPaymentUpdate).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if(task.isSuccessful()){
                                            // Read back after the write so that paid_timestamp
                                            // holds the server time it resolved to, along with the
                                            // current days_left.
                                            firebaseFirestore.collection("VIPPaidSubscribers").document(userId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    if(task.isSuccessful()){
                                                        DocumentSnapshot documentSnapshot=task.getResult();
                                                        if(documentSnapshot.exists()){

                                                            long paidTimestamp= (documentSnapshot.getTimestamp("paid_timestamp").toDate().getTime());
                                                            // days_left is a whole number of days turned into
                                                            // milliseconds; for example 3 days gives
                                                            // 3*86,400,000 = 259,200,000.
                                                            long daysLeft= (long) documentSnapshot.getData().get("days_left");
                                                            long daysLeftinMs=daysLeft*24*60*60*1000;


                                                            // Only the true flag sets the offset. The 30 and 90
                                                            // day spans use long literals because 30*86,400,000
                                                            // = 2,592,000,000 exceeds the int range, while 14
                                                            // days, 1,209,600,000, still fits. Week with 3 days
                                                            // left: 604,800,000 + 259,200,000 = 864,000,000 ms.
                                                            if(isNinetyDaySubscription){
                                                                subscriptionOffset=90L*24*60*60*1000+daysLeftinMs;
                                                            }
                                                            if(isMonthSubscription){
                                                                subscriptionOffset=30L*24*60*60*1000+daysLeftinMs;
                                                            }
                                                            if(isWeekSubscription){
                                                                subscriptionOffset=7*24*60*60*1000+daysLeftinMs;
                                                            }
                                                            if(isFortnightSubscription){
                                                                subscriptionOffset=14*24*60*60*1000+daysLeftinMs;
                                                            }
                                                            if(isDaySubscription){
                                                                subscriptionOffset=1*24*60*60*1000+daysLeftinMs;
                                                            }
                                                            Map<String,Object> timerUpdate=new HashMap<>();
                                                            // Expiry is measured from the new paid time plus the
                                                            // remaining days, not from any stored earlier
                                                            // expiry.
                                                            timerUpdate.put("expiry_timestamp",paidTimestamp+subscriptionOffset);

                                                            firebaseFirestore.collection("VIPPaidSubscribers").document(userId).update(timerUpdate)
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            if(task.isSuccessful()){

                                                                                Toasty.success(tap2paypdtnActivityVIPExtendCmNew3.this ,"VIP Subscription extended successfully!",Toast.LENGTH_SHORT,true).show();
                                                                                Intent intent=new Intent(tap2paypdtnActivityVIPExtendCmNew3.this ,MainActivity.class);
                                                                                // CLEAR_TOP brings an existing MainActivity forward
                                                                                // and drops the activities above it; finish then
                                                                                // closes this screen.
                                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                startActivity(intent);
                                                                                finish();
                                                                                processingHud.dismiss();
                                                                            }
                                                                            else{
                                                                                processingHud.dismiss();
                                                                                String error=task.getException().getMessage();
                                                                                Toasty.error(getApplicationContext(),"Error: "+error,Toast.LENGTH_LONG,true).show();

                                                                            }

                                                                        }
                                                                    });


                                                        }
                                                    }
                                                    else{
                                                        String error=task.getException().getMessage();
                                                        Toasty.error(getApplicationContext(),"Error: "+error,Toast.LENGTH_LONG,true).show();
                                                        processingHud.dismiss();
                                                    }
                                                }
                                            });


                                        }
                                        else{
                                            processingHud.dismiss();
                                            String error=task.getException().getMessage();
                                            Toasty.error(getApplicationContext(),"Error: "+error,Toast.LENGTH_LONG,true).show();
                                        }
                                    }
                                });
                            }
                            return;
                        }
                        // Reached only if the raw reply lacks the lowercase word success even
                        // though the parsed response field said success.
                        Toasty.error(getApplicationContext(), "Error: Code S909",Toast.LENGTH_LONG, true).show();
                        if (progressHud != null) progressHud.dismiss();

                    }else  if (!receivedRefId.equalsIgnoreCase(""+refId)) {
                        return;

                    } else{

                        // Any other status for this ref_id shows the server's message three times
                        // as a warning.
                        for (int i = 0; i < 3; i++) {
                            Toasty.warning(getApplicationContext(), ""+message,Toast.LENGTH_LONG, true).show();
                        }
                        if (progressHud != null) progressHud.dismiss();

                    }

                } catch (JSONException e) {
                    // A reply that does not parse as JSON is only logged.
                    e.printStackTrace();
                }

            } else if (serverResponse.toLowerCase().contains("incorrect")){
                //Account for Functional Errors
                if (progressHud != null) progressHud.dismiss();
                // A reply without the ref_id that contains "incorrect" gets this code; every other
                // such reply gets the code below.
                Toasty.error(getApplicationContext(), "Error: Code A909",Toast.LENGTH_LONG, true).show();

            }
            else{
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: Code X909",Toast.LENGTH_LONG, true).show();

            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation clears the task and the spinner the same way a finished request does.
            paymentTask = null;
            if (progressHud != null) progressHud.dismiss();
        }
    }





    @Override
    protected void onDestroy() {
        // The HUD is dismissed before the activity goes away so its window does not outlive it;
        // setting it to null lets the null checks in PaymentTask skip it.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow, enabled in onCreate, simply closes this screen.
        if (id == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
