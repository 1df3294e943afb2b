/*
 * Registers a user by phone number. At start it reads the Firestore document payments/constants,
 * which supplies the local-verification flag, the API token and the terms setting; it also asks
 * for permissions and wires up the country picker, the number and code fields and the send, resend
 * and next buttons. When the dial code is +237 or +256, the number is not the test number and
 * local_verify is "true", GeneratePasscodeTask asks the app's API for a code and
 * VerifyPasscodeTask later exchanges the typed code for a custom token. Otherwise Firebase phone
 * auth sends the code, and verificationCallbacks stores the ID that verifyEnteredCode needs. Both
 * paths end in a Firebase sign-in that saves the number and code in SessionManager and opens
 * GenderActivity. The progressHud field is shared: each step replaces it with a new HUD, and later
 * callbacks dismiss whichever HUD the field holds then.
 */
package com.dallatra.bemydatecameroon;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.hbb20.CountryCodePicker;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.dallatra.bemydatecameroon.connections.ApiClient;
import com.dallatra.bemydatecameroon.connections.NetworkChecker;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.session.SessionManager;

import es.dmoral.toasty.Toasty;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Register_Code extends AppCompatActivity {
    /**
     * edtnumber holds the full number, including the "+" and dial code from the picker; edtcode
     * takes the code the user received.
     */
    private EditText edtnumber, edtcode;
    /**
     * Both FirebaseAuth fields get the same getInstance() result; every sign-in in this class goes
     * through auth.
     */
    FirebaseAuth auth;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Set only in onCodeSent and null before it; verifyEnteredCode pairs it with the typed code to
     * build the credential.
     */
    String verificationId;
    /**
     * Shared by every step, so each asynchronous call must have its HUD assigned here before the
     * callback that dismisses it can run.
     */
    KProgressHUD progressHud;
    private String mobile;
    private String email;
    private String name;
    private String profile;
    private String password;
    private StorageReference storageReference;
    CheckBox termsCheckBox;
    NetworkChecker connectionHelper;
    ApiClient apiClient;
    GeneratePasscodeTask generatePasscodeTask;
    VerifyPasscodeTask verifyPasscodeTask;
    String countryDialCode;
    /**
     * Set to true only when the constants document exists.
     */
    Boolean constantsLoaded = false;
    /**
     * Request bodies are kept in fields and rebuilt before each task starts, so every send or
     * verify uses fresh values.
     */
    JSONObject generatePasscodeRequest = null;
    JSONObject verifyPasscodeRequest = null;
    /**
     * Read from the constants document and passed as the third argument of every
     * apiClient.sendRequest call.
     */
    private String payment_token;
    private Button sendcode,resendcode,next;
    private TextView  timeout_txtview;
    ConstraintLayout tosLayout;
    TextView termsTextView;
    private SessionManager session;
    /**
     * Compared case-insensitively with "true" to allow the local code path; String.valueOf turns
     * an absent field into the text "null", which counts as not "true".
     */
    private String local_verify;
    private String registration_enabled;
    /**
     * Captured from the number field when a code is requested; verifyLocalPasscode sends this
     * value, so verification uses the number the code went to and not the field's current text.
     */
    private String local_phonenumber;
    private String local_privacy_policy_link;
    private String local_terms_conditions_link;
    private String local_tos;
    /**
     * Recomputed at start, on every country change and before every send or resend, always from
     * the field text and countryDialCode.
     */
    Boolean useLocalVerify = false;

    private CountryCodePicker ccp;
    /**
     * check keeps the last text seen by phoneTextWatcher; country_code holds the picker's digits
     * without the "+".
     */
    private String check, country_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_code_new);

        // This HUD stays up until the constants document read has ended.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Getting Started ...")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        // apiClient is the single client used by both passcode tasks for their network calls.
        connectionHelper = new NetworkChecker(this);
        apiClient = new ApiClient(this);

        auth = FirebaseAuth.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        tosLayout = findViewById(R.id.relativeTOS);

        // The read is asynchronous; the listener runs later, after the view setup below has
        // finished, which is why termsCheckBox is already assigned when it is used.
        firebaseFirestore.collection("payments").document("constants")
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // The startup HUD cannot be cancelled, so it is dismissed however the
                        // read ends: after a failure, a missing document or a successful read.
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                // The fields are read once; changing them in Firestore affects the
                                // screen only the next time it is created.
                                local_verify = String.valueOf(document.getData().get("local_verify"));
                                payment_token = String.valueOf(document.getData().get("payment_token"));
                                local_privacy_policy_link = String.valueOf(document.getData().get("local_privacy_policy_link"));
                                local_terms_conditions_link = String.valueOf(document.getData().get("local_terms_conditions_link"));
                                local_tos = String.valueOf(document.getData().get("local_tos"));
                                constantsLoaded = true;


                                // Any non-empty value, including "null" from an absent field,
                                // shows the terms layout; only "true" pre-checks consent, any
                                // other value leaves the box for the user to tick.
                                if (!local_tos.isEmpty()) {
                                    if (local_tos.equalsIgnoreCase("true")) {
                                        termsCheckBox.setChecked(true);
                                    }
                                    tosLayout.setVisibility(View.VISIBLE);
                                }

                            }
                        } else {
                            Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                        }
                        progressHud.dismiss();

                    }
                });

        session = new SessionManager(getApplicationContext());

        // The no-internet dialog is shown here and again from onResume, so it is re-checked each
        // time the screen returns to the front.
        InternetChecker internetChecker = new InternetChecker(this);
        internetChecker.showNoInternetDialog();

        // Storage and phone-state permissions are asked in one batch; on a rationale request the
        // prompt simply continues without an explanation screen.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // The app carries on whatever the outcome; only a permanent denial
                        // produces a message.
                        report.areAllPermissionsGranted();
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Toasty.error(getApplicationContext(), "Please grant all required permissions to access app! " , Toast.LENGTH_LONG,true).show();
                        }

                    }
                }).onSameThread()
        .check();


        // Location permissions, including background, are asked in a second batch whose report
        // triggers no action.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        report.areAllPermissionsGranted();
                        report.isAnyPermissionPermanentlyDenied();

                    }
                }).onSameThread()
                .check();


        edtnumber = findViewById(R.id.number);
        edtcode = findViewById(R.id.code);

        ccp = findViewById(R.id.ccp);
        // The watcher is attached before the prefill below, so it already fires for the dial-code
        // text; with "+237" (4 characters, under 10) the hint error shows at once.
        edtnumber.addTextChangedListener(phoneTextWatcher);


        // The field starts with the picker's dial code and the cursor goes to its end, so the user
        // types only the rest of the number.
        this.edtnumber.setText("+" + this.ccp.getSelectedCountryCode());
        this.edtnumber.setSelection(this.edtnumber.getText().length());

        termsCheckBox = findViewById(R.id.cbConsent);

        termsTextView = findViewById(R.id.textViewtcpp);
        String styledText = "By Clicking 'Login' means you have read, understood and accepted our <a href='https://files.example/terms_and_conditions.html'>Terms and Conditions</a> and <a href='https://files.example/privacy_policy.html'>Privacy Policy</a>";
        // Html.fromHtml turns the anchors into spans and LinkMovementMethod makes them tappable.
        termsTextView.setText(Html.fromHtml(styledText));
        termsTextView.setClickable(true);
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Because && binds tighter than ||, local verification is off for the test number or for
        // any dial code other than +237 and +256; with the picker on 237 the field reads "+237",
        // so useLocalVerify becomes true, and with the picker on 1 it is false.
        this.countryDialCode = "+" + this.ccp.getSelectedCountryCode();
        // The test number never uses local verification
        if (this.edtnumber.getText().toString().equalsIgnoreCase("+256700000000")
                || !countryDialCode.equalsIgnoreCase("+237") && !countryDialCode.equalsIgnoreCase("+256"))
        {
            useLocalVerify = false;
        }else {
            useLocalVerify = true;
        }

        //countryDialCode is a class-level variable or instance variable of the activity.
        //useLocalVerify is a boolean variable (or instance variable) that stores the value of the expression.

        this.ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {

                edtnumber.setText("+" + ccp.getSelectedCountryCode());
                edtnumber.setSelection(edtnumber.getText().length());

                countryDialCode = "+" + ccp.getSelectedCountryCode();
                if (edtnumber.getText().toString().equalsIgnoreCase("+256700000000")
                        || !countryDialCode.equalsIgnoreCase("+237") && !countryDialCode.equalsIgnoreCase("+256"))
                {
                    useLocalVerify = false;
                }else {
                    useLocalVerify = true;
                }
            }
        });

        this.next = findViewById(R.id.next_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local path also needs local_phonenumber to be non-empty; if that holds but
                // edtcode is empty, verifyLocalPasscode returns without doing anything.
                if (termsCheckBox.isChecked())
                {
                    if (useLocalVerify && local_verify.equalsIgnoreCase("true"))
                    {
                        if (!local_phonenumber.isEmpty())
                        {
                            verifyLocalPasscode();
                        }
                    }
                    else
                    {
                        verifyEnteredCode();
                    }
                }
                else
                {
                    Toasty.normal(getApplicationContext(), "Ensure that you read our Terms and conditions plus privacy policy before you proceed", Toast.LENGTH_LONG).show();
                }

            }
        });

        this.sendcode = findViewById(R.id.sendcode_button);
        this.resendcode = findViewById(R.id.resendcode_button);
        this.timeout_txtview = findViewById(R.id.txtviewtimeout);
        // Resend runs the same checks and dispatch as send, but it leaves the terms text visible.
        resendcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mobile = edtnumber.getText().toString() ;

                // A first length gate: "+237" alone (4 characters) is rejected here, and
                // requestLocalPasscode later requires 12 characters for the local path.
                if (mobile.length() < 6) {
                    edtnumber.setError("Enter Correct WhatsApp number");
                    edtnumber.requestFocus();

                } else {
                    if (termsCheckBox.isChecked())
                    {
                        // This HUD is dismissed by the verification callback, by
                        // GeneratePasscodeTask, or by an early return in requestLocalPasscode.
                        progressHud = KProgressHUD.create(Register_Code.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Resending Code ...")
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();


                        // The choice is recomputed from the current field text, so it always
                        // matches the number actually being sent.
                        if (edtnumber.getText().toString().equalsIgnoreCase("+256700000000")
                                || !countryDialCode.equalsIgnoreCase("+237") && !countryDialCode.equalsIgnoreCase("+256"))
                        {
                            useLocalVerify = false;
                        }else
                        {
                            useLocalVerify = true;
                        }

                        if (useLocalVerify && local_verify.equalsIgnoreCase("true"))
                        {
                            requestLocalPasscode();
                        }
                        else
                        {
                            sendPhoneVerification();
                        }

                    }
                    else
                    {
                        Toasty.normal(getApplicationContext(), "Ensure that you read our Terms and conditions plus privacy policy before you proceed", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });

        sendcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mobile = edtnumber.getText().toString() ;

                if (mobile.length() < 6) {
                    edtnumber.setError("Enter Correct WhatsApp number");
                    edtnumber.requestFocus();

                } else {
                    if (termsCheckBox.isChecked())
                    {
                        progressHud = KProgressHUD.create(Register_Code.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Sending Code ...")
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();


                        // Only send hides the terms text.
                        termsTextView.setVisibility(View.GONE);

                        if (edtnumber.getText().toString().equalsIgnoreCase("+256700000000")
                                || !countryDialCode.equalsIgnoreCase("+237") && !countryDialCode.equalsIgnoreCase("+256"))
                        {
                            useLocalVerify = false;
                        }else
                        {
                            useLocalVerify = true;
                        }

                        if (useLocalVerify && local_verify.equalsIgnoreCase("true"))
                        {
                            requestLocalPasscode();
                        }
                        else
                        {
                            sendPhoneVerification();
                        }

                    }
                    else
                    {
                        Toasty.normal(getApplicationContext(), "Ensure that you read our Terms and conditions plus privacy policy before you proceed", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();

        InternetChecker internetChecker = new InternetChecker(this);
        internetChecker.showNoInternetDialog();
    }
    @Override
    protected void onStop() {
        super.onStop();


    }

    /**
     * Shows a hint error whenever the number field holds fewer than 10 characters; at 10 or more
     * it sets no error itself.
     */
    TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            check = s.toString();
            if (check.length() < 10) {

                edtnumber.setError("* Code will be sent to it. ");
            }
        }
    };

    /**
     * Firebase phone-auth callbacks; they report the result of the verifyPhoneNumber call in
     * sendPhoneVerification.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                @Override
                public void onCodeSent(@NonNull String verification_ID, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                    super.onCodeSent(verification_ID, forceResendingToken);
                    Toasty.success(getApplicationContext(), "Code Sent", Toast.LENGTH_LONG, true).show();

                    // Stored so that verifyEnteredCode can build the credential later; a resend
                    // replaces it with the newer ID.
                    verificationId = verification_ID;
                    progressHud.dismiss();

                    timeout_txtview.setVisibility(View.VISIBLE);
                    // A 60-second countdown with 1-second ticks; integer division shows 42500 ms
                    // left as "42 seconds left". When it ends, the resend button appears even
                    // though the Firebase request allowed 120 seconds.
                    new CountDownTimer(60000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            timeout_txtview.setText(millisUntilFinished / 1000 + " seconds left");
                        }

                        public void onFinish() {
                            resendcode.setVisibility(View.VISIBLE);
                            timeout_txtview.setVisibility(View.GONE);
                            for (int i=0; i < 3; i++) {
                            }
                        }
                    }.start();

                    // After a code is sent the number is locked, the send button is hidden and the
                    // code field and next button appear; GeneratePasscodeTask makes the same
                    // switch for the local path.
                    next.setVisibility(View.VISIBLE);
                    sendcode.setVisibility(View.GONE);
                    edtnumber.setEnabled(false);
                    edtnumber.setFocusable(false);
                    edtcode.setVisibility(View.VISIBLE);
                    edtcode.setFocusable(true);
                }

                // Automatic verification does nothing here, so the user still has to type the code
                // and press next.
                @Override
                public void onVerificationCompleted(@NonNull PhoneAuthCredential phoneAuthCredential) {

                }

                @Override
                public void onVerificationFailed(@NonNull FirebaseException e) {
                    progressHud.dismiss();
                    Toasty.error(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            };

    /**
     * Does nothing when the code field is empty, not even show a HUD. Otherwise it posts the
     * stored number and the typed code; VerifyPasscodeTask handles the reply and dismisses the
     * HUD.
     */
    private void verifyLocalPasscode(){
        String code = edtcode.getText().toString();
        if (!code.isEmpty()){
            try {
                progressHud = KProgressHUD.create(Register_Code.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Verifying ...")
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();

                this.verifyPasscodeRequest = new JSONObject();
                try {
                    this.verifyPasscodeRequest.put("phonenumber", local_phonenumber);
                    this.verifyPasscodeRequest.put("passcode", code);

                }catch(JSONException e){
                    e.printStackTrace();
                }

                verifyPasscodeTask = new VerifyPasscodeTask(verifyPasscodeRequest);
                verifyPasscodeTask.execute((Void) null);


            }catch (Exception e){
                Log.i("exception", e.toString());
                progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Verification Code is wrong", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Used by the Firebase path. On success it saves the number and code through SessionManager
     * and opens GenderActivity, calling finish() so that Back does not return here; an invalid
     * credential gets its own warning, and other failures show the exception message.
     */
    private void signInWithPhoneCredential(PhoneAuthCredential credential){
        auth.signInWithCredential(credential).addOnCompleteListener(Register_Code.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()){
                    String number = edtnumber.getText().toString();
                    String code = edtcode.getText().toString();
                    session.saveVerification(number, code);

                    progressHud.dismiss();

                    Intent obIntent = new Intent(Register_Code.this, GenderActivity.class);
                    startActivity(obIntent);
                    finish();

                }else{
                    if(task.getException() instanceof FirebaseAuthInvalidCredentialsException){
                        Toasty.warning(getApplicationContext(), "Incorrect Verification Code", Toast.LENGTH_LONG , true).show();
                        progressHud.dismiss();
                    }else{
                        Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG , true).show();
                        progressHud.dismiss();
                    }
                }
            }
        });

    }

    /**
     * Used by the local path: the token comes from the verify API reply, and success is handled
     * exactly as in signInWithPhoneCredential.
     */
    private void signInWithToken(String Token)
    {
        auth.signInWithCustomToken(Token).addOnCompleteListener(Register_Code.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task)
            {
                if (task.isSuccessful())
                {

                    Toasty.success(getApplicationContext(), "Verification Successful", Toast.LENGTH_LONG).show();
                    String number = edtnumber.getText().toString();
                    String code = edtcode.getText().toString();
                    session.saveVerification(number, code);

                    progressHud.dismiss();

                    Intent obIntent = new Intent(Register_Code.this, GenderActivity.class);
                    startActivity(obIntent);
                    finish();

                }
                else
                {

                        // Any failure, whatever its cause, gets the same generic message.
                        Toasty.normal(getApplicationContext(), "Verification Failed", Toast.LENGTH_LONG).show();
                        progressHud.dismiss();

                }
            }
        })  ;
    }

    /**
     * Runs the verify call off the main thread in doInBackground; onPostExecute then handles the
     * reply on the main thread, where touching views and the HUD is allowed.
     */
    public class VerifyPasscodeTask extends AsyncTask<Void, Void, String> {

        JSONObject request;

        public VerifyPasscodeTask(JSONObject req) {
            this.request = req;
        }

        /**
         * Sends the request to the "verify_passcode_bmd_ke" endpoint, authorised with the token
         * from the constants document.
         */
        protected String sendVerifyRequest(Void... params){
            String url = "verify_passcode_bmd_ke";

            return apiClient.sendRequest(this.request, url, payment_token);
        }

        protected void handleVerifyResponse(String response) {
            // Clearing the field marks that no verify task is running.
            verifyPasscodeTask = null;

            // Sorted by case-insensitive substrings of the whole body. A body with "success" is
            // parsed as JSON; only status_code "100" leads to signInWithToken. For example
            // {"status":"success","status_code":"100","token":"t1"} signs in with "t1", while any
            // other code shows nothing. A body with "error" means a wrong code, and anything else
            // is shown as it arrived.
            if (response.toLowerCase().contains("success"))
            {
                try {
                    JSONObject result = new JSONObject(response);

                    if (result.getString("status_code").equalsIgnoreCase("100"))
                    {
                        String token = result.getString("token");
                        signInWithToken(token);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }else if(response.toLowerCase().contains("error"))
            {
                Toasty.warning(getApplicationContext(), "Incorrect Verification Code", Toast.LENGTH_LONG , true).show();
            }
            else
            {
                Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG , true).show();
            }

            // The HUD closes as soon as the reply is handled; signInWithToken runs its sign-in
            // without it and calls dismiss again when it finishes.
            progressHud.dismiss();

        }

        @Override
        protected String doInBackground(Void... params) {
            return sendVerifyRequest(params);
        }

        /**
         * A cancelled task clears its field and closes the HUD, so the screen is not left blocked.
         */
        @Override
        protected void onCancelled() {
            verifyPasscodeTask = null;
            progressHud.dismiss();
        }

        @Override
        protected void onPostExecute(final String result) {
            handleVerifyResponse(result);
        }
    }

    /**
     * Builds the credential from the stored verificationId and the typed code; any exception from
     * that is shown as a wrong code and closes the HUD.
     */
    private void verifyEnteredCode(){
        String code = edtcode.getText().toString();
        try {
            progressHud = KProgressHUD.create(Register_Code.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Verifying ...")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
            signInWithPhoneCredential(PhoneAuthProvider.getCredential(verificationId, code));
        }catch (Exception e){
            Log.i("exception", e.toString());
            progressHud.dismiss();
            Toasty.error(getApplicationContext(), "Verification Code is wrong", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts Firebase phone verification with a 120-second timeout. The callbacks are tied to this
     * activity, and the resend button is hidden and the code field cleared until the next
     * countdown ends.
     */
    private void sendPhoneVerification()
    {
        String mobile = edtnumber.getText().toString();
        // Kept even on the Firebase path, so that the next button's local path has a number to
        // check against.
        local_phonenumber = edtnumber.getText().toString();
        if (mobile.isEmpty()){
            edtnumber.setError("Phone number is required");
            edtnumber.requestFocus();
            return;
        }

        country_code = ccp.getSelectedCountryCode();

        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                mobile,
                120,
                TimeUnit.SECONDS,
                this,
                verificationCallbacks);
        resendcode.setVisibility(View.GONE);
        edtcode.setText("");
    }

    /**
     * The generate counterpart of VerifyPasscodeTask: the network call runs in the background and
     * the reply is handled on the main thread.
     */
    public class GeneratePasscodeTask extends AsyncTask<Void, Void, String> {

        JSONObject request;

        public GeneratePasscodeTask(JSONObject req) {
            this.request = req;
        }

        protected String sendGenerateRequest(Void... params){
            // Sends the request to the "generate_passcode_bmd" endpoint with the same token as the
            // verify call.
            String url = "generate_passcode_bmd";

            return apiClient.sendRequest(this.request, url, payment_token);
        }

        protected void handleGenerateResponse(String response) {
            // Clearing the field marks that no generate task is running.
            generatePasscodeTask = null;

            if (response.toLowerCase().contains("success"))
            {
                try {
                    JSONObject result = new JSONObject(response);

                    // Only status_code "100" counts as sent; it starts the same 60-second
                    // countdown and UI switch as onCodeSent. A "success" body with any other code
                    // changes nothing except closing the HUD below.
                    if (result.getString("status_code").equalsIgnoreCase("100"))
                    {
                        Toasty.success(getApplicationContext(), "Code Sent", Toast.LENGTH_LONG , true).show();
                        progressHud.dismiss();

                        timeout_txtview.setVisibility(View.VISIBLE);
                        new CountDownTimer(60000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                timeout_txtview.setText(millisUntilFinished / 1000 + " seconds left");
                            }
                            public void onFinish() {
                                resendcode.setVisibility(View.VISIBLE);
                                timeout_txtview.setVisibility(View.GONE);
                                for (int i=0; i < 3; i++) {
                                }
                            }
                        }.start();

                        next.setVisibility(View.VISIBLE);
                        sendcode.setVisibility(View.GONE);
                        edtnumber.setEnabled(false);
                        edtnumber.setFocusable(false);
                        edtcode.setVisibility(View.VISIBLE);
                        edtcode.setFocusable(true);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            else
            {
                // Any reply without "success" is shown to the user as it arrived.
                response.toLowerCase().contains("error");
                Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG , true).show();
            }

            // Closes the HUD on every outcome, including after a JSON parse error.
            progressHud.dismiss();

        }

        @Override
        protected String doInBackground(Void... params) {
            return sendGenerateRequest(params);
        }

        @Override
        protected void onCancelled() {
            generatePasscodeTask = null;
            progressHud.dismiss();
        }

        @Override
        protected void onPostExecute(final String result) {
            handleGenerateResponse(result);
        }
    }

    /**
     * The caller has already opened a HUD, so each early return dismisses it. Under 12 characters
     * is rejected: "+237" followed by eight digits is 12 characters and passes, while seven digits
     * make 11 and fail.
     */
    private void requestLocalPasscode(){
        String mobile = edtnumber.getText().toString();
        local_phonenumber = edtnumber.getText().toString();
        if (mobile.isEmpty()){
            edtnumber.setError("Phone number is required");
            edtnumber.requestFocus();
            progressHud.dismiss();
            return;
        }
        else if (mobile.length() < 12){
            edtnumber.setError("Please enter a valid phone number");
            edtnumber.requestFocus();
            progressHud.dismiss();
            return;
        }

        country_code = ccp.getSelectedCountryCode();

        this.generatePasscodeRequest = new JSONObject();
        try {
            this.generatePasscodeRequest.put("phonenumber", mobile);
            // The body carries the number and a fixed app name.
            this.generatePasscodeRequest.put("appname", "BMD Cameroon");
        }catch(JSONException e){
            e.printStackTrace();
        }

        generatePasscodeTask = new GeneratePasscodeTask(generatePasscodeRequest);
        generatePasscodeTask.execute((Void) null);

        // Mirrors sendPhoneVerification: resend stays hidden until the countdown in
        // handleGenerateResponse ends, and the old code is cleared.
        resendcode.setVisibility(View.GONE);
        edtcode.setText("");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request code 1000 that is OK and has data is handled: its URI is
        // opened through the content resolver, and a missing file is only logged.
        if (requestCode == 1000)
        {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                Uri imageuri = data.getData();
                try {
                    getContentResolver().openInputStream(imageuri);
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
