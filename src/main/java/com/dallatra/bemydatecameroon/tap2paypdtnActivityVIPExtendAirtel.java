/*
 * Collects payment for extending a VIP subscription through a mobile-money request, then pushes
 * the subscriber's expiry forward in Firestore. onCreate loads the fees and the request
 * credentials from the payments/constants document, preselects the 7-day option, and wires a radio
 * group that rewrites the amount field and sets exactly one of five period flags. The save button
 * checks the amount and phone number, builds a JSON body with a fresh UUID reference and runs
 * PaymentRequestTask off the main thread. When the reply echoes that reference and contains
 * "success", the code stamps a server time on the user's VIPPaidSubscribers document, reads it
 * back, and writes an expiry equal to that time plus the days left plus the chosen period. The
 * fields paymentId, paymentToken, referenceId and the period flags are shared between these
 * stages, so the fees must load before a payment is sent.
 */
package com.dallatra.bemydatecameroon;

import android.annotation.SuppressLint;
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
import com.google.firebase.Timestamp;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields because the Firestore and AsyncTask callbacks run after onCreate
 * returns and read what the listeners wrote.
 */
public class tap2paypdtnActivityVIPExtendAirtel extends AppCompatActivity {

    ProgressBar progressBar;
    /**
     * Replaced with a new HUD for each stage (loading fees, waiting for the PIN); callbacks test
     * it for null because onDestroy clears it.
     */
    KProgressHUD progressHud;
    Spinner networkSpinner;


    /**
     * Holds the running request and is reset to null when the task delivers a result or is
     * cancelled.
     */
    PaymentRequestTask paymentTask = null;
    ApiClient apiClient;
    String amount,phoneNumber, memo;


    private EditText phoneTil;
    private EditText amountTil;
    private TextView phone_verification, payment_instructions;
    Button saveButton;


    private RadioButton radioDay, radioWeek, radioMonth, radioFortnight, radioNintydays, radioButton;
    private RadioGroup radioGroup;
    /**
     * After the fees load or a radio choice, exactly one flag is true; handleResponse reads them
     * to decide how many days to add.
     */
    Boolean daySelected = false, weekSelected = false, fortnightSelected = false, monthSelected = false, ninetyDaysSelected = false;
    NetworkChecker connectionChecker;
    Boolean connected = false;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private SessionManager session;
    private String mToken;
    private StorageReference storageReference;
    private static final String TAG = "tap2paypdtnActivityVIPExtendAirtel";
    Calendar calendar = Calendar.getInstance();
    /**
     * All but dayPrice are filled from the payments/constants document, and dayPrice is fixed at
     * 3000; paymentId ends the request path and paymentToken is sent with each request.
     */
    String dayPrice,weekFee,fortnightFee,monthFee,ninetyDaysFee,paymentId,paymentToken;
    String weekSaveMessage,fortnightSaveMessage,monthSaveMessage,ninetySaveMessage;
    Map<String, String> extras = new HashMap<>();
    private String mtn_username;
    Map<String, String> details = new HashMap<>();
    Map<String, String> options = new HashMap<>();
    /**
     * Milliseconds added to the paid time; as a field it keeps its last value, starting at 0, when
     * no period flag is set.
     */
    long extensionMillis;
    ScrollView scrollView;
    /**
     * Generated for each payment attempt and searched for in the server reply, which ties that
     * reply to this attempt.
     */
    String referenceId;


    /**
     * Uses the decor view's window token, so the keyboard closes whichever view holds focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Accepts only a ten-character number: 07, then one character from the bracket class, then
     * seven digits. For example, 0701234567 passes, while 256701234567 and 070123456 fail.
     */
    Pattern phonePattern = Pattern
            .compile("^07[0|4|5]\\d{7}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_requesttopay_vip_extend);
        // Keeps the soft keyboard hidden when the screen opens, even though the phone field is
        // present.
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

        TextView textView = toolbar.findViewById(R.id.toolbar_title);

        // The result read here is only a starting value; connectivity is checked again on each
        // save click.
        connectionChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        connected = connectionChecker.isConnected();


        // Blocks the screen until the fees document arrives. It is dismissed in the Firestore
        // callback, or at once when no user is signed in.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();


        new InternetChecker(this).showNoInternetDialog();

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


        // Spinner rows come from a string array resource, and the closed view and the drop-down
        // use the same layout.
        ArrayAdapter<CharSequence> networkAdapter = ArrayAdapter
                .createFromResource(getApplicationContext(),
                        R.array.ug_mobile_money_networks,
                        R.layout.spinner_item);
        networkAdapter
                .setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkAdapter);
        // Fixes the spinner on index 2 of that list and disables it, so the user cannot pick
        // another network on this screen.
        networkSpinner.setSelection(2);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);

        radioNintydays = findViewById(R.id.radionintydays);

        actionBar.setDisplayShowCustomEnabled(true);

        // Built once and reused: it is shown now on entry and again each time the underlined
        // instructions text is tapped, and its button moves focus to the phone field.
        final FancyAlertDialog.Builder alert = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mpesapaymentinstructionsugairtel)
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
        alert.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert.show();
            }
        });


        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Fees are fetched only for a signed-in user; otherwise the HUD is dismissed and every fee
        // field stays null.
        if (firebaseAuth.getCurrentUser() != null) {
            final String user_id = firebaseAuth.getCurrentUser().getUid();
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            // String.valueOf turns a missing key into the text "null" rather than
                            // throwing, so an absent field shows up as that text in the label, the
                            // amount field or the request path.
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));
                            dayPrice = "3000";
                            weekFee = String.valueOf(document.getData().get("ex_airtel_new_week_vip_fee"));
                            fortnightFee = String.valueOf(document.getData().get("airtel_fortnight_vip_fee"));
                            monthFee = String.valueOf(document.getData().get("airtel_new_month_vip_fee"));
                            ninetyDaysFee = String.valueOf(document.getData().get("airtel_nintydays_vip_fee"));
                            weekSaveMessage = String.valueOf(document.getData().get("ex_airtel_save_week"));
                            fortnightSaveMessage = String.valueOf(document.getData().get("airtel_save_fortnight"));
                            monthSaveMessage = String.valueOf(document.getData().get("airtel_save_month"));
                            ninetySaveMessage = String.valueOf(document.getData().get("airtel_save_nintydays"));

                            // Text, amount and flags match the radioWeek case, so the screen opens
                            // set up for the 7-day plan.
                            phone_verification.setText("Service Charge + \n 7 days Subscription of UGX " + weekFee + "\n " + weekSaveMessage);
                            amountTil.setText(weekFee);

                            daySelected = false;
                            weekSelected = true;
                            monthSelected = false;
                            fortnightSelected = false;
                            ninetyDaysSelected = false;
                            // Made visible here, once the fees and credentials are in place.
                            saveButton.setVisibility(View.VISIBLE);
                        } else {
                            Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                        }
                    } else {
                        Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    // Runs on every outcome of the read; the null check covers onDestroy having
                    // cleared the HUD first.
                    if (progressHud != null) progressHud.dismiss();
                }
            });
        } else {
            progressHud.dismiss();
        }

                // Each case writes the label, puts that period's fee in the amount field and
                // leaves only its own flag true. The amount sent is read back from that field at
                // save time, not from the fee fields.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int id) {

                        switch (id) {
                            case R.id.radioDay:
                                // The 1-day price is the fixed 3000 assigned when the fees load,
                                // not a value read from Firestore.
                                phone_verification.setText("Service Charge + \n 1 day Subscription of UGX " + dayPrice);
                                amountTil.setText(dayPrice);
                                daySelected = true;
                                weekSelected = false;
                                monthSelected = false;
                                fortnightSelected = false;
                                ninetyDaysSelected = false;
                                break;

                            case R.id.radioWeek:

                                phone_verification.setText("Service Charge + \n 7 days Subscription of UGX " + weekFee + "\n " + weekSaveMessage);
                                amountTil.setText(weekFee);
                                daySelected = false;
                                weekSelected = true;
                                monthSelected = false;
                                fortnightSelected = false;
                                ninetyDaysSelected = false;
                                break;

                            case R.id.radiofortnight:

                                phone_verification.setText("Service Charge + \n 14 days Subscription of UGX " + fortnightFee + "\n " + fortnightSaveMessage);
                                amountTil.setText(fortnightFee);
                                daySelected = false;
                                weekSelected = false;
                                monthSelected = false;
                                fortnightSelected = true;
                                ninetyDaysSelected = false;
                                break;

                            case R.id.radioMonth:

                                phone_verification.setText("Service Charge + \n 30 days Subscription of UGX " + monthFee + "\n " + monthSaveMessage);
                                amountTil.setText(monthFee);
                                daySelected = false;
                                weekSelected = false;
                                monthSelected = true;
                                fortnightSelected = false;
                                ninetyDaysSelected = false;
                                break;

                            case R.id.radionintydays:

                                phone_verification.setText("Service Charge + \n 90 days Subscription of UGX " + ninetyDaysFee + "\n " + ninetySaveMessage);
                                amountTil.setText(ninetyDaysFee);
                                daySelected = false;
                                weekSelected = false;
                                monthSelected = false;
                                fortnightSelected = false;
                                ninetyDaysSelected = true;
                                break;

                        }
                    }
                });

                saveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Both fields are read at click time, so whatever the radio listener or
                        // the user last put there is what gets sent.
                        amount = amountTil.getText().toString();
                        phoneNumber = phoneTil.getText().toString();
                        memo = "";
                        hideKeyboard(tap2paypdtnActivityVIPExtendAirtel.this);

                        View focusView = null;
                        boolean cancel = false;
                        // Checks run in order and each failure overwrites focusView, so focus
                        // lands on the last failing field.
                        if (TextUtils.isEmpty(amount)) {
                            amountTil.setError(getString(R.string.error_field_required));
                            focusView = amountTil;
                            cancel = true;
                        }
                        // Amounts below 500 are refused: 400 is stopped, while 500 passes.
                        if (!TextUtils.isEmpty(amount) && Integer.parseInt(amount) < 500) {
                            Toasty.warning(getApplicationContext(), "Please Enter amount greater than or equal to 500", Toast.LENGTH_LONG, true).show();

                            focusView = amountTil;
                            cancel = true;
                        }

                        if (TextUtils.isEmpty(phoneNumber)) {
                            phoneTil.setError(getString(R.string.error_field_required));
                            focusView = phoneTil;
                            cancel = true;
                        }


                        // This check also runs when the phone field is empty, so an empty field
                        // gets both the setError message and this toast.
                        if (!phonePattern.matcher(phoneNumber).matches()) {
                            Toasty.warning(getApplicationContext(), "Please Enter a Valid AIRTEL Phone Number", Toast.LENGTH_LONG, true).show();

                            focusView = phoneTil;
                            cancel = true;
                        }

                        // focusView is never null here, because every branch that sets cancel also
                        // sets focusView.
                        if (cancel) {
                            focusView.requestFocus();
                        } else {
                            // Connectivity is checked again at click time instead of relying on
                            // the value read in onCreate.
                            connected = connectionChecker.isConnected();
                            if (!connected) {
                                apiClient.showAlert("Internet Connection", "Internet is Required!");
                            } else {
                                JSONObject requestBody = new JSONObject();
                                try {
                                    requestBody.put("amount", amount);
                                    // local 0-prefixed number to the 256 country-code form
                                    if (phoneNumber.startsWith("0")) {
                                        // The pattern has already forced a leading 0, so this
                                        // branch always runs for a number that passed: 0701234567
                                        // becomes 256701234567.
                                        phoneNumber = phoneNumber.replaceFirst("(0)", "256");
                                        requestBody.put("partyId", phoneNumber);
                                    }
                                    requestBody.put("payeeNote", "AcmeCheckout");
                                    requestBody.put("payerMessage", "AcmeCheckout");
                                    // A new UUID is made on each click, and its lowercase string
                                    // form is what handleResponse looks for in the reply.
                                    UUID uuid = UUID.randomUUID();
                                    referenceId = String.valueOf(uuid);
                                    requestBody.put("ref_id", referenceId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Replaces the loading HUD reference. This HUD stays up while the
                                // user approves on the phone, until handleResponse or onCancelled
                                // dismisses it.
                                progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendAirtel.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                        .setCancellable(false)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f)
                                        .show();
                                // An AsyncTask instance can run only once, so a new one is created
                                // for every click.
                                paymentTask = new PaymentRequestTask(requestBody);
                                // The cast selects the varargs call with a single null element;
                                // doInBackground ignores its arguments.
                                paymentTask.execute((Void) null);
                            }
                        }
                    }
                });


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow just closes this screen, returning to whatever sits below it in
        // the stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        // Dismissing the HUD here and then clearing the field makes later network or Firestore
        // callbacks skip the HUD through their null checks.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }


    /**
     * Declared as an inner, non-static task so it can use the activity's apiClient, fields and
     * Firestore instance; the lint warning about holding the activity is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    public class PaymentRequestTask extends AsyncTask<Void, Void, String> {

        JSONObject requestBody;

        PaymentRequestTask(JSONObject body) {
            requestBody = body;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs on a background thread. The path ends with paymentId, paymentToken is passed
            // along (both loaded in onCreate), and the returned string, which may be null, goes to
            // onPostExecute on the main thread.
            return apiClient.sendRequest(requestBody, "collections_production/merchant_mobile_requests/" + paymentId, paymentToken);
        }

        @Override
        protected void onPostExecute(String s) {
            handleResponse(s);
        }

        @Override
        protected void onCancelled() {
            // Clears the running task and the waiting HUD when the task is cancelled before it
            // delivers a result.
            paymentTask = null;
            if (progressHud != null) progressHud.dismiss();
        }

        /**
         * There are four outcomes: a null reply, a reply without this attempt's reference, a reply
         * with the reference but no "success", and success. Every outcome except success shows an
         * error and dismisses the HUD.
         */
        private void handleResponse(String response) {
            paymentTask = null;
            if (response == null) {
                // A null reply means sendRequest returned no body; the HUD is dismissed before the
                // toast is shown.
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }
            // UUID strings are lowercase hex, so lowercasing the reply still matches a reference
            // that the server echoes in upper case.
            if (response.toLowerCase().contains(referenceId)) {
                // The reference and the word "success" only need to appear somewhere in the text;
                // the reply is never parsed as JSON.
                if (response.toLowerCase().contains("success")) {
                    if (firebaseAuth.getCurrentUser() != null) {
                        final String user_id = firebaseAuth.getCurrentUser().getUid();

                        // The waiting HUD is swapped for a processing HUD held in a local
                        // variable, so onDestroy does not dismiss this one.
                        if (progressHud != null) progressHud.dismiss();
                        KProgressHUD processingHud;
                        processingHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendAirtel.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                            // The first write stamps the server's own time rather than the device
                            // clock. Firestore's update needs the subscriber document to exist
                            // already; if it does not, control goes to the error branch.
                            Map<String, Object> map = new HashMap<>();
                            map.put("user_id", user_id);
                            map.put("paid_timestamp", FieldValue.serverTimestamp());
                            firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        // The document is read back because the server timestamp
                                        // is known only after the write has been applied.
                                        firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                if (task.isSuccessful()) {
                                                    DocumentSnapshot document = task.getResult();
                                                    if (document.exists()) {
                                                        // paid_timestamp now holds the time at which the
                                                        // server applied the first update.
                                                        Timestamp timestamp = document.getTimestamp("paid_timestamp");
                                                        long time = timestamp.toDate().getTime();
                                                        // days_left must be stored as a whole number,
                                                        // because Firestore returns integers as Long, which
                                                        // is what this cast expects.
                                                        long daysLeft = (Long) document.getData().get("days_left");
                                                        // For example, days_left 3 gives 259200000 ms. With
                                                        // the 7-day flag, 604800000 more is added, for
                                                        // 864000000 ms, which is ten days after the paid
                                                        // time.
                                                        long daysLeftMillis = daysLeft * 86400000L;
                                                        // remaining days plus the chosen period, counted from the payment time
                                                        if (ninetyDaysSelected) {
                                                            // These ifs do not exclude each other, but the radio
                                                            // listener leaves only one flag true, so only one
                                                            // assignment takes effect.
                                                            extensionMillis = daysLeftMillis + (90L * 86400000L);
                                                        }
                                                        if (monthSelected) {
                                                            extensionMillis = daysLeftMillis + (30L * 86400000L);
                                                        }
                                                        if (weekSelected) {
                                                            extensionMillis = daysLeftMillis + (7L * 86400000L);
                                                        }
                                                        if (fortnightSelected) {
                                                            extensionMillis = daysLeftMillis + (14L * 86400000L);
                                                        }
                                                        if (daySelected) {
                                                            extensionMillis = daysLeftMillis + (86400000L);
                                                        }
                                                        Map<String, Object> map = new HashMap<>();
                                                        // Stored as epoch milliseconds, a plain number, not
                                                        // as a Firestore timestamp.
                                                        map.put("expiry_timestamp", time + extensionMillis);
                                                        firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                if (task.isSuccessful()) {
                                                                    Toasty.success(tap2paypdtnActivityVIPExtendAirtel.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();
                                                                    Intent i = new Intent(tap2paypdtnActivityVIPExtendAirtel.this, MainActivity.class);
                                                                    // CLEAR_TOP removes any screens above an existing
                                                                    // MainActivity in the task, and finish closes this
                                                                    // screen so that back does not return to the paid
                                                                    // form.
                                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    startActivity(i);
                                                                    finish();
                                                                    processingHud.dismiss();
                                                                } else {
                                                                    processingHud.dismiss();
                                                                    String error = task.getException().getMessage();
                                                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                }
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    String error = task.getException().getMessage();
                                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                    processingHud.dismiss();
                                                }
                                            }
                                        });
                                    } else {
                                        processingHud.dismiss();
                                        String error = task.getException().getMessage();
                                        Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                    }
                                }
                            });


                        }
                    } else {
                        // The reference matched but the word "success" is missing, so the raw
                        // reply is shown as the error.
                        Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
                        if (progressHud != null) progressHud.dismiss();
                    }
                } else {
                    // The reply does not contain this attempt's reference, so it is treated as a
                    // failure and shown as it is.
                    if (progressHud != null) progressHud.dismiss();
                    Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
                }
            }
        }

}
