/*
 * Takes an M-Pesa payment in KES for a VIP period and then pushes the subscriber's expiry forward
 * in Firestore. onCreate loads fees and payment settings from the payments/constants document, the
 * radio group picks a period and fills the amount field, and the submit button checks the phone
 * number, builds a RaveNonUIManager and starts an M-Pesa charge. Either charge callback starts
 * VerificationTask, which posts txRef and currency to the verify endpoint. On a reply that
 * contains this txRef and "success", it stamps paid_timestamp with server time, reads it back with
 * days_left, and writes expiry_timestamp. The period flags, txRef and progressHud are shared
 * between the UI listeners and these async callbacks.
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
import com.flutterwave.raveandroid.rave_presentation.mpesa.MpesaPaymentCallback;
import com.flutterwave.raveandroid.rave_presentation.mpesa.MpesaPaymentManager;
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

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements MpesaPaymentCallback so the MpesaPaymentManager created on submit reports the charge
 * outcome back to this activity.
 */
public class tap2paypdtnActivityVIPExtendKe extends AppCompatActivity implements MpesaPaymentCallback {

    private static final String TAG = "tap2paypdtnActivityVIPExtendKe";
    ProgressBar progressBar;
    ScrollView scrollView;
    NetworkChecker networkChecker;
    ApiClient apiClient;
    String email;
    KProgressHUD progressHud;
    String phoneNumber;
    Map<String, String> pendingParams = new HashMap<>();
    private SessionManager session;
    /**
     * Apart from txRef and voucher, these are filled only by the constants-document listener in
     * onCreate, so they stay null until that read succeeds. txRef is set fresh on each submit and
     * later looked for in the verification reply.
     */
    String countryCode, currency, publicKey, encryptionKey, txRef, paymentId, paymentToken, voucher;
     /**
      * Filled through String.valueOf, so a field missing from the constants document becomes the
      * text "null" rather than a null reference.
      */
     String  weekFee, fortnightFee, monthFee;
     String  weekSave, fortnightSave, monthSave;
    String  dayFee;
    Boolean hasInternet = false;
    Calendar calendar = Calendar.getInstance();

    //Firebase database
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;

    //firebase storage
    private StorageReference storageReference;

    String amount;




    /**
     * Only the day fee is held as a one-off field here; the period fees above are grouped by plan.
     */
    Map<String, String> headerParams = new HashMap<>();
    Map<String, String> tempParams = new HashMap<>();
    private String network_username;
    Button submitButton;
    private TextView phone_verification;
    private EditText amountTil;
    private EditText phoneTil;
    private EditText voucherTil;
    Spinner networkSpinner;
    private String mToken;
    /**
     * Milliseconds to add to paid_timestamp: the remaining days_left in milliseconds plus the
     * chosen period. It is set inside the Firestore read callback just before expiry_timestamp is
     * written.
     */
    long extensionMillis;

    private RadioGroup radioGroup;
    private RadioButton radioDay;
    private RadioButton radioWeek;
    private RadioButton radioFortnight;
    private RadioButton radioMonth;
    private RadioButton radioButton;
    /**
     * Exactly one of these flags is true after the constants load or a radio change. They are read
     * only when the extension is written, so they reflect the selection at that moment rather than
     * at submit.
     */
    Boolean isDaySelected = false;
    Boolean isWeekSelected = false;
    Boolean isFortnightSelected = false;
    Boolean isMonthSelected = false;



    /**
     * Success and error both run the same verification, because the outcome shown to the user
     * comes from the server reply, not from the callback message.
     */
    @Override
    public void onSuccessful(String message) {
        Log.d("VERIFICATION MESSAGE", message);
        JSONObject request = new JSONObject();
        // Add the value pairs to the request
        try {
            // The verify request carries only the transaction reference and currency. The server
            // answer is matched against txRef in onPostExecute.
            request.put("txRef", txRef);
            request.put("currency", currency);
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }

        // The task is kept in a field so that onPostExecute and onCancelled can clear it when it
        // ends.
        verificationTask = new VerificationTask(request);
        verificationTask.execute((Void) null);

    }

    /**
     * Same request as onSuccessful: a reported error is still checked with the server, since only
     * the verify reply decides what the user sees.
     */
    @Override
    public void onError(String message, String responseMessage) {
        Log.d("ERROR MESSAGE", message);
        JSONObject request = new JSONObject();
        // Add the value pairs to the request
        try {
            request.put("txRef", txRef);
            request.put("currency", currency);
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: ");
        }

        verificationTask = new VerificationTask(request);
        verificationTask.execute((Void) null);
    }

    /**
     * Only logs; the on-screen progress is driven by progressHud in the submit and verification
     * paths instead.
     */
    @Override
    public void showProgressIndicator(boolean isDone) {
        Log.d("SHOW MESSAGE", "showing ");
    }


    /**
     * The patterns are anchored with ^ and $, so the whole field must match with no extra
     * characters; each accepts ten characters in total.
     */
    Pattern phone678Pattern = Pattern.compile(
            "^07[6-8]\\d{7}$"
    );
    Pattern phone011Pattern = Pattern.compile(
            "^011\\d{7}$"
    );
    /**
     * For example, "0712345678" matches: "07", then "1" from the class, then seven digits.
     */
    Pattern phone070Pattern = Pattern.compile(
            "^07[0||1||2||9]\\d{7}$"
    );
    /**
     * Four fixed characters plus six digits, for example "0740123456", which again makes ten.
     */
    Pattern phone0744Pattern = Pattern.compile(
            "^074[0||1||2||3||5||6||8]\\d{6}$"
    );
    Pattern phone0757Pattern = Pattern.compile(
            "^075[7||8||9]\\d{6}$"
    );
    Pattern phone0768Pattern = Pattern.compile(
            "^076[8||9]\\d{6}$"
    );

    /**
     * Sets up the views, starts the constants read and wires the radio group and submit button;
     * charging is possible only after that read has filled the fee and key fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_ke);
        // Keeps the soft keyboard closed when the screen opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        //setting the  toolbar
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        //setting the actionbar with the toolbar
        ActionBar actionBar = getSupportActionBar();
        // Enables the toolbar's up arrow; the tap arrives as android.R.id.home in
        // onOptionsItemSelected, which closes this screen.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        TextView textView = toolbar.findViewById(R.id.toolbar_title);



        //initializing activity parameters
        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        // Connectivity is read once here and checked again on submit, so this first value only
        // reflects the state at startup.
        hasInternet = networkChecker.isConnected();
        InternetChecker internetChecker = new InternetChecker(this);
        internetChecker.showNoInternetDialog();

        //firebase authentication
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());
        //find UI items
        submitButton = findViewById(R.id.btnSave);
        voucherTil = findViewById(R.id.rave_Voucher);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);

        //initialize network spinner
        ArrayAdapter<CharSequence> dataAdapterNetwork = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ke_mobile_money_networks, R.layout.spinner_item);

        // Specify the layout to use when the list of choices appears
        dataAdapterNetwork.setDropDownViewResource(R.layout.spinner_item);


        //set item to spinner
        networkSpinner.setAdapter(dataAdapterNetwork);
        // Position 1 is preselected and the spinner is then disabled. The user cannot change it,
        // so submit always passes the network check and reaches mpesaManager.charge().
        networkSpinner.setSelection(1);

        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Both listed positions hide the voucher field, and submit always sends an empty
                // voucher.
                if (position == 0) {
                    voucherTil.setVisibility(View.GONE);
                }
                if (position == 1) {
                    voucherTil.setVisibility(View.GONE);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Toasty.normal(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
            }

        });

        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);

        actionBar.setDisplayShowCustomEnabled(true);

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd");
        String current_time_stamp = mdformat.format(calendar.getTime());


        //Getting the firebase instances
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // The fees and payment keys load only for a signed-in user. setVisibility(VISIBLE) on the
        // submit button is called only in this success branch.
        if (firebaseAuth.getCurrentUser() != null) {
            String uid = firebaseAuth.getCurrentUser().getUid();
            firebaseFirestore.collection("payments").document("constants").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    // getData().get returns Object; String.valueOf turns each into
                                    // text, giving "null" for absent keys.
                                    paymentId = String.valueOf(document.getData().get("payment_id"));
                                    paymentToken = String.valueOf(document.getData().get("payment_token"));
                                    countryCode = String.valueOf(document.getData().get("ke_country_code"));
                                    currency = String.valueOf(document.getData().get("ke_currency"));
                                    encryptionKey = String.valueOf(document.getData().get("ekey"));
                                    publicKey = String.valueOf(document.getData().get("pkey"));
                                    email = String.valueOf(document.getData().get("email"));
                                    dayFee = String.valueOf(document.getData().get("ke_day_vip_fee"));
                                    weekFee = String.valueOf(document.getData().get("ke_new_week_vip_fee"));
                                    fortnightFee = String.valueOf(document.getData().get("ke_fortnight_vip_fee"));
                                    monthFee = String.valueOf(document.getData().get("ke_new_month_vip_fee"));
                                    weekSave = String.valueOf(document.getData().get("ke_save_week"));
                                    fortnightSave = String.valueOf(document.getData().get("ke_save_fortnight"));
                                    monthSave = String.valueOf(document.getData().get("ke_save_month"));
                                    // Defaults the form to the one-day plan: label, amount and
                                    // flags are set as if radioDay were chosen, whichever radio is
                                    // checked in the layout.
                                    phone_verification.setText("Service Charge + \n 1 day Subscription of KES " + dayFee);
                                    amountTil.setText(dayFee);
                                    isDaySelected = true;
                                    isWeekSelected = false;
                                    isMonthSelected = false;
                                    isFortnightSelected = false;

                                    submitButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
        }



        //add radio button listener
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Each case writes the label, puts that plan's fee into the amount field and sets
            // exactly one flag. For example, with weekFee "500", choosing radioWeek shows "...7
            // days Subscription of KES 500" followed by weekSave, and the amount field becomes
            // "500".
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + \n 1 day Subscription of KES " + dayFee);
                        amountTil.setText(dayFee);
                        isDaySelected = true;
                        isWeekSelected = false;
                        isFortnightSelected = false;
                        isMonthSelected = false;

                        break;
                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + \n 7 days Subscription of KES " + weekFee + " \n" + weekSave);
                        amountTil.setText(weekFee);
                        isDaySelected = false;
                        isWeekSelected = true;
                        isFortnightSelected = false;
                        isMonthSelected = false;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n 14 days Subscription of KES " + fortnightFee + "\n " + fortnightSave);
                        amountTil.setText(fortnightFee);
                        isDaySelected = false;
                        isWeekSelected = false;
                        isFortnightSelected = true;
                        isMonthSelected = false;
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n 30 days Subscription of KES " + monthFee + "\n " + monthSave);
                        amountTil.setText(monthFee);
                        isDaySelected = false;
                        isWeekSelected = false;
                        isFortnightSelected = false;
                        isMonthSelected = true;
                        break;
                }

            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The charged amount is read back from the amount field's text, not from the fee
                // fields, so it is whatever the field holds at tap time.
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                voucher = "";
                boolean cancel = false;
                View focusView = null;

                // Blocks submit while the spinner sits on position 0; focus goes to the amount
                // field in that case.
                if (networkSpinner.getSelectedItemPosition() == 0) {
                    Toasty.normal(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    focusView = amountTil;
                    cancel = true;

                }

                // Each pattern is run against the current field text. A number is accepted if any
                // one of the five matches, so a failure needs all five to reject it.
                Matcher matcher011 = phone011Pattern.matcher(phoneTil.getText().toString());
                Matcher matcher070 = phone070Pattern.matcher(phoneTil.getText().toString());
                Matcher matcher0744 = phone0744Pattern.matcher(phoneTil.getText().toString());
                Matcher matcher0757 = phone0757Pattern.matcher(phoneTil.getText().toString());
                Matcher matcher0768 = phone0768Pattern.matcher(phoneTil.getText().toString());
                if (!matcher011.matches() && !matcher070.matches() && !matcher0744.matches() && !matcher0757.matches() && !matcher0768.matches()) {
                    phoneTil.setError("Enter a valid Mpesa number");
                    focusView = phoneTil;
                    cancel = true;
                }


                // The empty checks run after the pattern check, so for an empty phone field the
                // "required" error replaces the M-Pesa error. focusView ends on the last failing
                // field.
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


                if (cancel) {
                    // There was an error; don't attempt the payment and focus the
                    // last checked form field with an error.
                    focusView.requestFocus();
                } else {
                    // Connectivity is checked again at the moment of paying, because the startup
                    // value may be out of date.
                    hasInternet = networkChecker.isConnected();
                    if (hasInternet) {
                        // Not cancellable, so the user waits until a verification path or
                        // onDestroy dismisses it.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendKe.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(.5f)
                                .show();
                        //Call the payment submit function
                        txRef = UUID.randomUUID().toString();
                        // Double.parseDouble throws on text that is not a number, such as an empty
                        // field or "null". The currency, email and keys come from the constants
                        // document.
                        RaveNonUIManager  raveNonUIManager = new RaveNonUIManager()
                                .setAmount(Double.parseDouble(amount))
                                .setPhoneNumber(phoneNumber)
                                .setCurrency(currency)
                                .setEmail(email)
                                .setfName("Acme")
                                .setlName("Holdings")
                                .setNarration("Acmewallet")
                                .setPublicKey(publicKey)
                                .setEncryptionKey(encryptionKey)
                                .setTxRef(txRef)
                                .onStagingEnv(false)
                                .initialize();

                        // Passing this activity as the callback routes the charge result to
                        // onSuccessful or onError, and both of those start verification.
                        mpesaManager = new MpesaPaymentManager(raveNonUIManager, tap2paypdtnActivityVIPExtendKe.this);
                        // The charge runs only when the spinner is on position 1, which is the
                        // position set and locked in onCreate.
                        if (networkSpinner.getSelectedItemPosition() == 1) {
                            mpesaManager.charge();
                        }




                    } else {
                        // Without a connection the payment is not started and only an alert is
                        // shown.
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    }




                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Dismissing the HUD before super.onDestroy keeps the dialog from outliving the activity
        // window if the screen closes during a payment.
        if (progressHud != null) {
            if (progressHud.isShowing()) {
                progressHud.dismiss();
            }
        }
        progressHud = null;

        super.onDestroy();
    }


    //verification task
    MpesaPaymentManager mpesaManager;
    VerificationTask verificationTask;


    /**
     * Sends the verify request off the UI thread, then interprets the text reply on the UI thread.
     * On a confirmed payment it chains three Firestore calls that extend the subscription.
     */
    public class VerificationTask extends AsyncTask<Void, Void, String> {
        JSONObject request;

        VerificationTask(JSONObject requests) {
            this.request = requests;
        }

        @Override
        protected String doInBackground(Void... params) {
            // apiClient.sendRequest is given paymentToken along with the request and path. A null
            // return is treated as "no answer" in onPostExecute.
            return apiClient.sendRequest(request, "acme_wallet/ke_verify", paymentToken);

        }

        @Override
        protected void onPostExecute(final String success) {
            // Cleared first so a finished task is never referenced again, whatever branch follows.
            verificationTask = null;
            // With no reply there is nothing to match against txRef, so the HUD is closed and an
            // error is shown.
            if (success == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }
            Log.d("PASSX", success);
            Toast mToast;

            //notify the user of the verification result
            if (success.toLowerCase().contains(txRef)) {
                if (success.toLowerCase().contains("success")) {
                    Toasty.success(getApplicationContext(), "SUCCESS", Toast.LENGTH_SHORT).show();
                    //record the payment time for the current subscriber
                    if (firebaseAuth.getCurrentUser() != null) {
                        final String uid = firebaseAuth.getCurrentUser().getUid();

                        if (progressHud != null && progressHud.isShowing()){
                            progressHud.dismiss();
                        }

                        //instantiate the KProgressHUD again
                        KProgressHUD extendingHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendKe.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Extending VIP ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(.5f)
                                .show();


                        // update, not set, is used, so Firestore fails the call when the
                        // subscriber document does not exist yet, and the error branch shows the
                        // message.
                        Map<String, Object> userProfile = new HashMap<String, Object>();
                        userProfile.put("user_id", uid);
                        // The server fills in the time, so the device clock does not affect it.
                        // The document must be read again to learn the stored value.
                        userProfile.put("paid_timestamp", FieldValue.serverTimestamp());
                        firebaseFirestore.collection("VIPPaidSubscribers").document(uid).update(userProfile).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull final Task<Void> task) {
                                if (task.isSuccessful()) {

                                    //Get date one more time from the database

                                    //Add the selected period to the expiry date
                                    firebaseFirestore.collection("VIPPaidSubscribers").document(uid).get()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        DocumentSnapshot document = task.getResult();
                                                        if (document.exists()) {

                                                            //get the date at this point
                                                            Timestamp ts = document.getTimestamp("paid_timestamp");
                                                            Date paidTime = ts.toDate();
                                                            long paidTimeStamp = paidTime.getTime();

                                                            //convert the days to milliseconds
                                                            long daysLeft = (long) document.getData().get("days_left") * 24 * 60 * 60 * 1000;

                                                            //add the selected period to the remaining days
                                                            if (isMonthSelected) {
                                                                extensionMillis = daysLeft + 30L * 24 * 60 * 60 * 1000;

                                                            }

                                                            if (isWeekSelected) {
                                                                // For example, with 3 days left and the week plan:
                                                                // 259,200,000 + 604,800,000 = 864,000,000 ms, which
                                                                // is ten days after paid_timestamp.
                                                                extensionMillis = daysLeft + 7 * 24 * 60 * 60 * 1000;
                                                            }

                                                            if (isFortnightSelected) {
                                                                extensionMillis = daysLeft + 14 * 24 * 60 * 60 * 1000;
                                                            }
                                                            if (isDaySelected) {
                                                                extensionMillis = daysLeft + 24 * 60 * 60 * 1000;
                                                            }


                                                            Map<String, Object> userProfile = new HashMap<String, Object>();
                                                            // The expiry is stored as epoch milliseconds: the
                                                            // server payment time plus the remaining days plus
                                                            // the chosen period.
                                                            userProfile.put("expiry_timestamp", paidTimeStamp + extensionMillis);

                                                            firebaseFirestore.collection("VIPPaidSubscribers").document(uid).update(userProfile).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull final Task<Void> task) {
                                                                    if (task.isSuccessful()) {

                                                                        Toasty.success(tap2paypdtnActivityVIPExtendKe.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();
                                                                        Intent intent = new Intent(tap2paypdtnActivityVIPExtendKe.this, MainActivity.class);
                                                                        // CLEAR_TOP returns to an existing MainActivity
                                                                        // instance and removes the screens above it; finish
                                                                        // closes this one as well.
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                        startActivity(intent);
                                                                        finish();
                                                                        extendingHud.dismiss();


                                                                    } else {
                                                                        extendingHud.dismiss();
                                                                        String error = task.getException().getMessage();
                                                                        Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();

                                                                    }
                                                                }
                                                            });


                                                        }
                                                    } else {
                                                        // Reached when the read-back fails; the extension is
                                                        // not written and the user sees the Firestore
                                                        // message.
                                                        String error = task.getException().getMessage();
                                                        Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                        extendingHud.dismiss();
                                                    }
                                                }
                                            });
                                } else {
                                    // The paid_timestamp update failed, so nothing further is read
                                    // or written.
                                    extendingHud.dismiss();
                                    String error = task.getException().getMessage();
                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();

                                }
                            }
                        });


                    }

                } else {
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }

                    // The reply names this transaction but does not report success, so the payment
                    // is treated as declined or cancelled.
                    mToast = Toasty.normal(getApplicationContext(), "FAILED; Insufficient Mpesa balance or request canceled", Toast.LENGTH_LONG);
                    mToast.show();
                }
            } else {
                // Both branches dismiss the HUD the same way; in either case the raw server reply
                // is then shown to the user.
                if (success.toLowerCase().contains("incorrect")) {
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                } else {
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                }
                mToast = Toast.makeText(getApplicationContext(), success, Toast.LENGTH_LONG);
                mToast.show();

            }

        }

        @Override
        protected void onCancelled() {
            // Clears the field and closes the payment HUD so the screen is not left blocked by a
            // non-cancellable dialog.
            verificationTask = null;
            if (progressHud != null && progressHud.isShowing()) {
                progressHud.dismiss();

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar up arrow closes this screen instead of relying on the default parent
        // navigation.
        if (id == android.R.id.home) {
            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }


}
