/*
 * Collects a mobile-money phone number and network for a one-time registration fee and sends a
 * payment request through ApiClient on a background task. When the payment is confirmed, it
 * records it in Firestore and opens MainActivity. onCreate first loads the fee and payment token
 * from the payments/constants document, fills the amount field and shows the submit button. That
 * token is then sent with every request. The submit handler validates input, builds a JSON body
 * with a fresh reference id and starts PaymentTask, whose onPostExecute matches the reply against
 * that id. The shared progressDialog field is replaced for each stage and closed by whichever
 * callback ends that stage.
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

import es.dmoral.toasty.Toasty;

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

/**
 * State here is shared between onCreate, the submit click handler and the PaymentTask callbacks,
 * all of which run on the main thread except PaymentTask.doInBackground.
 */
public class tap2paypdtnActivityCmNew3 extends AppCompatActivity {
    private static final String TAG = tap2paypdtnActivityCmNew3.class.getSimpleName();

    Spinner networkSpinner;
    private EditText amountTil, phoneTil;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    /**
     * Filled from the payments/constants document. paymentToken is sent with each payment request,
     * and regFee becomes the default amount.
     */
    String paymentId, paymentToken, regFee;
    Button submitButton;
    private TextView phone_verification, payment_instructions;
    KProgressHUD progressDialog;
    ScrollView scrollView;
    ProgressBar progressBar;
    private SessionManager session;

    private String mtn_username, mToken;

    Map<String, String> params = new HashMap<>();
    NetworkChecker connectivityChecker;
    /**
     * Set once in onCreate and re-read just before each request, so a connection lost after
     * opening the screen is still caught.
     */
    Boolean connected = false;
    ApiClient paymentApi;
    /**
     * Set when submit is pressed and read again by PaymentTask when the reply arrives. referenceId
     * is what a reply must contain to count as an answer to the latest submit.
     */
    String amount, phoneNumber, providerId, referenceId, pendingMessage;
    /**
     * Accepts nine digits whose first digit is not 0. For example, 612345678 matches, while
     * 012345678 and 61234567 do not.
     */
    Pattern phonePattern = Pattern.compile("^[1||2||3||4||5||6||7||8||9]\\d{8}$"); //Validate 9 number digits
    Calendar calendar = Calendar.getInstance();

    Map<String, String> options = new HashMap<>();
    Map<String, String> extraFields = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);
        // Keeps the soft keyboard closed on entry, so the instructions dialog opened below is not
        // covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        // Toolbar
        Toolbar titleToolBar;
        TextView title;

        titleToolBar = findViewById(R.id.toolbar2);
        setSupportActionBar(titleToolBar);
        ActionBar ab = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        title = titleToolBar.findViewById(R.id.toolbar_title);

        connectivityChecker = new NetworkChecker(this);
        paymentApi = new ApiClient(this);

        connected = connectivityChecker.isConnected();

        // Blocks the screen until the cost lookup finishes. It is closed in the Firestore
        // callback, or at once when no user is signed in.
        progressDialog = KProgressHUD.create(tap2paypdtnActivityCmNew3.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        InternetChecker internetChecker= new InternetChecker(tap2paypdtnActivityCmNew3.this);
        internetChecker.showNoInternetDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());

        submitButton = findViewById(R.id.btnSave);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        payment_instructions = findViewById(R.id.payment_instructions);
        SpannableString spannableString  = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        payment_instructions.setText(spannableString);

        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);

        ArrayAdapter<CharSequence> networkAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.cm_mobile_money_networks3, R.layout.spinner_item);
        networkAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkAdapter);

        // The text "null" is used as a sentinel, not Java null, so the equalsIgnoreCase check in
        // the submit handler never needs a null guard.
        this.providerId = "null";
        networkSpinner.setSelection(0);

        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder entry of the network array. Positions 1 and 2 map
                // to the provider ids sent in the request body, and any other position leaves the
                // previous value.
                if (position == 0) {
                    providerId = "null";
                }
                if (position == 1) {
                    providerId = "mtn_cm";
                }
                if (position == 2) {
                    providerId = "orange_cm";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                providerId = "null";
            }
        });

        ab.setDisplayShowCustomEnabled(true);

        // Built once, shown immediately, and shown again on every tap of the instructions link.
        // Its positive button moves focus to the phone field before closing.
        FancyAlertDialog.Builder alertDialog = new FancyAlertDialog.Builder(this)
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

        alertDialog.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.show();
            }
        });

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        if (firebaseAuth.getCurrentUser() != null) {
            String iid = firebaseAuth.getCurrentUser().getUid();

            // Reads payment_id, payment_token and cm_reg_fee. A missing field reaches
            // String.valueOf as null and becomes the text "null" instead of throwing.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));
                            regFee = String.valueOf(document.getData().get("cm_reg_fee"));
                            // regFee is shown both as text and as the editable amount. The amount
                            // actually sent is whatever the field holds at submit time.
                            phone_verification.setText("Service Charge + \n One time payment of XAF " + regFee);
                            amountTil.setText(regFee);
                            submitButton.setVisibility(View.VISIBLE);
                        } else {
                            Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                        }
                    } else {
                        Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    // Runs on every outcome. The null check covers the activity having been
                    // destroyed, since onDestroy clears the field.
                    if (progressDialog != null) progressDialog.dismiss();
                }
            });
        } else {
            progressDialog.dismiss();
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();

                pendingMessage = "";

                hideKeyboard(tap2paypdtnActivityCmNew3.this);
                boolean cancel = false;
                View focusView = null;

                // Every check runs, so all errors are marked at once. Because the phone checks
                // come last, they win the focus. For example, an empty amount plus a bad number
                // focuses the phone field.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                // The network choice has no field to mark, so a toast reports it and focus is left
                // unchanged.
                if (providerId.equalsIgnoreCase("null")) {
                    Toasty.normal(getApplicationContext(), "Select a payment mobile network", Toast.LENGTH_LONG).show();
                    cancel = true;
                }

                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }

                // An empty phone number also fails this pattern, so this message replaces the
                // required-field error set just above.
                if (!phonePattern.matcher(phoneTil.getText().toString()).matches()) {
                    phoneTil.setError("Enter a valid Mobile money number.  (e.g. 612345678)");
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) {
                    //there was an error
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                } else {
                    //check internet connectivity
                    connected = connectivityChecker.isConnected();
                    // The connectivity check runs only after validation passes. A failure shows an
                    // alert and leaves the form as typed.
                    if (!connected){
                        paymentApi.showAlert("Internet Connection", "Internet is Required!");
                        return;
                    }

                    JSONObject jsonBody = new JSONObject();
                    try {
                        // A new UUID for each submit. Its string form is lower-case, so the later
                        // search of the lower-cased reply can find it.
                        UUID uuid = UUID.randomUUID();
                        referenceId = String.valueOf(uuid);
                        jsonBody.put("ref_id", referenceId);
                        jsonBody.put("provider_id", providerId);
                        // Adds the country prefix to the nine-digit number. For example, 612345678
                        // becomes 237612345678.
                        jsonBody.put("partyId", "237" + phoneNumber);
                        jsonBody.put("currency", "XAF");
                        jsonBody.put("amount", amount);
                        jsonBody.put("payerMessage", "Examplepay");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Replaces the reference to the cost HUD, which is already closed. This one
                    // cannot be cancelled and stays up until a PaymentTask callback closes it.
                    progressDialog = KProgressHUD.create(tap2paypdtnActivityCmNew3.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();

                    currentTask = new PaymentTask(jsonBody);
                    currentTask.execute((Void) null);
                }
            }
        });
    }

    /**
     * Sends one request body. The blocking network call happens in doInBackground, and
     * onPostExecute interprets the raw reply text on the main thread.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {
        JSONObject request;

        PaymentTask(JSONObject request) {
            this.request = request;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Passes the token loaded from payments/constants. A null return is treated as no
            // answer in onPostExecute.
            String response = paymentApi.sendRequest(request, "dusupay_ketest", paymentToken);
            return response;
        }

        @Override
        protected void onCancelled() {
            // Clearing currentTask marks that no request is in flight and drops the reference to
            // the finished task.
            currentTask = null;
            if (progressDialog != null) progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(String response) {
            currentTask = null;
            if (response == null) {
                if (progressDialog != null) progressDialog.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            // Only a reply mentioning this submit's reference id is parsed as a result. Anything
            // else is only classified by its wording, in the else branch below.
            if (response.toLowerCase().contains(referenceId)) {
                //The response refers to this request

                try {
                    JSONObject jsonOverall = new JSONObject(response);
                    // getString throws if a key is missing. That jumps to the catch below, which
                    // only logs the exception.
                    String statusCode = jsonOverall.getString("status_code");
                    String message = jsonOverall.getString("message");
                    String refId = jsonOverall.getString("ref_id");
                    String respo = jsonOverall.getString("response");

                    // Success requires both fields. For example, status_code "100" with response
                    // "SUCCESS" passes, but "100" with "pending" goes to the warning branch.
                    if(statusCode.equalsIgnoreCase("100") && respo.equalsIgnoreCase("success")) {
                        if (response.toLowerCase().contains("success")) {
                            // The same toast is queued twice, so the message stays visible for two
                            // long durations.
                            for(int i = 0; i < 2; i++) {
                                Toasty.success(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                            }
                            if (firebaseAuth.getCurrentUser() != null) {
                                String iid = firebaseAuth.getCurrentUser().getUid();

                                // The payment HUD is closed before the processing HUD opens, so
                                // only one overlay is visible during the Firestore write.
                                if (progressDialog != null) progressDialog.dismiss();
                                final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityCmNew3.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel("Processing ... ")
                                        .setCancellable(false)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f)
                                        .show();

                                // Stored under the user's uid, so set replaces any earlier record
                                // for that user instead of adding another.
                                Map<String, Object> detailsMap = new HashMap<>();

                                detailsMap.put("user_id", iid);
                                // Filled in by the Firestore server when the write is applied, not
                                // taken from the device clock.
                                detailsMap.put("donated_timestamp", FieldValue.serverTimestamp());
                                detailsMap.put("status", "donated");
                                detailsMap.put("transaction_type", "XAF");
                                detailsMap.put("transaction_id", referenceId);
                                detailsMap.put("txRef", "");
                                // Amount and phone are re-read from the fields at write time, not
                                // taken from the values sent in the request.
                                detailsMap.put("amount", amountTil.getText().toString());
                                detailsMap.put("charged_fee", "");
                                detailsMap.put("phone_number", phoneTil.getText().toString());

                                firebaseFirestore.collection("PaidUsers").document(iid).set(detailsMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            JSONObject jsonObject = new JSONObject();
                                            try {
                                                jsonObject.put("registered", "true");
                                            } catch (JSONException exception) {
                                                exception.printStackTrace();
                                            }
                                            // Tags the device as registered for push targeting. A
                                            // failed put only logs, and the tag object is sent
                                            // anyway.
                                            OneSignal.sendTags(jsonObject);
                                            Toasty.success(tap2paypdtnActivityCmNew3.this, "Registration Fee received! You can now register.", Toast.LENGTH_LONG, true).show();
                                            // The subscription is recorded locally, then
                                            // MainActivity starts and this activity finishes, so
                                            // Back does not return to the payment form.
                                            session.markSubscribed();
                                            startActivity(new Intent(tap2paypdtnActivityCmNew3.this, MainActivity.class));
                                            finish();
                                        } else {
                                            processingHud.dismiss();
                                            String message = task.getException().getMessage();
                                            Toasty.error(getApplicationContext(), "Error: " + message, Toast.LENGTH_LONG, true).show();
                                        }
                                        // Runs on both paths, so on failure the HUD is dismissed a
                                        // second time after the call just above.
                                        processingHud.dismiss();
                                    }
                                });
                            }
                            return;//the response is received and the message "success" is contained in the response
                        } else {//other failed response message
                            Toasty.error(getApplicationContext(), "Error: Code S909", Toast.LENGTH_LONG, true).show();
                            if (progressDialog != null) progressDialog.dismiss();
                        }
                    }else {//payment not confirmed as successful
                        // The id appeared somewhere in the reply but not as its ref_id, so the
                        // method returns without a message.
                        if(!refId.equalsIgnoreCase(""+ referenceId)){
                            return;
                        }else {
                            //show message
                            for (int i = 0; i < 3; i++){
                                Toasty.warning(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                            }
                            if (progressDialog != null) progressDialog.dismiss();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {//other response
                // A reply without this submit's id is classified by its wording: text containing
                // "incorrect" gets code A909, and everything else gets X909.
                if(response.toLowerCase().contains("incorrect")){
                    if (progressDialog != null) progressDialog.dismiss();
                    Toasty.error(getApplicationContext(), "Error: Code A909", Toast.LENGTH_LONG, true).show();

                }else{
                    if (progressDialog != null) progressDialog.dismiss();
                    Toasty.error(getApplicationContext(), "Error: Code X909", Toast.LENGTH_LONG, true).show();
                }
            }
        }
    }

    /**
     * Holds the request in flight. It is set just before execute and cleared by either completion
     * callback.
     */
    PaymentTask currentTask;

    /**
     * Static so it can take any activity. The keyboard is closed through the window token of the
     * currently focused view.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        // Closes the HUD while the window still exists, then clears the field so later callbacks
        // see null and skip their dismiss calls.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
    }

    //Toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch(item.getItemId()){
            // The toolbar's up arrow finishes this screen instead of navigating to a parent
            // activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
