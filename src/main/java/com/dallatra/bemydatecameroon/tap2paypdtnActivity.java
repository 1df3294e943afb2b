/*
 * Collects a one-time fee by mobile money. It loads the fee, merchant id and token from the
 * Firestore document payments/constants, puts the fee in the amount field and shows the save
 * button. On tap, the amount and a 07-prefixed phone number are checked, the number gets the 256
 * prefix, and a JSON body with a fresh UUID reference is posted off the main thread by
 * RequestToPayTask through ApiClient. A reply is accepted only if it echoes that reference and
 * contains "success". The app then writes a PaidUsers record, sends a OneSignal tag, marks the
 * session subscribed and replaces this screen with MainActivity.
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
 * Screen state is kept in fields because the Firestore callback, the click handler and
 * RequestToPayTask each run at different times yet read the same values.
 */
public class tap2paypdtnActivity extends AppCompatActivity {
    // UI references.
    private EditText amountTil;
    private EditText phoneTil;
    RequestToPayTask requestTask;
    private static final String TAG = tap2paypdtnActivity.class.getSimpleName();
    /**
     * Filled only by the payments/constants read and null until it succeeds. RequestToPayTask puts
     * paymentId in the request path and sends paymentToken with the body.
     */
    String paymentId;
    String paymentToken;
    String registrationFee;
    String amount;
    String phoneNumber;
    /**
     * Made anew on every submit. handleResult treats a reply as belonging to this request only if
     * the reply text contains this value.
     */
    String referenceId;
    String errorMessage;
    private String mToken;
    private String mtn_username;
    ProgressBar progressBar;
    ScrollView scrollView;
    Boolean isConnected = false;

    NetworkChecker connectivityChecker;
    ApiClient paymentClient;
    Map<String, String> requestParams = new HashMap<>();
    private StorageReference storageReference;

    KProgressHUD progressDialog;

    private TextView payment_instructions;
    Spinner networkSpinner;

    Calendar calendar = Calendar.getInstance();
    Map<String, String> userData = new HashMap<>();
    Map<String, String> extraFields = new HashMap<>();
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;

    /**
     * Accepts exactly ten digits: 07, then 6, 7 or 8, then seven more digits. So 0771234567
     * matches, while 071234567 and 0791234567 do not.
     */
    Pattern mtnPhonePattern = Pattern.compile("^07[6-8]\\d{7}$");

    private SessionManager session;

    Button saveButton;

    private TextView phone_verification;


    /**
     * Closes the soft keyboard for whichever view currently holds focus in the given activity.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);

        // Keeps the keyboard closed on entry. Focus moves to the phone field only when the
        // instructions dialog is confirmed.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }

        TextView tv = toolbar.findViewById(R.id.toolbar_title);

        connectivityChecker = new NetworkChecker(this);
        paymentClient = new ApiClient(this);
        // A snapshot taken once at start-up. The click handler checks again before sending, so
        // this first value decides nothing about a submit.
        isConnected = connectivityChecker.isConnected();


        // Shown at once and cannot be cancelled. It is closed when the constants read completes,
        // whether it succeeded or failed, or straight away when no user is signed in.
        progressDialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        //check internet connection and display appropriate message
        InternetChecker mCheckInternet = new InternetChecker(this);
        mCheckInternet.showNoInternetDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(getApplicationContext());

        saveButton = findViewById(R.id.btnSave);

        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);

        payment_instructions = findViewById(R.id.payment_instructions);

        // underline the instructions link
        SpannableString spanString = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        payment_instructions.setText(spanString);

        phoneTil = findViewById(R.id.rave_phoneTil);

        networkSpinner = findViewById(R.id.rave_networkSpinner);
        // The network is fixed at position 1 and the spinner is disabled, so the user can only see
        // it. Validation below accepts only numbers that match mtnPhonePattern, whatever this list
        // shows.
        ArrayAdapter<CharSequence> networkAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ug_mobile_money_networks, R.layout.spinner_item);
        networkAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkAdapter);
        networkSpinner.setSelection(1);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        actionBar.setDisplayShowCustomEnabled(true);


        // Built once, shown immediately on entry and shown again from the instructions link below.
        // Confirming it moves focus to the phone field.
        final FancyAlertDialog.Builder alertDialog = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mpesapaymentinstructionsregisterugmtn)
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
        String DateToStr = df.format(c.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Without a signed-in user the constants are never read, so the fee text is not set and
        // the save button is not made visible here.
        if(firebaseAuth.getCurrentUser() != null) {

            final String user_id = firebaseAuth.getCurrentUser().getUid();

            // Reads the single document that holds the merchant id, token and fee. The callback
            // runs later on the main thread, after onCreate has returned.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if(task.isSuccessful()) {

                            DocumentSnapshot documentSnapshot = task.getResult();

                            if(documentSnapshot.exists()) {
                                // String.valueOf turns a missing field into the text "null", so an
                                // absent key gives a non-null string rather than an exception
                                // here.
                                paymentId = String.valueOf(documentSnapshot.getData().get("payment_id"));
                                paymentToken = String.valueOf(documentSnapshot.getData().get("payment_token"));
                                registrationFee = String.valueOf(documentSnapshot.getData().get("mtn_reg_fee"));

                                phone_verification.setText("Service Charge + \n One time payment of UGX "+  registrationFee);
                                // The amount field is prefilled with the fee. The click handler
                                // reads it back and checks it against the 500 minimum.
                                amountTil.setText(registrationFee);
                                saveButton.setVisibility(View.VISIBLE);
                            } else {
                                Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                            }
                        } else {
                            Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                        }
                        // Runs after either branch, so the loading overlay closes once the read
                        // finishes.
                        if (progressDialog != null) progressDialog.dismiss();
                    }
            });

        } else {
            progressDialog.dismiss();
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Inputs are copied into fields because handleResult and the task use them later,
                // outside this handler.
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                errorMessage = "";

                hideKeyboard(tap2paypdtnActivity.this);

                boolean cancel = false;
                View focusView = null;


                // Every check runs even after an earlier one fails, and each failure overwrites
                // focusView, so the last failing field gets focus. An empty phone both sets the
                // field error and fails the pattern, giving two messages.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                } else if ((Integer.parseInt(amount) < 500)) {
                    Toasty.warning(getApplicationContext(), "Please Enter amount greater than or equal to 500", Toast.LENGTH_LONG, true).show();
                    focusView = amountTil;
                    cancel = true;
                }
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }
                if (!mtnPhonePattern.matcher(phoneNumber).matches()) {
                    Toasty.warning(getApplicationContext(), "Please Enter a Valid MTN Phone Number", Toast.LENGTH_LONG, true).show();
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the field with an error.
                    focusView.requestFocus();
                } else {
                    // Connectivity is checked again at submit time instead of using the value from
                    // onCreate.
                    isConnected = connectivityChecker.isConnected();
                    if (!isConnected) {
                        paymentClient.showAlert("Internet Connection", "Internet is Required!");

                    } else {

                        //create json body for the payment request
                        JSONObject jsonBody = new JSONObject();
                        try {
                            jsonBody.put("amount", amount);
                            // Only the first 0 is replaced, so 0771234567 becomes 256771234567.
                            // Numbers that passed mtnPhonePattern always start with 0, so partyId
                            // is always set on this path.
                            if (phoneNumber.startsWith("0")) {
                                phoneNumber = phoneNumber.replaceFirst("(0)", "256");
                                jsonBody.put("partyId", phoneNumber);
                            }
                            jsonBody.put("payeeNote", "Samplepay");
                            jsonBody.put("payerMessage", "Samplepay");

                            // UUID strings are lower-case hex. handleResult lowercases the reply
                            // before searching for this reference, so case does not break the
                            // match.
                            UUID uniqueKey = UUID.randomUUID();
                            referenceId = String.valueOf(uniqueKey);

                            jsonBody.put("ref_id", referenceId);
                            System.out.println(jsonBody);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //show progress bar
                        progressDialog = KProgressHUD.create(tap2paypdtnActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();


                        //call RequestToPayTask class
                        requestTask = new RequestToPayTask(jsonBody);
                        // The body goes to the task. The request runs off the main thread and its
                        // result comes back to handleResult on the main thread.
                        requestTask.execute((Void) null);


                    }
                }
            }
        });

    }


    /**
     * Posts the payment body and reads the raw reply text. As an inner class it can use the
     * activity's paymentId, paymentToken, referenceId, Firebase handles and shared progressDialog.
     */
    public class RequestToPayTask extends AsyncTask<Void, Void, String> {

        JSONObject params;

        RequestToPayTask(JSONObject cardData) {
            params = cardData;
        }

        /**
         * The merchant id from Firestore is the last path segment, and the token is passed along
         * with the body. The raw response string, or null, is returned.
         */
        protected String postPayment(Void... voids) {
        return paymentClient.sendRequest(params,"collections_production/merchant_mobile_requests/"+  paymentId,paymentToken);
        }

        /**
         * Runs on the main thread after the request. A null reply ends with an error. Otherwise
         * the reply must contain this submit's referenceId and then the word success. Any other
         * reply is shown to the user as raw text.
         */
        protected void handleResult(String result) {
            // Clearing the reference marks that no request is pending. onCancelled does the same.
            requestTask = null;
            if (result == null) {
                if (progressDialog != null) progressDialog.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }
            if (result.toLowerCase().contains(referenceId)) {

                if (result.toLowerCase().contains("success")) {

                    if (firebaseAuth.getCurrentUser() != null) {

                        final String user_id = firebaseAuth.getCurrentUser().getUid();
                        if (progressDialog != null) progressDialog.dismiss();

                        // This local overlay hides the field of the same name, so the Firestore
                        // callback below closes this one. The field's overlay was closed just
                        // above.
                        final KProgressHUD progressDialog = KProgressHUD.create(tap2paypdtnActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();


                        // Stored under the user's id in PaidUsers. set replaces any earlier
                        // document for that user, so a repeat payment overwrites the previous
                        // record.
                        Map<String, Object> userMap = new HashMap<>();
                        userMap.put("user_id", user_id);
                        // Firestore fills in the time on the server when it writes, not from the
                        // device clock.
                        userMap.put("donated_timestamp", FieldValue.serverTimestamp());
                        userMap.put("status", "donated");
                        userMap.put("transaction_type", "MTN");
                        userMap.put("transaction_id", referenceId);
                        userMap.put("txRef", "");
                        userMap.put("amount", amountTil.getText().toString());
                        userMap.put("charged_fee", "");
                        userMap.put("phone_number", phoneTil.getText().toString());

                        firebaseFirestore.collection("PaidUsers").document(user_id).set(userMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                if (task.isSuccessful()) {

                                    JSONObject tag = new JSONObject();
                                    try {
                                        tag.put("registered", "true");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Marks the device in OneSignal with registered=true before
                                    // the local session is updated.
                                    OneSignal.sendTags(tag);

                                    Toasty.success(tap2paypdtnActivity.this, "Registration Fee received! You can now register.", Toast.LENGTH_LONG, true).show();
                                    // The session is marked subscribed before MainActivity starts.
                                    // finish then removes this screen, so Back does not return to
                                    // the payment form.
                                    session.markSubscribed();
                                    startActivity(new Intent(tap2paypdtnActivity.this, MainActivity.class));
                                    finish();

                                } else {

                                    progressDialog.dismiss();
                                    String msg = task.getException().getMessage();
                                    Toasty.error(getApplicationContext(), "Error: " + msg, Toast.LENGTH_LONG, true).show();
                                }

                                progressDialog.dismiss();
                            }
                        });
                    }
                } else {
                    // The reply names this request but does not contain success, so its raw text
                    // is shown as the error.
                    Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();
                    if (progressDialog != null) progressDialog.dismiss();
                }
            } else {
                if (result.toLowerCase().contains("incorrect")) {

                }
                // Replies without the reference close the overlay and show their raw text,
                // whatever they contain.
                if (progressDialog != null) progressDialog.dismiss();
                Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on the background thread, so the network call stays off the main thread.
            return postPayment(params);
        }

        @Override
        protected void onPostExecute(final String result) {
            handleResult(result);


        }

        /**
         * Called instead of onPostExecute when the task is cancelled. handleResult never runs, so
         * the overlay has to be closed here.
         */
        @Override
        protected void onCancelled() {
            requestTask = null;
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        //do this to avoid android.view.WindowLeaked exception
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow just closes this screen and returns to the one that started
            // it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
