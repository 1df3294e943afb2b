/*
 * Lets a signed-in VIP subscriber pay by mobile money to extend their subscription, then moves the
 * subscription expiry forward in Firestore. onCreate loads prices and gateway credentials from the
 * payments/constants document. The radio group then swaps the shown price and sets one of the
 * is*Days flags. The submit handler checks the input, builds a JSON request and starts
 * PaymentTask. PaymentTask sends the request off the main thread and, on a success reply, chains
 * three Firestore steps: stamp paid_timestamp, read the document back, and write expiry_timestamp.
 * The fees, flags, refId and progressHud are shared fields, so they must be set before submission.
 */
package com.dallatra.bemydatecameroon;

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
import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class tap2paypdtnActivityVIPExtend extends AppCompatActivity {

    ApiClient apiClient;

    /**
     * paymentId and paymentToken come from the constants document and address the gateway request.
     * refId is regenerated on every submit so the reply can be matched to this attempt.
     */
    String paymentId;
    String refId;
    String paymentToken;

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;

    private static final String TAG = "tap2paypdtnActivityVIPExtend";
    NetworkChecker connectivity;
    KProgressHUD progressHud;
    Boolean networkAvailable = false;

    private EditText amountTil;
    private EditText phoneTil;
    PaymentTask paymentTask;

    private TextView phone_verification;
    private TextView payment_instructions;

    Spinner networkSpinner;

    String amount;
    String phoneNumber;
    String errorMessage;
    ScrollView scrollView;

    private StorageReference storageReference;
    ProgressBar progressBar;

    Button submitButton;
    private SessionManager session;

    /**
     * The fees and savings are kept as text because they are only displayed and copied into the
     * amount field. dayAmount is set in code rather than read from Firestore.
     */
    String weekFee;
    String monthFee;
    String fortnightFee;
    String ninetyDaysFee;
    String dayAmount;

    String weekSaving;
    String monthSaving;
    String fortnightSaving;
    String ninetyDaysSaving;

    private RadioGroup radioGroup;
    private RadioButton radioButton;
    private RadioButton radioDay;
    private RadioButton radioWeek;
    private RadioButton radioFortnight;
    private RadioButton radioMonth;
    private RadioButton radioNintydays;

    /**
     * The radio listener and the price load always set all five flags together, so at most one is
     * true. Before prices load, all five are false.
     */
    Boolean is90Days = false;
    Boolean is1Day = false;
    Boolean is7Days = false;
    Boolean is14Days = false;
    Boolean is30Days = false;

    Calendar calendar = Calendar.getInstance();

    private String mtn_username;
    private String mToken;

    Map<String,String> pendingValues = new HashMap<>();
    Map<String,String> feeCache = new HashMap<>();
    Map<String,String> saveCache = new HashMap<>();
    /**
     * Milliseconds added to the paid time: the chosen period plus the days already left. It is a
     * field, so if no flag is set it keeps its previous value, which is 0 on first use.
     */
    long extensionMillis;

    /**
     * Matches exactly ten digits: "07", then 6, 7 or 8, then seven more digits. For example,
     * 0772123456 passes, while 0752123456 and 772123456 fail.
     */
    Pattern mtnPhonePattern = Pattern.compile("^07[6-8]\\d{7}$");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_requesttopay_vip_extend);
        // Keeps the soft keyboard closed when the screen opens, so the instructions dialog is seen
        // first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        // getSupportActionBar can return null when no toolbar is set, so the up button is only
        // enabled when one exists.
        if (getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        // Connectivity is sampled here once and sampled again on every submit, because the state
        // can change while the screen is open.
        connectivity = new NetworkChecker(tap2paypdtnActivityVIPExtend.this);
        apiClient = new ApiClient(tap2paypdtnActivityVIPExtend.this);
        networkAvailable = connectivity.isConnected();

        // This non-cancellable HUD blocks input until the constants read finishes. It is dismissed
        // at the end of that callback, or straight away when no user is signed in.
        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtend.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(.5f)
                .show();

        InternetChecker internetCheckerDialog = new InternetChecker(tap2paypdtnActivityVIPExtend.this);
        internetCheckerDialog.showNoInternetDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(this.getApplicationContext());

        submitButton = findViewById(R.id.btnSave);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);

        payment_instructions = findViewById(R.id.payment_instructions);
        // The underline makes the instructions line look like a link. Its click listener below
        // reopens the same dialog.
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);

        phoneTil = findViewById(R.id.rave_phoneTil);

        networkSpinner = findViewById(R.id.rave_networkSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ug_mobile_money_networks, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        // The spinner is fixed on the entry at index 1 and disabled, so the user cannot pick
        // another network.
        networkSpinner.setSelection(1);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioNintydays = findViewById(R.id.radionintydays);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);

        ab.setDisplayShowCustomEnabled(true);

        // The dialog is built once and reused. It is shown immediately and again on each
        // instructions tap, and its button moves focus to the phone field.
        final FancyAlertDialog.Builder instructions = new FancyAlertDialog.Builder(tap2paypdtnActivityVIPExtend.this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mpesapaymentinstructionsugmtn)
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
        instructions.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instructions.show();
            }
        });

        Calendar now = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String newDate = dateFormat.format(now.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Prices and credentials load only for a signed-in user. Otherwise the HUD is closed and
        // the fee and credential fields stay null.
        if (firebaseAuth.getCurrentUser() != null) {

            final String current_user_id = firebaseAuth.getCurrentUser().getUid();

            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if (task.isSuccessful()) {

                        DocumentSnapshot doc = task.getResult();

                        if (doc.exists()) {

                            // String.valueOf turns a missing field into the text "null" instead of
                            // throwing, so an absent key shows up as "null" in the UI.
                            paymentId = String.valueOf(doc.getData().get("payment_id"));
                            paymentToken = String.valueOf(doc.getData().get("payment_token"));
                            dayAmount = "3000";
                            weekFee = String.valueOf(doc.getData().get("ex_mtn_new_week_vip_fee"));
                            fortnightFee = String.valueOf(doc.getData().get("mtn_fortnight_vip_fee"));
                            monthFee = String.valueOf(doc.getData().get("mtn_new_month_vip_fee"));
                            ninetyDaysFee = String.valueOf(doc.getData().get("mtn_nintydays_vip_fee"));

                            weekSaving = String.valueOf(doc.getData().get("ex_mtn_save_week"));
                            fortnightSaving = String.valueOf(doc.getData().get("mtn_save_fortnight"));
                            monthSaving = String.valueOf(doc.getData().get("mtn_save_month"));
                            ninetyDaysSaving = String.valueOf(doc.getData().get("mtn_save_nintydays"));

                            // Defaults the screen and the flags to the 7-day plan, so the amount
                            // and the flags agree before the user touches the radio group.
                            phone_verification.setText("Service Charge + \n 7 days Subscription of UGX " + weekFee + " \n" + weekSaving);
                            amountTil.setText(weekFee);
                            is1Day = false;
                            is7Days = true;
                            is30Days = false;
                            is14Days = false;
                            is90Days = false;
                            // The submit button is made visible here, once the fees and
                            // credentials have arrived.
                            submitButton.setVisibility(View.VISIBLE);

                        } else {
                            Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                        }
                    } else {
                        Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    // Runs after every branch, so the loading HUD closes on success, on a missing
                    // document and on a failed read.
                    if (progressHud != null) progressHud.dismiss();
                }
            });

        } else {
            progressHud.dismiss();
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Show the price of the selected subscription period
                switch (checkedId)
                {
                    case R.id.radionintydays:
                        phone_verification.setText("Service Charge + \n 90 days Subscription of UGX " + ninetyDaysFee + "\n " + ninetyDaysSaving);
                        amountTil.setText(ninetyDaysFee);
                        is1Day = false;
                        is7Days = false;
                        is30Days = false;
                        is14Days = false;
                        is90Days = true;
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n 30 days Subscription of UGX " + monthFee + "\n " + monthSaving);
                        amountTil.setText(monthFee);
                        is1Day = false;
                        is7Days = false;
                        is30Days = true;
                        is14Days = false;
                        is90Days = false;
                        break;
                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + \n 7 days Subscription of UGX " + weekFee + " \n" + weekSaving);
                        amountTil.setText(weekFee);
                        is1Day = false;
                        is7Days = true;
                        is30Days = false;
                        is14Days = false;
                        is90Days = false;
                        break;
                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + \n 1 day Subscription of UGX " + dayAmount);
                        amountTil.setText(dayAmount);
                        is1Day = true;
                        is7Days = false;
                        is30Days = false;
                        is14Days = false;
                        is90Days = false;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n 14 days Subscription of UGX " + fortnightFee + "\n " + fortnightSaving);
                        amountTil.setText(fortnightFee);
                        is1Day = false;
                        is7Days = false;
                        is30Days = false;
                        is14Days = true;
                        is90Days = false;
                        break;
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Store values at the time of the payment attempt.
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                errorMessage = "";

                // Every check runs. The last failing field wins focusView, and cancel stops
                // submission if any check failed.
                boolean cancel = false;
                View focusView = null;

                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                } else if (Integer.parseInt(amount) < 500) {
                    Toasty.warning(getApplicationContext(), "Please Enter amount greater than or equal to 500", Toast.LENGTH_LONG, true).show();
                    focusView = amountTil;
                    cancel = true;
                }
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }
                // This check also runs when the phone field is empty. An empty number therefore
                // gets both the required-field error and this toast.
                if (!mtnPhonePattern.matcher(phoneNumber).matches()) {
                    Toasty.warning(getApplicationContext(), "Please Enter a Valid MTN Phone Number", Toast.LENGTH_LONG, true).show();
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error
                    focusView.requestFocus();
                } else {
                    // Internet connection required
                    networkAvailable = connectivity.isConnected();
                    // Connectivity is checked again at submit time. With no connection, nothing is
                    // sent and the user gets an alert.
                    if (!networkAvailable) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    } else {

                        JSONObject paymentObject = new JSONObject();

                        try {
                            paymentObject.put("amount", amount);

                            // Reaching this point means the number matched the pattern, so it
                            // always starts with 0 and partyId is always set. The regex "(0)"
                            // replaces the first 0, which is the leading one, so 0772123456
                            // becomes 256772123456.
                            if (phoneNumber.startsWith("0")) {
                                phoneNumber = phoneNumber.replaceFirst("(0)", "256");
                                paymentObject.put("partyId", phoneNumber);
                            }

                            paymentObject.put("payeeNote", "Examplepay");
                            paymentObject.put("payerMessage", "Examplepay");

                            // A fresh UUID is created for each attempt. It is kept in refId so
                            // onPostExecute can look for it in the reply.
                            UUID uuid = UUID.randomUUID();
                            refId = String.valueOf(uuid);
                            paymentObject.put("ref_id", refId);

                            System.out.println(paymentObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // This replaces the field's reference with a new payment HUD. That HUD is
                        // closed by onPostExecute or onCancelled, which both read progressHud.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtend.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(.5f)
                                .show();

                        // A new task is created for each submit because an AsyncTask runs only
                        // once. paymentTask is cleared again when it finishes or is cancelled.
                        paymentTask = new PaymentTask(paymentObject);
                        paymentTask.execute((Void) null);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses a showing HUD so its dialog window does not outlive the activity. Setting
        // progressHud to null makes the null checks in later callbacks skip the dismiss.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar up arrow closes this screen and returns to the previous one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the payment request on a background thread and handles the gateway's text reply on the
     * main thread. The reply then drives the Firestore update of the subscription expiry.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {

        JSONObject requestBody;

        PaymentTask(JSONObject body) {
            this.requestBody = body;
        }

        /**
         * Runs off the main thread. It returns ApiClient's response string, or null; onPostExecute
         * treats null as no answer. The path ends with paymentId, and paymentToken goes along with
         * the request.
         */
        @Override
        protected String doInBackground(Void... params) {
            // send the payment request.
            return apiClient.sendRequest(requestBody, "collections_production/merchant_mobile_requests/" + paymentId, paymentToken);
        }

        @Override
        protected void onPostExecute(final String status) {

            // Cleared first so every outcome below leaves no stale task reference.
            paymentTask = null;
            if (status == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            // UUID.toString produces lowercase hex, so refId can be found in the lowercased reply.
            // Any reply that does not echo refId takes the else branch, and its raw text is shown.
            if (status.toLowerCase().contains(refId)) {

                //payment successful
                if (status.toLowerCase().contains("success")) {

                    if (firebaseAuth.getCurrentUser() != null) {

                        final String user_id = firebaseAuth.getCurrentUser().getUid();

                        if (progressHud != null) progressHud.dismiss();

                        // A separate local HUD is used for the Firestore steps. It is final so the
                        // nested callbacks can dismiss it on each exit path.
                        final KProgressHUD progressHudProcessing = KProgressHUD.create(tap2paypdtnActivityVIPExtend.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(.5f)
                                .show();

                        Map<String, Object> paymentMap = new HashMap<>();
                        paymentMap.put("user_id", user_id);
                        // update needs the subscriber document to exist; if it is missing, the
                        // task fails and the error branch below runs. serverTimestamp means
                        // paid_timestamp uses the server clock, not the device clock.
                        paymentMap.put("paid_timestamp", FieldValue.serverTimestamp());

                        firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).update(paymentMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                            if(task.isSuccessful()) {

                                // The document is read back because the server-assigned
                                // paid_timestamp is only known after the write completes.
                                firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                                        if (task.isSuccessful()) {

                                            DocumentSnapshot paidSubscriberDoc = task.getResult();

                                            if (paidSubscriberDoc.exists()) {

                                                Timestamp paidTimestamp = paidSubscriberDoc.getTimestamp("paid_timestamp");
                                                Date date = paidTimestamp.toDate();
                                                long paidMillis = date.getTime();

                                                // Firestore returns integers as Long, so days_left
                                                // is cast and converted to milliseconds. For
                                                // example, 3 days left gives 3 × 86400000 =
                                                // 259200000.
                                                long extensionDaysLeftMillis = ((Long) paidSubscriberDoc.getData().get("days_left") * 86400000L);

                                                // Each constant is the period in days times
                                                // 86400000. For example, 90 days gives 7776000000,
                                                // 30 days gives 2592000000, 7 days gives 604800000
                                                // and 14 days gives 1209600000. So 7 days with 3
                                                // days left gives 864000000, which is 10 days after
                                                // the paid time.
                                                if (is90Days) {
                                                    extensionMillis = 7776000000L + extensionDaysLeftMillis;
                                                }
                                                if (is30Days) {
                                                    extensionMillis = 2592000000L + extensionDaysLeftMillis;
                                                }
                                                if (is7Days) {
                                                    extensionMillis = 604800000L + extensionDaysLeftMillis;
                                                }
                                                if (is14Days) {
                                                    extensionMillis = 1209600000L + extensionDaysLeftMillis;
                                                }
                                                if (is1Day) {
                                                    extensionMillis = extensionDaysLeftMillis + 86400000L;
                                                }

                                                Map<String,Object> extensionTimestamp = new HashMap<>();

                                                // The expiry is the server paid time plus the
                                                // extension. It is stored as epoch milliseconds, a
                                                // number rather than a Timestamp.
                                                long completePaidExtensionMillis = paidMillis + extensionMillis;

                                                extensionTimestamp.put("expiry_timestamp", completePaidExtensionMillis);

                                                firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).update(extensionTimestamp).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {

                                                        if (task.isSuccessful()) {

                                                            Toasty.success(tap2paypdtnActivityVIPExtend.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();
                                                            // CLEAR_TOP removes the activities above an existing
                                                            // MainActivity, so the user lands back on it instead
                                                            // of stacking a new copy.
                                                            Intent intent = new Intent(tap2paypdtnActivityVIPExtend.this, MainActivity.class);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(intent);
                                                            finish();

                                                            // The HUD is still dismissed after finish because
                                                            // the callback keeps running to the end.
                                                            progressHudProcessing.dismiss();
                                                        } else {

                                                            progressHudProcessing.dismiss();
                                                            String error = task.getException().getMessage();
                                                            Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                        }
                                                    }
                                                });
                                            }
                                        } else {

                                            // A failed read-back shows the error and closes the
                                            // processing HUD. The payment has been taken, but
                                            // expiry_timestamp is not written in this case.
                                            String error = task.getException().getMessage();
                                            Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();

                                            progressHudProcessing.dismiss();
                                        }
                                    }
                                });
                            } else {

                                // A failed paid_timestamp update stops the chain here, so neither
                                // the read-back nor the expiry write happens.
                                progressHudProcessing.dismiss();

                                String error = task.getException().getMessage();
                                Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                            }
                            }
                        });
                    }

                } else {
                    //payment not successful
                    Toasty.error(getApplicationContext(), status, Toast.LENGTH_LONG, true).show();
                    if (progressHud != null) progressHud.dismiss();
                }

            } else {

                if (status.toLowerCase().contains("incorrect")) {

                }
                // Any reply that does not contain refId closes the payment HUD and shows the
                // gateway's raw text to the user.
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), status, Toast.LENGTH_LONG, true).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Mirrors the start of onPostExecute: the task reference is cleared and the payment
            // HUD closed, so the screen is not left blocked.
            paymentTask = null;
            if (progressHud != null) progressHud.dismiss();
        }
    }

}
