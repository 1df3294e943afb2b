/*
 * Lets a signed-in user pay for a VIP extension with Ghana mobile money through Flutterwave and
 * then moves the subscription expiry forward in Firestore. onCreate loads prices, keys and
 * currency from the payments/constants document, and the radio group picks a plan by setting the
 * amount field and one of four plan flags. The pay button validates the form, builds a
 * RaveNonUIManager with a fresh transaction reference and charges on the network chosen in the
 * spinner. The payment manager answers through onSuccessful or onError, and both start VerifyTask,
 * which asks the server to verify the reference. On a matching success reply, VerifyTask stamps,
 * reads back and rewrites the subscriber document, in that order. Fields such as transactionRef,
 * currency, the plan flags and progressHud carry state across these asynchronous steps, so the
 * constants must have loaded before a payment is started.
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

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;
import com.flutterwave.raveandroid.rave_presentation.ghmobilemoney.GhanaMobileMoneyPaymentManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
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

import org.json.JSONObject;

/**
 * Registered with GhanaMobileMoneyPaymentManager as its callback, so the payment library reports
 * the charge outcome through the four callback methods below.
 */
public class tap2paypdtnActivityVIPExtendGh extends AppCompatActivity
        implements com.flutterwave.raveandroid.rave_presentation.ghmobilemoney.GhanaMobileMoneyPaymentCallback {
    /**
     * Fresh random UUID per payment attempt; VerifyTask sends it to the server and then requires
     * the reply to contain it before treating the reply as about this payment.
     */
    String transactionRef;
    VerifyTask verifyTask;
    String publicKey,encryptionKey;
    String amount,phone;
    private String mToken;
    Map<String,String> pendingParams = new HashMap<>();
    private static final String TAG ="tap2paypdtnActivityVIPExtendGh" ;
    Button payButton;
    private EditText amountTil,phoneTil,voucherTil;
    Pattern phonePattern = Pattern.compile("^07[6-8]\\d{7}$");
    private TextView phone_verification;
    private RadioGroup radioGroup;
    private RadioButton radioButton;
    Spinner networkSpinner;
    /**
     * Plan prices kept as the text read from the constants document; each is copied into the
     * amount field when its plan is chosen, and later parsed as a double for the charge.
     */
    String dayFee,weekFee,fortnightFee,monthFee;
    private RadioButton radioDay,radioWeek,radioFortnight,radioMonth;
    String paymentId,paymentToken,countryCode,currency;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    String fortnightSavings,weekSavings,monthSavings;
    /**
     * Exactly one flag is true once a plan is set, either by the constants load (day plan) or by
     * the radio listener; VerifyTask reads them to choose how many days to add to the expiry.
     */
    Boolean isDayPlan=false,isWeekPlan=false,isFortnightPlan=false,isMonthPlan=false;
    String voucher;
    ScrollView scrollView;
    NetworkChecker networkChecker;
    Boolean isConnected =false;
    ApiClient apiClient;
    private SessionManager session;
    Calendar calendar = Calendar.getInstance();
    Map<String,String> requestData = new HashMap<String,String>();
    Map<String,String> responseData = new HashMap<String,String>();
    ProgressBar progressBar;
    String pendingMessage;
    String email;
    private String network_username;
    GhanaMobileMoneyPaymentManager paymentManager;
    /**
     * Milliseconds added to the paid timestamp to get the new expiry; it is only assigned inside
     * the plan branches in VerifyTask, so with no flag set it keeps its previous value, which
     * starts at 0.
     */
    long extensionMillis;






    // Verifies the transaction with the server
    @Override
    public void onSuccessful(String message) {
        // Verification depends on transactionRef and currency, both set before the charge starts;
        // a failure while building the JSON is only logged, so the request is still sent with
        // whatever keys were added.
        Log.d("VERIFICATION MESSAGE", message);
        JSONObject request = new JSONObject();

        try {
            request.put("txRef", transactionRef);
            request.put("currency", currency);
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }

        // AsyncTask runs the network call off the UI thread; the task object is stored so its
        // callbacks can clear the reference when done.
        verifyTask = new VerifyTask(request);
        verifyTask.execute((Void) null);


    }

    /**
     * Both UI hooks are only logged, because this screen shows its own KProgressHUD from the pay
     * button until verification ends.
     */
    @Override
    public void showProgressIndicator(boolean showLoader) {
        Log.d("SHOW MESSAGE", "showing " );
    }

    @Override
    public void showAuthenticationWebPage(String message) {
        Log.d("AUTHENTICATION MESSAGE", message);
    }

    // On error the transaction is still verified with the server
    @Override
    public void onError(String errorMessage, String flwRef) {
        // A reported error is still checked with the server, since the final result is decided by
        // the verify reply and not by the library callback.
        Log.d("ERROR MESSAGE", errorMessage);
        JSONObject request = new JSONObject();


        try {
            request.put("txRef", transactionRef);
            // Currency is fixed to GHS here, while onSuccessful uses the currency loaded from the
            // constants document.
            request.put("currency", "GHS");
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }

        verifyTask = new VerifyTask(request);
        verifyTask.execute((Void) null);

    }



    /**
     * Shared "enter your PIN" overlay, created in the pay button handler and dismissed by
     * VerifyTask or onDestroy; it can be null before the first payment attempt.
     */
    KProgressHUD progressHud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_gh);
        // Keeps the keyboard from opening on its own when the form appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar =findViewById(R.id.progressBid1);
        scrollView=findViewById(R.id.scrollViewbid);



        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);



        // Connectivity is read once here and checked again just before charging, since the
        // connection can change while the form is filled.
        networkChecker=new NetworkChecker(this);
        apiClient = new ApiClient(this);
        isConnected = networkChecker.isConnected();
        new InternetChecker(this).showNoInternetDialog();


        firebaseAuth =  FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());



        payButton =findViewById(R.id.btnSave);
        voucherTil=findViewById(R.id.rave_Voucher);
        amountTil =findViewById(R.id.rave_amountTil);
        phone_verification=findViewById(R.id.phone_verification);
        phoneTil= findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);

        // Spinner for selecting the mobile money network
        ArrayAdapter<CharSequence> networks = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.gh_mobile_money_networks, R.layout.spinner_item);
        // The spinner index doubles as the network choice: 0 means nothing picked, 1 charges MTN,
        // 2 charges Tigo, and 3 charges Vodafone and needs a voucher, so the order in
        // gh_mobile_money_networks must match these indices.
        networks.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networks);
        networkSpinner.setSelection(0);
        networkSpinner.setEnabled(true);
        networkSpinner.setClickable(true);
        // Spinner click listener
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                if(position==0)
                {

                    // Only position 3 shows the voucher field; every other position hides it
                    // again, so switching away from Vodafone removes it from view.
                    voucherTil.setVisibility(View.GONE);
                }
                if(position==3)
                {
                    Toasty.normal(getApplicationContext(), "Ensure you fill the Voucher", Toast.LENGTH_LONG).show();
                    voucherTil.setVisibility(View.VISIBLE);
                }
                if(position==2)
                {

                    voucherTil.setVisibility(View.GONE);
                }
                if(position==1)
                {

                    voucherTil.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                Toasty.normal(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
            }
        });





        radioGroup =findViewById(R.id.radio);
        radioDay= findViewById(R.id.radioDay);
        radioWeek= findViewById(R.id.radioWeek);
        radioFortnight= findViewById(R.id.radiofortnight);
        radioMonth= findViewById(R.id.radioMonth);


        // Uses the action bar directly, assuming setSupportActionBar above has made it non-null.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);

        Calendar today = Calendar.getInstance();
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
        String date = format1.format(today.getTime());


        firebaseAuth =  FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        if (firebaseAuth.getCurrentUser() != null) {
            String user_id ;
            user_id=firebaseAuth.getCurrentUser().getUid();

            // Every price, key and currency for this screen comes from one shared document;
            // String.valueOf turns a missing key into the text "null", which would then show in
            // the fee text and amount field.
            DocumentReference docRef = firebaseFirestore.collection("payments").document("constants");
            docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()){
                        DocumentSnapshot document = task.getResult();
                        if(document.exists()){

                            // Each value is read through getData() on every line;
                            // document.exists() above guarantees the map is present.
                            paymentId=String.valueOf(document.getData().get("payment_id"));
                            paymentToken=String.valueOf(document.getData().get("payment_token"));
                            countryCode = String.valueOf(document.getData().get("gh_country_code"));
                            currency = String.valueOf(document.getData().get("gh_currency"));
                            encryptionKey=String.valueOf(document.getData().get("ekey"));
                            publicKey=String.valueOf(document.getData().get("pkey"));
                            email = String.valueOf(document.getData().get("email"));
                            dayFee = String.valueOf(document.getData().get("gh_day_vip_fee"));
                            weekFee = String.valueOf(document.getData().get("gh_new_week_vip_fee"));
                            fortnightFee= String.valueOf(document.getData().get("gh_fortnight_vip_fee"));
                            monthFee = String.valueOf(document.getData().get("gh_new_month_vip_fee"));

                            weekSavings=String.valueOf(document.getData().get("gh_save_week"));
                            fortnightSavings=String.valueOf(document.getData().get("gh_save_fortnight"));
                            monthSavings=String.valueOf(document.getData().get("gh_save_month"));


                            // The day plan is preselected as soon as the constants arrive,
                            // matching the flags set just below, so a payment can be made without
                            // touching the radio group.
                            phone_verification.setText("Service Charge + \n 1 day Subscription of GHS "+dayFee);
                            amountTil.setText(dayFee);

                            isDayPlan =true;
                            isWeekPlan =false;
                            isMonthPlan =false;
                            isFortnightPlan =false;
                            payButton.setVisibility(View.VISIBLE);


                        }
                    }
                }
            });




        }





        // Each case rewrites the fee text, the amount field and all four flags together, so
        // exactly one plan flag stays true; for example, choosing radioWeek puts weekFee in the
        // amount field and sets only isWeekPlan.
        radioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Fees and savings are the values from the constants load; a plan picked before
                // that load completes shows and uses null.
                switch(checkedId){
                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + \n 1 day Subscription of GHS "+dayFee);
                        amountTil.setText(dayFee);
                        isDayPlan =true;
                        isWeekPlan =false;
                        isMonthPlan =false;
                        isFortnightPlan =false;
                        break;

                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + \n 7 days Subscription of GHS "+weekFee+" \n"+weekSavings);
                        amountTil.setText(weekFee);
                        isDayPlan =false;
                        isWeekPlan =true;
                        isMonthPlan =false;
                        isFortnightPlan =false;

                        break;

                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n 14 days Subscription of GHS "+fortnightFee+"\n "+fortnightSavings);
                        amountTil.setText(fortnightFee);
                        isDayPlan =false;
                        isWeekPlan =false;
                        isMonthPlan =false;
                        isFortnightPlan =true;

                        break;

                    case R.id.radioMonth :
                        phone_verification.setText("Service Charge + \n 30 days Subscription of GHS "+monthFee+"\n "+monthSavings);
                        amountTil.setText(monthFee);
                        isDayPlan =false;
                        isWeekPlan =false;
                        isMonthPlan =true;
                        isFortnightPlan =false;

                        break;
                }
            }
        });



        //payButton onClick

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Store values at the time of the payment attempt.

                amount = amountTil.getText().toString();
                // Amount and phone are copied at click time so the charge uses what was on screen
                // even if the fields change later.
                phone = phoneTil.getText().toString();
                pendingMessage="";

                boolean cancel = false;
                View focusView = null;


                // Checks run in a fixed order and each failing one overwrites focusView, so the
                // last failing field gets focus; for example, an empty phone wins over a missing
                // network. A missing network puts focus on the amount field.
                if(networkSpinner.getSelectedItemPosition()==0)

                {
                    Toasty.normal(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    focusView = amountTil;
                    cancel = true;
                }
                // The voucher is read only for position 3, and that same value is passed to
                // chargeVodafone below.
                if (networkSpinner.getSelectedItemPosition()==3)
                {
                    voucher = voucherTil.getText().toString();
                    if (TextUtils.isEmpty(voucher)) {
                        voucherTil.setError(getString(R.string.error_field_required));
                        focusView = voucherTil;
                        cancel = true;
                    }
                }



                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }
                if (TextUtils.isEmpty(phone)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }




                // When any check fails, focusView is never null, because every branch that sets
                // cancel also sets it.
                if (cancel) {
                    // There was an error; don't attempt the payment and focus the
                    // form field with an error.
                    focusView.requestFocus();
                } else {


                    //charge now

                    isConnected = networkChecker.isConnected();
                    // Without a connection only an alert is shown and no HUD or transaction is
                    // created.
                    if(!isConnected)
                    {

                        apiClient.showAlert("Internet Connection","Internet is Required!");
                    }
                    else {
                        // The overlay cannot be cancelled, so the user stays on this screen until
                        // VerifyTask, onCancelled or onDestroy dismisses it.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendGh.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();


                        // A new reference per attempt keeps each verify request tied to its own
                        // charge.
                        transactionRef = UUID.randomUUID().toString();


                        // Amount, currency, email and both keys come from the constants document
                        // and form fields set earlier; onStagingEnv(false) selects the live
                        // Flutterwave environment.
                        RaveNonUIManager nonuiManager = new RaveNonUIManager()
                                .setAmount(Double.parseDouble(amount))
                                .setPhoneNumber(phone)
                                .setCurrency(currency)
                                .setEmail(email)
                                .setfName("Example")
                                .setlName("Merchant Co")
                                .setNarration("ExampleMerchant")
                                .setPublicKey(publicKey)
                                .setEncryptionKey(encryptionKey)
                                .setTxRef(transactionRef)
                                .onStagingEnv(false)
                                .initialize();

// initialize GhanaMobileMoneyPaymentManager class


                        paymentManager = new GhanaMobileMoneyPaymentManager(nonuiManager,
                                tap2paypdtnActivityVIPExtendGh.this);



                        // Position 0 never reaches here because validation cancels it, so at most
                        // one charge method runs for each click.
                        if (networkSpinner.getSelectedItemPosition() == 1) {

                            paymentManager.chargeMtn();
                        }
                        if (networkSpinner.getSelectedItemPosition() == 2) {

                            paymentManager.chargeTigo();
                        }
                        if (networkSpinner.getSelectedItemPosition() == 3) {

                            paymentManager.chargeVodafone(voucher);
                        }


                    }



                }

            }


            //payButton end

        });


    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy stops the overlay window from outliving the activity
        // it was attached to.
        if(progressHud != null && progressHud.isShowing()){
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        int id = item.getItemId();
        // The toolbar up arrow closes this screen instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class so it can read the activity's transactionRef, paymentToken, progressHud, plan
     * flags and Firestore instance.
     */
    public class VerifyTask extends AsyncTask<Void, Void, String> {
        JSONObject verifyFields;

        VerifyTask(JSONObject request) {
            verifyFields=request;
        }

        @Override
        protected String doInBackground(Void... unused) {

            // Posts the txRef and currency JSON to the gh_verify endpoint with the payment token
            // from the constants document; a null result is handled first in onPostExecute.
            return apiClient.sendRequest(verifyFields,"example_merchant/gh_verify",paymentToken);


        }

        @Override
        protected void onPostExecute(final String success) {
            // Clearing the reference marks that no verification is in flight.
            verifyTask = null;
            if (success == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }
            Log.d("PASSX", success);
            // The reply is lowercased before matching; UUID.toString produces lowercase hex, so a
            // reference echoed in any letter case still matches transactionRef.
            if (success.toLowerCase().contains(transactionRef))
            {
                // A reply that names this reference but lacks "success" ends with a FAILED toast
                // and no Firestore change.
                if(success.toLowerCase().contains("success"))
                {
                    Toasty.success(getApplicationContext(), "SUCCESS", Toast.LENGTH_SHORT).show();
                    if (firebaseAuth.getCurrentUser() != null) {
                        String user_id ;
                        user_id=firebaseAuth.getCurrentUser().getUid();
                        if (progressHud != null && progressHud.isShowing())
                        {
                            progressHud.dismiss();
                        }
                        // A second, local overlay replaces the PIN overlay for the Firestore
                        // steps; every branch in the chain below dismisses it.
                        final KProgressHUD extendingHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendGh.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Extending VIP ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // Step 1 of 3 writes a server-generated paid_timestamp; update requires
                        // the subscriber document to exist already, so a missing document ends in
                        // the error toast further down.
                        Map<String,Object> labelsMap = new HashMap<>();
                        labelsMap.put("user_id",user_id);
                        labelsMap.put("paid_timestamp", FieldValue.serverTimestamp());
                        firebaseFirestore.collection("VIPPaidSubscribers")
                                .document(user_id)
                                .update(labelsMap)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful())
                                        {
                                            //extend the days

                                            firebaseFirestore.collection("VIPPaidSubscribers")
                                                    .document(user_id)
                                                    .get()
                                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                            if(task.isSuccessful())
                                                            {
                                                                DocumentSnapshot document = task.getResult();
                                                                if(document.exists())
                                                                {

                                                                    // Step 2 reads the document back so the timestamp
                                                                    // from step 1 is the server time, not the device
                                                                    // clock.
                                                                    Timestamp time = (Timestamp) document.getTimestamp("paid_timestamp");
                                                                    long timeStampLong = time.toDate().getTime(); //get default milliseconds
                                                                    // remaining days of the current subscription
                                                                    long days_left = (long) document.getData().get("days_left");

                                                                    // days_left is stored as whole days and converted
                                                                    // here; for example, 3 days becomes 3*86,400,000 =
                                                                    // 259,200,000 ms.
                                                                    days_left=days_left*24*60*60*1000;//days to milliseconds

                                                                    if(isMonthPlan)
                                                                    {
                                                                        // The long literal is needed because 30*86,400,000 =
                                                                        // 2,592,000,000 exceeds the int maximum of
                                                                        // 2,147,483,647; the 7, 14 and 1 day products below
                                                                        // stay within int.
                                                                        extensionMillis = 30L *24*60*60*1000+days_left;
                                                                    }
                                                                    if(isWeekPlan)
                                                                    {
                                                                        // Example: week plan with 3 days left gives
                                                                        // 604,800,000 + 259,200,000 = 864,000,000 ms, so the
                                                                        // expiry lands 10 days after the paid timestamp.
                                                                        extensionMillis = 7 *24*60*60*1000+days_left;
                                                                    }
                                                                    if(isFortnightPlan)
                                                                    {
                                                                        extensionMillis = 14 *24*60*60*1000+days_left;
                                                                    }
                                                                    if(isDayPlan)
                                                                    {
                                                                        extensionMillis = 1 *24*60*60*1000+days_left;
                                                                    }

                                                                    Map<String,Object> labelsMap = new HashMap<>();
                                                                    // Step 3 stores the expiry as epoch milliseconds (a
                                                                    // number, not a Firestore Timestamp) equal to paid
                                                                    // time plus plan length plus remaining days.
                                                                    labelsMap.put("expiry_timestamp", timeStampLong+extensionMillis);
                                                                    firebaseFirestore.collection("VIPPaidSubscribers")
                                                                            .document(user_id)
                                                                            .update(labelsMap)
                                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                    if (task.isSuccessful())
                                                                                    {
                                                                                        Toasty.success(tap2paypdtnActivityVIPExtendGh.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT,true).show();

                                                                                        // CLEAR_TOP returns to an existing MainActivity
                                                                                        // instance, and finish() removes this payment screen
                                                                                        // from the back stack.
                                                                                        Intent intent = new Intent(tap2paypdtnActivityVIPExtendGh.this, MainActivity.class);
                                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                        startActivity(intent);
                                                                                        finish();
                                                                                        extendingHud.dismiss();


                                                                                    }
                                                                                    else {
                                                                                        extendingHud.dismiss();
                                                                                        String taskException = task.getException().getMessage();
                                                                                        Toasty.error(getApplicationContext(), "Error: "+taskException, Toast.LENGTH_LONG,true).show();
                                                                                    }


                                                                                }
                                                                            });



                                                                }


                                                            }
                                                            else {
                                                                String taskException = task.getException().getMessage();
                                                                Toasty.error(getApplicationContext(), "Error: "+taskException, Toast.LENGTH_LONG,true).show();
                                                                extendingHud.dismiss();
                                                            }


                                                        }
                                                    });


                                        }
                                        else {
                                            extendingHud.dismiss();
                                            String taskException = task.getException().getMessage();
                                            Toasty.error(getApplicationContext(), "Error: "+taskException, Toast.LENGTH_LONG,true).show();
                                        }


                                    }
                                });

                    }


                }
                else
                {
                    // Only the PIN overlay exists on this path, since the extending overlay is
                    // created only after a success reply.
                    if(progressHud != null && progressHud.isShowing())
                    {

                        progressHud.dismiss();
                    }

                    Toasty.error(getApplicationContext(), "FAILED", Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // Both branches dismiss the overlay the same way; in either case the raw server
                // reply is then shown to the user.
                if(success.toLowerCase().contains("incorrect"))
                {
                    if(progressHud != null && progressHud.isShowing()){
                        progressHud.dismiss();
                    }
                }
                else
                {
                    if(progressHud != null && progressHud.isShowing())
                    {

                        progressHud.dismiss();
                    }
                }
                // Shown for any reply that does not contain this transaction's reference.
                Toast.makeText(getApplicationContext(), success, Toast.LENGTH_LONG).show();


            }

        }

        @Override
        protected void onCancelled() {
            // On cancellation, clears the task reference and releases the PIN overlay so the
            // screen is usable again.
            verifyTask = null;
            if (progressHud != null && progressHud.isShowing()){
                progressHud.dismiss();
            }
        }
    }





}
