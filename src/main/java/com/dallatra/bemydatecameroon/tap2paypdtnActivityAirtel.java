/*
 * Collects a one-time registration fee over mobile money and records the payment. onCreate reads
 * the payment id, token and fee from the Firestore document payments/constants, fills in the
 * amount, and shows the save button only inside that lookup's success callback. A click on the
 * button validates the amount and phone, builds a JSON payload with a fresh UUID reference, and
 * runs PaymentTask, which sends it through ApiClient off the main thread. If the reply echoes the
 * reference and contains "success", the user's record goes to PaidUsers, a OneSignal tag is set,
 * the session is marked subscribed and MainActivity opens.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.onesignal.OneSignal;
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

public class tap2paypdtnActivityAirtel extends AppCompatActivity {

    private static final String TAG = tap2paypdtnActivityAirtel.class.getSimpleName();
    /**
     * Filled from the payment_id field of payments/constants and appended to the request path in
     * doInBackground. It stays null until the fee lookup completes.
     */
    String paymentId;
    /**
     * Filled from payment_token and passed as the token argument of ApiClient.sendRequest on every
     * payment request.
     */
    String paymentToken;

    private FirebaseAuth firebaseAuth;
    private StorageReference storageReference;
    private FirebaseFirestore firebaseFirestore;

    ProgressBar progressBar;

    // ui
    ScrollView scrollView;

    Spinner networkSpinner;
    Button saveButton;
    private EditText amountTil;

    private TextView payment_instructions;
    private TextView phone_verification;
    private EditText phoneTil;
    /**
     * One field is reused for several huds: the fee-loading spinner, then the payment-wait spinner
     * created on each click. Callbacks dismiss whichever one it currently holds.
     */
    KProgressHUD progressHud;

    private SessionManager session;
    /**
     * Holds the task in flight. Both handleResponse and onCancelled reset it to null.
     */
    PaymentTask paymentTask;
    private String mtn_username;
    private String mToken;

    Map<String, String> extras = new HashMap<>();
    /**
     * amount and phoneNumber are re-read on every click. transactionRef holds the UUID of the
     * latest attempt and is matched against the server reply. registrationFee comes from
     * airtel_reg_fee.
     */
    String amount, phoneNumber, transactionRef, message, registrationFee;
    /**
     * Set once in onCreate and refreshed before each payment is sent.
     */
    Boolean connected = false;
    Calendar calendar = Calendar.getInstance();
    Map<String, String> requestFields = new HashMap<>();
    Map<String, String> resultFields = new HashMap<>();

    NetworkChecker networkChecker;
    ApiClient paymentApi;

    /**
     * Needs a full match of "07", one character from the bracket class and then seven digits, ten
     * characters in all. For example 0751234567 matches, while 075123456 (nine characters) does
     * not.
     */
    Pattern validPhonePattern = Pattern.compile("^07[0|4|5]\\d{7}$");

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the window token of the view that currently has focus to close the soft keyboard.
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);
        // Keeps the keyboard closed when the screen opens, so the instructions dialog is seen
        // first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Shows the home arrow, which onOptionsItemSelected turns into finish().
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView title = toolbar.findViewById(R.id.toolbar_title);


        networkChecker = new NetworkChecker(this);
        paymentApi = new ApiClient(this);
        connected = networkChecker.isConnected();

        // Non-cancellable spinner that blocks input while the fee loads. It is dismissed in the
        // Firestore callback, or right away when no user is signed in.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        InternetChecker checker = new InternetChecker(this);
        checker.showNoInternetDialog();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(getApplicationContext());

        saveButton = findViewById(R.id.btnSave);
        amountTil = findViewById(R.id.rave_amountTil);

        phone_verification = findViewById(R.id.phone_verification);
        payment_instructions = findViewById(R.id.payment_instructions);
        String text = "CLICK HERE TO SEE PAYMENT INSTRUCTIONS";
        SpannableString spannableString = new SpannableString(text);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // The underline covers the whole label, from 0 to its length, so the text reads as a
        // tappable link.
        spannableString.setSpan(underlineSpan, 0, spannableString.length(), 0);
        payment_instructions.setText(spannableString);

        phoneTil = findViewById(R.id.rave_phoneTil);

        networkSpinner = findViewById(R.id.rave_networkSpinner);
        ArrayAdapter<CharSequence> networkAdapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ug_mobile_money_networks, R.layout.spinner_item);
        networkAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkAdapter);
        // Index 2 of the ug_mobile_money_networks array is fixed, and the spinner is disabled so
        // the user cannot pick another network.
        networkSpinner.setSelection(2);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        actionBar.setDisplayShowCustomEnabled(true);


        // Built once, shown at once on entry, and shown again each time the instructions label is
        // tapped. OKAY moves focus to the phone field before closing.
        final FancyAlertDialog.Builder alertDialog = new FancyAlertDialog.Builder(tap2paypdtnActivityAirtel.this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mpesapaymentinstructionsregisterugairtel)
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
                .setCancelable(true).build();
        alertDialog.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.show();
            }
        });


        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String datetime = sdf.format(cal.getTime());
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Loads the payment credentials and the registration fee.
        if (firebaseAuth.getCurrentUser() != null) {
            String update_user_uid = firebaseAuth.getCurrentUser().getUid();

            // Reads the shared payment constants. The callback runs on the main thread, so it may
            // touch the views directly.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {

                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {

                            // String.valueOf turns a missing field into the text "null", which
                            // would then be used as the id, token or fee.
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));
                            registrationFee = String.valueOf(document.getData().get("airtel_reg_fee"));

                            // With a fee of 5000 this shows "Service Charge + \n One time payment
                            // of UGX 5000", and 5000 is prefilled in the amount field.
                            phone_verification.setText("Service Charge + \n One time payment of UGX " + registrationFee);
                            amountTil.setText(registrationFee);
                            saveButton.setVisibility(View.VISIBLE);
                        } else {
                            Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                        }
                    } else {
                        Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    // Runs after both the success and the failure branch, so the loading spinner
                    // never stays up.
                    if (progressHud != null) progressHud.dismiss();
                }
            });
        } else {
            // With no signed-in user the constants are never read, and this code never makes the
            // save button visible.
            progressHud.dismiss();
        }

        // Validates the input and starts the payment request.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();

                // Every check runs, and each failing check sets both cancel and focusView. A later
                // failure overrides focusView, so focus goes to the phone field when both fields
                // are wrong.
                boolean cancel = false;
                View focusView = null;

                message = "";

                hideKeyboard(tap2paypdtnActivityAirtel.this);

                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                // Guarded by the empty test so parseInt never sees an empty string. For example
                // "450" is rejected and "500" passes.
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

                // An empty phone also fails the pattern, so it gets both the field error and the
                // warning toast.
                if (!validPhonePattern.matcher(phoneNumber).matches()) {
                    Toasty.warning(getApplicationContext(), "Please Enter a Valid Airtel Phone Number", Toast.LENGTH_LONG, true).show();
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // Connectivity is checked again at click time. Returning here leaves no hud
                    // showing and sends nothing.
                    connected = networkChecker.isConnected();
                    if (!connected) {
                        paymentApi.showAlert("Internet Connection", "Internet is Required!");
                        return;
                    }
                    JSONObject object = new JSONObject();
                    try {

                        object.put("amount", amount);
                        // Always true once validation has passed, because the pattern requires a
                        // leading 0. replaceFirst swaps only that first 0, so 0751234567 becomes
                        // 256751234567.
                        if (phoneNumber.startsWith("0")) {
                            phoneNumber = phoneNumber.replaceFirst("(0)", "256");
                            object.put("partyId", phoneNumber);
                        }
                        object.put("payeeNote", "Examplepay");
                        object.put("payerMessage", "Examplepay");

                        // A new reference is made for each attempt. handleResponse accepts only a
                        // reply that contains this exact value.
                        UUID uuid = UUID.randomUUID();
                        transactionRef = String.valueOf(uuid);

                        object.put("ref_id", transactionRef);
                        System.out.println(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Replaces the field's hud. handleResponse or onCancelled dismisses it when
                    // the request ends.
                    progressHud = KProgressHUD.create(tap2paypdtnActivityAirtel.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();
                    paymentTask = new PaymentTask(object);
                    // doInBackground runs on a worker thread, then onPostExecute delivers the
                    // reply on the main thread.
                    paymentTask.execute((Void) null);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Dismisses a hud still showing, so it is not left attached to a destroyed activity.
        // Setting the field to null makes later callbacks skip their own dismiss calls.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Inner class, so it reads the activity's paymentId, paymentToken, transactionRef and
     * progressHud directly.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {

        JSONObject payload;

        PaymentTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The path ends with the loaded paymentId; with id "abc" it is
            // collections_production/merchant_mobile_requests/abc. A null return is handled as no
            // answer from the server.
            return paymentApi.sendRequest(payload, "collections_production/merchant_mobile_requests/" + paymentId, paymentToken);

        }

        @Override
        protected void onCancelled() {
            paymentTask = null;
            if (progressHud != null) progressHud.dismiss();
        }

        @Override
        protected void onPostExecute(String response) {
            // Hands the raw reply string to handleResponse on the main thread.
            handleResponse(response);
        }

        /**
         * Decides the outcome from plain text in the reply. If the reply contains the reference
         * and "success", payment is recorded. If it contains the reference but no "success", or
         * lacks the reference, the reply text is shown as an error.
         */
        protected void handleResponse(String response) {

            paymentTask = null;
            if (response == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            // UUID.toString gives lowercase hex, so lowercasing the reply lets the reference match
            // whatever case the server echoes.
            if (response.toLowerCase().contains(transactionRef)) {
                if (response.toLowerCase().contains("success")) {

                    if (firebaseAuth.getCurrentUser() != null) {
                        String update_user_uid = firebaseAuth.getCurrentUser().getUid();

                        if (progressHud != null) progressHud.dismiss();
                        // A separate local hud for the Firestore write, so the payment hud can be
                        // dismissed first.
                        final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityAirtel.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();


                        // Amount and phone are read back from the input fields. The stored phone
                        // is therefore the 0-prefixed number as typed, not the 256 form sent in
                        // the payload.
                        Map<String, Object> transactionsDetails = new HashMap<String, Object>();
                        transactionsDetails.put("user_id",    update_user_uid);
                        transactionsDetails.put("donated_timestamp", FieldValue.serverTimestamp());

                        transactionsDetails.put("status",    "donated");
                        transactionsDetails.put("transaction_type",    "AIRTEL");

                        transactionsDetails.put("transaction_id",    transactionRef);
                        transactionsDetails.put("txRef",    "");
                        transactionsDetails.put("amount",    amountTil.getText().toString());
                        transactionsDetails.put("charged_fee",    "");
                        transactionsDetails.put("phone_number",    phoneTil.getText().toString());

                        // set() on a document keyed by uid replaces the whole document, so a later
                        // payment by the same user overwrites this record.
                        firebaseFirestore.collection("PaidUsers").document(update_user_uid).set(transactionsDetails).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {

                                    JSONObject tags = new JSONObject();
                                    try {
                                        tags.put("registered", "true");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Tags the OneSignal user as registered=true after the record
                                    // is saved.
                                    OneSignal.sendTags(tags);

                                    Toasty.success(tap2paypdtnActivityAirtel.this, "Registration Fee received! You can now register.", Toast.LENGTH_LONG, true).show();

                                    // The session is marked subscribed before MainActivity starts.
                                    // finish() removes this screen, so Back does not return to the
                                    // payment form.
                                    session.markSubscribed();
                                    startActivity(new Intent(tap2paypdtnActivityAirtel.this, MainActivity.class));
                                    finish();

                                } else {
                                    processingHud.dismiss();
                                    String errorMessage = task.getException().getMessage();
                                    Toasty.error(tap2paypdtnActivityAirtel.this.getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                }
                                // Runs after either branch, so the processing hud is always
                                // dismissed.
                                processingHud.dismiss();
                            }
                        });
                    }

                } else {
                    // The reference was echoed but without "success", so the server's raw reply is
                    // shown to the user.
                    Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
                    if (progressHud != null) progressHud.dismiss();
                }
            } else {
                response.toLowerCase().contains("incorrect");
                // The reply does not contain this attempt's reference; the hud is closed and the
                // reply is shown as an error.
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
            }
        }
    }

}
