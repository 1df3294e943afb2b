/*
 * Collects a mobile money payment in Zambian Kwacha and, once the payment server confirms it,
 * records the user as paid in Firestore and moves on to MainActivity. On create, the activity
 * loads the fee, the payment id and the request token from the Firestore document
 * payments/constants, puts the fee in the amount field and only then shows the save button. A
 * click validates the amount, network and phone, builds a JSON request with a fresh UUID reference
 * and runs PaymentRequestTask. The task reads the shared fields paymentToken, refId and
 * progressHud, so the constants fetch and the click must both come before it.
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
import com.google.firebase.auth.FirebaseUser;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import es.dmoral.toasty.Toasty;

public class tap2paypdtnActivityZmNew3 extends AppCompatActivity {

    private static final String TAG = tap2paypdtnActivityZmNew3.class.getSimpleName();
    /**
     * Holds the running request task; onPostExecute and onCancelled set it back to null.
     */
    PaymentRequestTask paymentTask;

    private EditText amountInput;
    private EditText phoneInput;
    private String mtn_username;
    private TextView phone_verification;
    private String mToken;
    private TextView payment_instructions;
    ProgressBar progressBar;
    ScrollView scrollView;
    private SessionManager session;
    private StorageReference storageReference;
    Button saveButton;

    Map<String, String> paramMap = new HashMap<>();
    /**
     * Accepts exactly ten characters: a leading 0, one character from the bracketed class, then
     * eight digits; the click handler relies on the leading 0 when it rewrites the number.
     */
    Pattern phonePattern = Pattern.compile("^0[1||2||3||4||5||6||7||8||9]\\d{8}$");


    /**
     * Read once in onCreate and read again on every save click, so the click uses the connection
     * state at that moment.
     */
    Boolean isConnected = false;
    Calendar calendar = Calendar.getInstance();
    NetworkChecker connectivity;
    ApiClient apiClient;
    KProgressHUD progressHud;
    Spinner networkSpinner;
    String amount;
    String phone;
    /**
     * Holds the literal string "null", not a null reference, while no network is chosen; the click
     * handler compares against that string.
     */
    String provider;
    /**
     * Fresh UUID string per click, sent as ref_id and later searched for in the server response to
     * match it to this request.
     */
    String refId;
    String paymentId;
    String regFee;
    /**
     * Filled from the constants document and read by PaymentRequestTask at run time, so it is
     * still null if that fetch has not succeeded.
     */
    String paymentToken;
    String note;

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;


    Map<String, String> tempMap = new HashMap<>();
    Map<String, String> extraMap = new HashMap<>();

    /**
     * Hides the soft keyboard for the window of whichever view has focus, via the input method
     * service.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_requesttopay);
        // Keeps the keyboard closed when the screen opens, since the instructions dialog is shown
        // first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar myToolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }
        TextView title2 = myToolbar.findViewById(R.id.toolbar_title);

        connectivity = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        isConnected = connectivity.isConnected();

        // This blocking, non-cancellable HUD stays up until the constants fetch completes, or is
        // dismissed at once when no user is signed in.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();
        new InternetChecker(this).showNoInternetDialog();

        // Initialize Firebase Auth
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(getApplicationContext());


        saveButton = findViewById(R.id.btnSave);

        amountInput = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        //include payment instructionslink here
        payment_instructions = findViewById(R.id.payment_instructions);
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);
        phoneInput = findViewById(R.id.rave_phoneTil);
        // Spinner element
        networkSpinner = findViewById(R.id.rave_networkSpinner);
        // Entries come from the zm_mobile_money_networks3 array; the listener below maps positions
        // 1, 2 and 3 to provider ids and treats position 0 as no choice.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.zm_mobile_money_networks3, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        provider = "null";
        networkSpinner.setSelection(0);
        // Rebinds provider on every selection, so provider always follows the spinner rather than
        // any earlier value.
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 resets to the sentinel; any position above 3 leaves the previous
                // value in place.
                if (position == 0) {
                    provider = "null";
                }
                if (position == 1) {
                    provider = "airtel_zm";
                } else if (position == 2) {
                    provider = "mtn_zm";
                } else if (position == 3) {
                    provider = "zamtel_zm";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                provider = "null";
            }
        });

        actionBar.setDisplayShowCustomEnabled(true);

        //ONCLICK LISTENERS
        //dialog
        FancyAlertDialog.Builder alertBuilder = new FancyAlertDialog.Builder(this)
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
                        phoneInput.requestFocus();
                        dialog.dismiss();
                    }
                })
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build();
        // The instructions dialog opens once at start, and the underlined link reopens the same
        // built dialog; its button moves focus to the phone field.
        alertBuilder.show();
        payment_instructions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertBuilder.show();
            }

        });

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Without a signed-in user the fee is never loaded and the save button is not made visible
        // by this code.
        if (firebaseAuth.getCurrentUser() != null) {

            FirebaseUser user = firebaseAuth.getCurrentUser();
            String userId = user.getUid();

            firebaseFirestore.collection("payments")
                    .document("constants")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot doc = task.getResult();
                                if (doc.exists()) {
                                    // String.valueOf turns a missing field into the text "null",
                                    // so an absent zm_reg_fee would show and submit "null" as the
                                    // amount.
                                    paymentId = String.valueOf(doc.getData().get("payment_id"));
                                    paymentToken = String.valueOf(doc.getData().get("payment_token"));
                                    regFee = String.valueOf(doc.getData().get("zm_reg_fee"));
                                    phone_verification.setText("Service Charge + \n One time payment of ZMW Kwacha " + regFee);
                                    amountInput.setText(regFee);
                                    // The save button appears only after the fee is loaded, which
                                    // also ensures paymentToken is set before a request can be
                                    // sent.
                                    saveButton.setVisibility(View.VISIBLE);
                                } else {
                                    Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                                }
                            } else {
                                Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                            }
                            // Runs after success, missing document and failure alike, so the
                            // loading HUD never stays up after the fetch ends.
                            if (progressHud != null) progressHud.dismiss();
                        }
                    });
        } else {
            // The fetch is skipped here, so the HUD from above is closed directly.
            progressHud.dismiss();
        }


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are read fresh from the fields on each click; note is reset but is not
                // added to the request.
                amount = amountInput.getText().toString();
                phone = phoneInput.getText().toString();
                note = "";

                hideKeyboard(tap2paypdtnActivityZmNew3.this);
                // Every check runs and sets cancel, so all errors are marked in one pass;
                // focusView keeps the last field that failed, which means the phone field wins
                // over the amount field.
                boolean cancel = false;
                View focusView = null;

                // Check for an entered amount.
                if (TextUtils.isEmpty(amount)) {
                    amountInput.setError(getString(R.string.error_field_required));
                    focusView = amountInput;
                    cancel = true;
                }
                // The network check has no field to focus, so it only shows a toast.
                if (provider.equalsIgnoreCase("null")) {
                    Toasty.normal(getApplicationContext(), "Select a payment mobile network", Toast.LENGTH_LONG).show();
                    cancel = true;
                }

                if (TextUtils.isEmpty(phone)) {
                    phoneInput.setError(getString(R.string.error_field_required));
                    focusView = phoneInput;
                    cancel = true;
                }

                // A phone that passed the empty check can still fail here; an empty phone fails
                // both and ends with the pattern's message.
                if (!phonePattern.matcher(phoneInput.getText().toString()).matches()) {
                    phoneInput.setError("Enter a valid Mobile money number");
                    focusView = phoneInput;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't send the payment request and focus the
                    // form field with an error, if any.
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                } else {
                    // Show a progress spinner, and kick off a background task to
                    // send the payment request.
                    isConnected = connectivity.isConnected();
                    // With no connection the request is not built and no HUD is shown.
                    if (isConnected == false) {
                        // no internet found
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                        return;
                    }

                    //CONVERT PHONE.

                    //PREPARE JSON PARAMS
                    JSONObject requestParams = new JSONObject();
                    try {
                        //REF_ID RANDOM
                        UUID uuid = UUID.randomUUID();
                        String strUuid = String.valueOf(uuid);
                        refId = strUuid;
                        requestParams.put("ref_id", refId);
                        requestParams.put("provider_id", provider);
                        // Because the pattern forces a leading 0, this branch always runs after
                        // validation; replaceFirst swaps that first 0 for the country code, so
                        // 0971234567 becomes 260971234567 and is also stored back in phone.
                        if (phone.startsWith("0")) {
                            phone = phone.replaceFirst("(0)", "260");
                            requestParams.put("partyId", phone);
                        }
                        requestParams.put("currency", "ZMW");
                        requestParams.put("amount", amount);
                        requestParams.put("payerMessage", "Examplepay");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Replaces the field's HUD with a new one; onPostExecute and onDestroy dismiss
                    // whatever progressHud refers to at that time.
                    progressHud = KProgressHUD.create(tap2paypdtnActivityZmNew3.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();
                    // The task is built with the JSON from this click, while token and refId are
                    // read from the shared fields when it runs.
                    paymentTask = new PaymentRequestTask(requestParams);
                    paymentTask.execute((Void) null);


                }
            }

        });

    }

    @Override
    protected void onDestroy() {
        // Dismisses a HUD still showing as the activity ends; setting the field to null makes the
        // later null checks in task callbacks skip the dismiss.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled; it closes this screen, and other items go to the
        // superclass.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the mobile money payment request in the background and records
     * the payment once it succeeds.
     */
    public class PaymentRequestTask extends AsyncTask<Void, Void, String> {
        /**
         * The JSON built by the click handler, kept as is for the background call.
         */
        JSONObject requestBody;

        PaymentRequestTask(JSONObject params) {
            requestBody = params;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread; whatever apiClient.sendRequest returns, including null,
            // goes to onPostExecute on the main thread.
            final String endpoint = "dusupay_zmpdtn";
            final String token = paymentToken;
            String response = apiClient.sendRequest(requestBody, endpoint, token);
            return response;
        }


        @Override
        protected void onPostExecute(final String response) {
            // Cleared first so the field shows no task is running, whichever branch follows.
            paymentTask = null;
            if (response == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }
            // The UUID is lower-case hex, so lowering the response lets the reference be found
            // whatever case the server uses; a response without the reference skips JSON parsing.
            if (response.toLowerCase().contains(refId)) {

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);

                    // All four keys are read with getString, so a missing key throws JSONException
                    // into the catch below.
                    String rcode = jsonObject.getString("status_code");
                    String message = jsonObject.getString("message");
                    String responseRefId = jsonObject.getString("ref_id");
                    String status = jsonObject.getString("response");

                    // Success needs both status_code 100 and response "success", compared ignoring
                    // case; a matching ref_id with any other result goes to the warning branch.
                    if (rcode.equalsIgnoreCase("100") && status.equalsIgnoreCase("success")) {
                        //all good, loop notify success
                        if (response.toLowerCase().contains("success")) {

                            // Shows the server message twice so it stays on screen longer than one
                            // long toast.
                            for (int i = 0; i < 2; i++) {
                                Toasty.success(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                            }

                            if (firebaseAuth.getCurrentUser() != null) {
                                FirebaseUser user = firebaseAuth.getCurrentUser();
                                String userId = user.getUid();
                                if (progressHud != null) progressHud.dismiss();
                                // The request HUD is dismissed and this one shown while the
                                // Firestore write runs; it is dismissed in the write's completion
                                // callback.
                                final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityZmNew3.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel("Processing ... ")
                                        .setCancellable(false)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f)
                                        .show();


                                //update Firestore document {user_id, timestamp, status,status_code,amount,amountSettled,charged_fee,transaction_id,payment_type }
                                Map<String, Object> collectionData = new HashMap<>();
                                // amount and phone_number are read from the input fields again
                                // here, so the phone is stored as typed, not in its 260 form.
                                collectionData.put("user_id", userId);
                                collectionData.put("donated_timestamp", FieldValue.serverTimestamp());
                                collectionData.put("status", "donated");
                                collectionData.put("transaction_type", "ZMW");
                                collectionData.put("transaction_id", refId);
                                collectionData.put("txRef", "");
                                collectionData.put("amount", amountInput.getText().toString());
                                collectionData.put("charged_fee", "");
                                collectionData.put("phone_number", phoneInput.getText().toString());
                                // set replaces the whole PaidUsers document keyed by the user id,
                                // so each user has one record and a later payment overwrites the
                                // earlier one.
                                firebaseFirestore.collection("PaidUsers").document(userId).set(collectionData)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if(task.isSuccessful()){
                                                    //ONESIGNAL TAG
                                                    JSONObject tags = new JSONObject();
                                                    try {
                                                        tags.put("registered", "true");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // The registered tag is sent only after the
                                                    // Firestore record is written, so the tag and the
                                                    // record agree.
                                                    OneSignal.sendTags(tags);
                                                    Toasty.success(tap2paypdtnActivityZmNew3.this, "Registration Fee received! You can now register.", Toast.LENGTH_LONG, true).show();
                                                    // The session is marked and MainActivity is started
                                                    // before finish, so the user lands there instead of
                                                    // returning to this screen.
                                                    session.markSubscribed();
                                                    Intent  mainIntent = new Intent(tap2paypdtnActivityZmNew3.this, MainActivity.class);
                                                    startActivity(mainIntent);
                                                    finish();

                                                } else {
                                                    processingHud.dismiss();
                                                    // On failure the user stays on this screen with the
                                                    // form filled and can submit again with a new
                                                    // reference.
                                                    String errorMessage = task.getException().getMessage();
                                                    Toasty.error(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                }
                                                // Dismisses the processing HUD on every completion
                                                // path, success included.
                                                processingHud.dismiss();
                                            }
                                        });
                            }

                        } else {
                            //fail notify
                            Toasty.error(getApplicationContext(), "Error: Code S909", Toast.LENGTH_LONG, true).show();
                            if (progressHud != null) progressHud.dismiss();
                        }

                    } else if (responseRefId.equalsIgnoreCase("" + refId)) {

                        // Reached when the reference matches but the status is not a success; the
                        // server message is shown three times.
                        for (int i = 0; i < 3; i++) {
                            Toasty.warning(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                        }

                        if (progressHud != null) progressHud.dismiss();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }  //check if the response contains any incorrect details
            else if (response.toLowerCase().contains("incorrect")) {
                //incorrect details please check and try again
                if (progressHud != null) progressHud.dismiss();
                // The response lacked the reference but mentions incorrect, treated as rejected
                // payment details.
                Toasty.error(getApplicationContext(), "Error: Code A909", Toast.LENGTH_LONG, true).show();
            } else {
                //Unknown error
                if (progressHud != null) progressHud.dismiss();
                // Any other response, including one not about this reference, ends with a generic
                // error after the HUD is closed.
                Toasty.error(getApplicationContext(), "Error: Code X909", Toast.LENGTH_LONG, true).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the task and closes the request HUD when the task is cancelled instead of
            // finishing, since onPostExecute does not run then.
            paymentTask = null;
            if (progressHud != null) progressHud.dismiss();
        }
    }

}
