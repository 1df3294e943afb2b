/*
 * Collects a one-time registration fee through a mobile money payment request and, once the
 * payment server confirms it, records the payer in Firestore and opens MainActivity. onCreate
 * reads the fee and API token from the "constants" document in the "payments" collection, fills
 * the amount field and shows the save button. The save handler checks the form, builds a JSON body
 * with a fresh UUID reference and starts one of two AsyncTasks depending on the chosen network.
 * Both tasks post through ApiClient with the stored token and match the reply against the shared
 * transactionRef field. On success they write a PaidUsers document, set a OneSignal tag, mark the
 * session subscribed and finish. progressHud is shared by all of these: onCreate, the save handler
 * and the task callbacks each show or dismiss it, and onDestroy clears it.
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
import com.google.firebase.firestore.DocumentReference;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class tap2paypdtnActivityKeNew3 extends AppCompatActivity {

    private static final String TAG = "tap2paypdtnActivityKeNew3";

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;

    private TextView phone_verification;
    private TextView payment_instructions;

    private String mToken;
    private String mtn_username;

    private EditText amountTil;

    Spinner networkSpinner;

    private EditText phoneTil;

    private SessionManager session;
    NetworkChecker networkChecker;
    KProgressHUD progressHud;
    ApiClient apiClient;

    Button saveButton;
    ProgressBar mProgressView;
    ScrollView scrollView;

    String amount;
    String phoneNumber;
    String selectedNetwork;
    /**
     * Holds a new random UUID string each time a valid save press sends a request; both tasks read
     * it in onPostExecute to recognise the reply to that request, so a second press before the
     * reply arrives replaces the value being matched.
     */
    String transactionRef;
    String errorText;
    /**
     * These three are set only when the Firestore constants read in onCreate succeeds, in the same
     * callback that makes the save button visible; paymentToken is passed with every payment
     * request.
     */
    String paymentId;
    String paymentToken;
    String registrationFee;

    Map<String, String> extraParams = new HashMap<>();
    /**
     * The only phone pattern the save handler enforces: a 0, then one character from the bracket
     * class, then exactly eight digits, ten characters in all; for example 0712345678 matches,
     * while 712345678 and +254712345678 do not.
     */
    Pattern phonePattern = Pattern.compile("^0[1||2||3||4||5||6||7||8||9]\\d{8}$");
    /**
     * Taken once in onCreate and read again right before each send, so a connection lost after the
     * screen opened is still caught.
     */
    Boolean internetAvailable = false;
    Calendar calendar = Calendar.getInstance();
    Map<String, String> pendingValues = new HashMap<>();
    Map<String, String> cachedValues = new HashMap<>();
    Pattern prefix076to078Pattern = Pattern.compile("^07[6-8]\\d{7}$");
    Pattern landlinePattern = Pattern.compile("^011\\d{7}$");
    Pattern prefix070Pattern = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    Pattern prefix074Pattern = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    Pattern prefix075Pattern = Pattern.compile("^075[7||8||9]\\d{6}$");
    Pattern prefix0768Pattern = Pattern.compile("^076[8||9]\\d{6}$");

    /**
     * Keep a reference to the task in flight; each task sets its own field back to null when it
     * finishes or is cancelled.
     */
    ProviderPaymentTask providerTask;
    MpesaPaymentTask mpesaTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);
        // Keeps the soft keyboard closed when the screen opens, so the instructions dialog shown
        // below is not covered.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mProgressView = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);


        }

        TextView toolbarTextView = toolbar.findViewById(R.id.toolbar_title);

        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);

        internetAvailable = networkChecker.isConnected();
        // This HUD cannot be cancelled; it stays up until the fee lookup callback dismisses it, or
        // until it is dismissed straight away when no user is signed in.
        progressHud = KProgressHUD.create(tap2paypdtnActivityKeNew3.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        InternetChecker internetChecker = new InternetChecker(tap2paypdtnActivityKeNew3.this);
        internetChecker.showNoInternetDialog();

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

        // The spinner entries come from a string array, and their order must match the position
        // mapping in the listener below.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ke_mobile_money_networks3,
                R.layout.spinner_item);

        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(spinnerAdapter);
        // The text "null" is a marker for "no provider chosen"; the save handler rejects it with
        // equalsIgnoreCase, so position 0 of the array must stay a placeholder entry.
        selectedNetwork = "null";
        networkSpinner.setSelection(0);
        // Maps spinner positions to the provider id sent as provider_id; for example, position 3
        // gives "airtel_ke", which goes through ProviderPaymentTask. Only position 1, "mpesa_be",
        // uses MpesaPaymentTask. Positions above 4 leave the previous value unchanged.
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    selectedNetwork = "null";
                }

                if (position == 1) {
                    selectedNetwork = "mpesa_be";
                }

                if (position == 2) {
                    selectedNetwork = "mpesa_ke";
                }

                if (position == 3) {
                    selectedNetwork = "airtel_ke";
                }

                if (position == 4) {
                    selectedNetwork = "equitel_ke";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedNetwork = "null";
            }
        });


        actionBar.setDisplayShowCustomEnabled(true);

        // The dialog is built once, shown at once, and reused by the instructions link; its button
        // moves focus to the phone field before closing, so the user can start typing right away.
        FancyAlertDialog.Builder fancyAlertDialog3 = new FancyAlertDialog.Builder(tap2paypdtnActivityKeNew3.this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mainpaymentinstructionsregister)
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
        fancyAlertDialog3.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fancyAlertDialog3.show();
            }
        });


        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = sdf.format(cal.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Without a signed-in user the fee is never read, so paymentId, paymentToken and
        // registrationFee stay unset and the HUD is dismissed in the else branch.
        if (firebaseAuth.getCurrentUser() != null) {


            String user_id = firebaseAuth.getCurrentUser().getUid();

            final DocumentReference documentReference = firebaseFirestore.collection("payments")
                    .document("constants");
            // Firestore delivers this callback on the main thread, so it can update the views and
            // the HUD directly.
            documentReference.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            // String.valueOf turns a missing field into the text "null", which
                            // would then appear in the fee label and the amount field.
                            paymentId =
                                    String.valueOf(document.getData()
                                            .get("payment_id"));
                            paymentToken =
                                    String.valueOf(document.getData()
                                            .get("payment_token"));
                            registrationFee =
                                    String.valueOf(document.getData()
                                            .get("ke_reg_fee"));


                            phone_verification.setText("Service Charge + \n One time payment of KES " + registrationFee);
                            // Prefills the amount with the fee; the amount actually sent is
                            // whatever the field holds when save is pressed.
                            amountTil.setText(registrationFee);
                            saveButton.setVisibility(View.VISIBLE);

                        } else {
                            Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                        }

                    } else {
                        Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    // Runs after all three outcomes (found, not found, failed), so the checking
                    // HUD never outlives the read.
                    if (progressHud != null) progressHud.dismiss();
                }

            });
        } else {
            progressHud.dismiss();
        }


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are re-read on each press; phoneNumber may later be rewritten into the
                // prefixed form, but the text field keeps what the user typed.
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();

                errorText = "";

                boolean cancel = false;
                View focusView = null;

                hideKeyboard(tap2paypdtnActivityKeNew3.this);

                // Every check runs even after an earlier one fails, so all errors are flagged at
                // once; focusView ends on the last failing field, so an empty amount together with
                // a bad phone puts focus on the phone field.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    cancel = true;
                    focusView = amountTil;

                }

                // A missing network only shows a toast and sets cancel; it flags no field.
                if (selectedNetwork.equalsIgnoreCase("null")) {

                    Toasty.normal(getApplicationContext(), "Select a payment mobile network", Toast.LENGTH_LONG).show();
                    cancel = true;


                }


                // An empty phone also fails the pattern check below, so this "required" error is
                // replaced by the pattern's message.
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    cancel = true;
                    focusView = phoneTil;

                }

                Matcher landlinePatternchecker = landlinePattern.matcher(phoneTil.getText().toString());
                Matcher prefix070Patternchecker = prefix070Pattern.matcher(phoneTil.getText().toString());
                Matcher prefix074Patternchecker = prefix074Pattern.matcher(phoneTil.getText().toString());
                Matcher prefix075Patternchecker = prefix075Pattern.matcher(phoneTil.getText().toString());
                Matcher prefix0768Patternchecker = prefix0768Pattern.matcher(phoneTil.getText().toString());


                Matcher matcher = phonePattern.matcher(phoneTil.getText().toString());

                if (!matcher.matches()) {
                    phoneTil.setError("Enter a valid Mobile money number");
                    cancel = true;
                    focusView = phoneTil;

                }


                if (cancel) {
                    // Only a missing network selection leaves no field to focus
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                } else {

                    // Checks connectivity again right before sending; without it the handler
                    // returns after an alert and leaves the form as it is.
                    internetAvailable = networkChecker.isConnected();
                    if (!internetAvailable) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                        return;
                    }

                    // Both bodies are created, but only the one for the chosen route is filled and
                    // sent.
                    JSONObject mpesaJsonRequest = new JSONObject();
                    JSONObject providerJsonRequest = new JSONObject();
                    try {

                        if (selectedNetwork.equalsIgnoreCase("mpesa_be")) {

                            mpesaJsonRequest.put("amount", amount);

                            // Validation has already required a leading 0, so this always runs;
                            // replaceFirst swaps that first 0 for "254", turning 0712345678 into
                            // 254712345678.
                            if (phoneNumber.startsWith("0")) {
                                phoneNumber = phoneNumber.replaceFirst("(0)", "254");
                                mpesaJsonRequest.put("partyId", phoneNumber);
                            }

                            mpesaJsonRequest.put("payeeNote", "Powellpay");
                            mpesaJsonRequest.put("payerMessage", "Powellpay");

                            // UUID.toString gives lowercase hex, which is why the tasks can search
                            // for it inside a lowercased reply.
                            UUID transactionRefId = UUID.randomUUID();
                            transactionRef = String.valueOf(transactionRefId);
                            mpesaJsonRequest.put("ref_id", transactionRef);

                        } else {

                            UUID transactionRefId = UUID.randomUUID();
                            transactionRef = String.valueOf(transactionRefId);
                            providerJsonRequest.put("ref_id", transactionRef);
                            providerJsonRequest.put("provider_id", selectedNetwork);
                            if (phoneNumber.startsWith("0")) {
                                phoneNumber = phoneNumber.replaceFirst("(0)", "254");
                                providerJsonRequest.put("partyId", phoneNumber);
                            }

                            providerJsonRequest.put("currency", "KES");
                            providerJsonRequest.put("amount", amount);
                            providerJsonRequest.put("payerMessage", "Powellpay");
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The field now points to this payment-wait HUD, because the checking HUD was
                    // already dismissed; the task callbacks dismiss it through the field.
                    progressHud = KProgressHUD.create(tap2paypdtnActivityKeNew3.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();


                    // Only "mpesa_be" goes to MpesaPaymentTask; every other provider id, including
                    // "mpesa_ke", goes to ProviderPaymentTask.
                    if (selectedNetwork.equalsIgnoreCase("mpesa_be")) {

                        mpesaTask = new MpesaPaymentTask(mpesaJsonRequest);
                        mpesaTask.execute((Void) null);

                    } else {


                        providerTask = new ProviderPaymentTask(providerJsonRequest);
                        providerTask.execute((Void) null);

                    }


                }

            }
        });


    }


    /**
     * Closes the soft keyboard using the window token of the view that currently has focus; it is
     * static so it can take any activity.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }


    /**
     * Dismisses a showing HUD before the window is torn down, then sets the field to null so the
     * null checks in late task callbacks skip it.
     */
    @Override
    protected void onDestroy() {
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }

    /**
     * The toolbar's up arrow finishes this activity and returns to the previous screen in the back
     * stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the payment request for the selected mobile money provider and
     * records the payment when it succeeds.
     */
    public class ProviderPaymentTask extends AsyncTask<Void, Void, String> {

        JSONObject requestBody;

        ProviderPaymentTask(JSONObject body) {
            requestBody = body;
        }

        /**
         * Runs on a worker thread and posts to the "dusupay_kepdtn" endpoint with the token from
         * the constants document; whatever sendRequest returns, including null, is passed to
         * onPostExecute.
         */
        @Override
        protected String doInBackground(Void... params) {
            String res = apiClient.sendRequest(requestBody, "dusupay_kepdtn", paymentToken);
            return res;
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled, so it also clears the task
         * field and the HUD.
         */
        @Override
        protected void onCancelled() {
            providerTask = null;
            if (progressHud != null) progressHud.dismiss();
        }

        /**
         * Runs on the main thread. Decision order: no reply, then a reply that contains this
         * request's reference, then any reply containing "incorrect", then everything else.
         */
        @Override
        protected void onPostExecute(final String res) {
            providerTask = null;
            if (res == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }


            // The reply is lowercased and the reference is already lowercase, so the match does
            // not depend on letter case; replies that do not echo the reference fall through to
            // the keyword branches.
            if (res.toLowerCase().contains(transactionRef)) {
                try {
                    JSONObject jsonResponse = new JSONObject(res);
                    // getString throws if any of these four keys is missing, which lands in the
                    // catch below, where the error is only printed.
                    String status_code = jsonResponse.getString("status_code");
                    String message = jsonResponse.getString("message");
                    String refId = jsonResponse.getString("ref_id");
                    String Responsestatus = jsonResponse.getString("response");

                    // Both must hold: status_code "100" with response "SUCCESS" passes, while
                    // "100" with "pending" goes to the warning branch.
                    if (status_code.equalsIgnoreCase("100") && Responsestatus.equalsIgnoreCase("success")) {


                        // Re-checks the raw lowercased reply for "success"; if it is absent, error
                        // S909 is shown and the HUD is dismissed.
                        if (res.toLowerCase().contains("success")) {

                            // Toasts are queued one after another, so showing the same message
                            // twice keeps it on screen for about two toast durations.
                            for (int i = 0; i < 2; i++) {

                                Toasty.success(getApplicationContext(),"" + message, Toast.LENGTH_LONG, true).show();

                            }


                            // The PaidUsers record is keyed by the user id, so it is written only
                            // when a user is signed in.
                            if (firebaseAuth.getCurrentUser() != null) {
                                String user_id = firebaseAuth.getCurrentUser().getUid();

                                if (progressHud != null) progressHud.dismiss();

                                // Kept as a final local so the Firestore callback can dismiss it
                                // after the payment HUD has been closed.
                                final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityKeNew3.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel("Processing ... ")
                                        .setCancellable(false)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f)
                                        .show();


                                // Despite its name this map is the whole payment record; set
                                // replaces any earlier document for the same user, so only the
                                // latest payment is kept. Amount and phone come from the text
                                // fields, so the phone is stored in its local 0 form.
                                Map<String, Object> timestamp = new HashMap<>();
                                timestamp.put("user_id", user_id);
                                timestamp.put("donated_timestamp", FieldValue.serverTimestamp());
                                timestamp.put("status", "donated");
                                timestamp.put("transaction_type", "KES");
                                timestamp.put("transaction_id", transactionRef);
                                timestamp.put("txRef", "");
                                timestamp.put("amount", amountTil.getText().toString());
                                timestamp.put("charged_fee", "");
                                timestamp.put("phone_number", phoneTil.getText().toString());


                                firebaseFirestore.collection("PaidUsers").document(user_id).set(timestamp)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                // Only a successful write tags the device, marks the
                                                // session subscribed and moves to MainActivity; on
                                                // failure the user stays here with the error shown.
                                                if (task.isSuccessful()) {

                                                    JSONObject tags = new JSONObject();
                                                    try {
                                                        tags.put("registered", "true");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    OneSignal.sendTags(tags);

                                                    Toasty.success(tap2paypdtnActivityKeNew3.this, "Registration Fee received! You can now register.", Toast.LENGTH_LONG, true).show();

                                                    session.markSubscribed();

                                                    startActivity(new Intent(tap2paypdtnActivityKeNew3.this, MainActivity.class));
                                                    finish();

                                                } else {
                                                    processingHud.dismiss();
                                                    String error = task.getException().getMessage();
                                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();


                                                }

                                                // Runs after both branches, so the processing HUD is
                                                // always dismissed once the write ends.
                                                processingHud.dismiss();

                                            }
                                        });

                            }
                        } else
                        {
                            Toasty.error(getApplicationContext(), "Error: Code S909", Toast.LENGTH_LONG, true).show();
                            if (progressHud != null) progressHud.dismiss();

                        }

                    } else {

                        // Reached when status_code or response show a non-success result; if the
                        // reply's ref_id is this request's reference, the server message is shown
                        // as a warning three times and the HUD is dismissed.
                        if (refId.equalsIgnoreCase("" + transactionRef)) {

                            for (int i = 0; i < 3; i++) {

                            Toasty.warning(getApplicationContext(),"" + message, Toast.LENGTH_LONG, true).show();

                        }



                            if (progressHud != null) progressHud.dismiss();

                        } else {

                            return;

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (res.toLowerCase().contains("incorrect")) {
                Toasty.error(getApplicationContext(), "Error: Code A909", Toast.LENGTH_LONG, true).show();
                if (progressHud != null) progressHud.dismiss();


            } else {
                Toasty.error(getApplicationContext(), "Error: Code X909", Toast.LENGTH_LONG, true).show();
                if (progressHud != null) progressHud.dismiss();


            }

        }
    }

    // ACTION: MPESA Payment

    /**
     * Sends the M-Pesa collection request and records the payment when it
     * succeeds.
     */
    public class MpesaPaymentTask extends AsyncTask<Void, Void, String> {

        JSONObject requestBody;

        MpesaPaymentTask(JSONObject body) {
            requestBody = body;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Same flow as ProviderPaymentTask, but posts to the "kecollect2" endpoint.
            String res = apiClient.sendRequest(requestBody, "kecollect2", paymentToken);
            return res;
        }

        @Override
        protected void onCancelled() {
            mpesaTask = null;
            if (progressHud != null) progressHud.dismiss();
        }

        @Override
        protected void onPostExecute(final String res) {
            mpesaTask = null;
            if (res == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            // No JSON parsing happens here: a reply is treated as paid when its lowercased text
            // contains both the reference and "success".
            if (res.toLowerCase().contains(transactionRef)) {
                if (res.toLowerCase().contains("success")) {

                    for (int i = 0; i < 2; i++) {
                        Toasty.success(getApplicationContext(), "Transaction Successful", Toast.LENGTH_LONG, true).show();
                    }


                    // Builds and writes the same PaidUsers record as the provider path, so both
                    // routes leave the user in the same state.
                    if (firebaseAuth.getCurrentUser() != null) {
                        String user_id = firebaseAuth.getCurrentUser().getUid();

                        if (progressHud != null) progressHud.dismiss();

                        final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityKeNew3.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();


                        Map<String, Object> timestamp = new HashMap<>();
                        timestamp.put("user_id", user_id);
                        timestamp.put("donated_timestamp", FieldValue.serverTimestamp());
                        timestamp.put("status", "donated");
                        timestamp.put("transaction_type", "KES");
                        timestamp.put("transaction_id", transactionRef);
                        timestamp.put("txRef", "");
                        timestamp.put("amount", amountTil.getText().toString());
                        timestamp.put("charged_fee", "");
                        timestamp.put("phone_number", phoneTil.getText().toString());


                        firebaseFirestore.collection("PaidUsers").document(user_id).set(timestamp)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {

                                            JSONObject tags = new JSONObject();
                                            try {
                                                tags.put("registered", "true");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            OneSignal.sendTags(tags);

                                            Toasty.success(tap2paypdtnActivityKeNew3.this, "Registration Fee received! You can now register.", Toast.LENGTH_LONG, true).show();

                                            session.markSubscribed();

                                            startActivity(new Intent(tap2paypdtnActivityKeNew3.this, MainActivity.class));
                                            finish();

                                        } else {
                                            processingHud.dismiss();
                                            String error = task.getException().getMessage();
                                            Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();


                                        }

                                        processingHud.dismiss();

                                    }
                                });

                    }


                } else {
                    // On every failure branch the raw reply text is shown to the user as the error
                    // message.
                    Toasty.error(getApplicationContext(), res, Toast.LENGTH_LONG, true).show();

                    if (progressHud != null) progressHud.dismiss();

                }
            } else if (res.toLowerCase().contains("incorrect")) {
                // A reply without the reference is split on "incorrect" as in the provider task,
                // but both branches here show the raw reply and dismiss the HUD.
                Toasty.error(getApplicationContext(), res, Toast.LENGTH_LONG, true).show();

                if (progressHud != null) progressHud.dismiss();

            } else {
                Toasty.error(getApplicationContext(), res, Toast.LENGTH_LONG, true).show();

                if (progressHud != null) progressHud.dismiss();

            }

        }
    }

}
