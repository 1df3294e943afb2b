/*
 * Runs a one-time registration-fee payment by mobile money and records it. onCreate shows a
 * spinner, reads the fee and the payment token from the Firestore document payments/constants,
 * fills the amount field and shows the save button. A click validates the phone number, builds a
 * JSON request with a fresh random reference id and starts PaymentTask, which sends it through
 * ApiClient off the main thread. When the reply contains that reference id and the word success, a
 * PaidUsers record is written for the signed-in user, the session is marked subscribed and
 * MainActivity replaces this screen. The paymentToken, refId, progressHud and paymentTask fields
 * carry state from these steps to the later ones.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class tap2paypdtnActivityKeNew2 extends AppCompatActivity {

    Button saveButton;
    private EditText amountTil, phoneTil;
    Map<String, String> paramsMap = new HashMap<>();
    /**
     * Filled at different stages: paymentId, paymentToken and regFee by the Firestore read in
     * onCreate, amount, phone and refId on each save click, so paymentToken is only set once that
     * read has succeeded.
     */
    String chargedFee, amount, phone, paymentToken, paymentId, regFee, refId;
    private TextView phone_verification, payment_instructions;
    Spinner networkSpinner;
    /**
     * One field reused for two spinners: "Checking Cost" while the constants load, then the
     * payment wait spinner; it is nulled in onDestroy, so every later use checks for null.
     */
    KProgressHUD progressHud;
    private String mToken, mtn_username;
    private FirebaseAuth firebaseAuth;
    ProgressBar progressBar;
    ScrollView scrollView;
    Boolean connected = false;
    private FirebaseFirestore firebaseFirestore;
    NetworkChecker networkChecker;
    ApiClient apiClient;
    private SessionManager session;
    Calendar calendar = Calendar.getInstance();
    Map<String,String> statusMap = new HashMap<>();
    Map<String,String> tempMap = new HashMap<>();
    private static final String TAG = "tap2paypdtnActivityKeNew2";
    private StorageReference storageReference;
    /**
     * Holds the running PaymentTask; onPostExecute and onCancelled set it back to null.
     */
    PaymentTask paymentTask;

    // ( 070.   074.   071.   075.   079.   076. ) ( 01 )
    Pattern pattern07678 = Pattern.compile("^07[6-8]\\d{7}$");
    /**
     * Each phone pattern anchors both ends and accepts exactly ten characters; for example
     * "0111234567" is "011" plus seven digits and matches here, while "011123456" is one short and
     * fails.
     */
    Pattern pattern011 = Pattern.compile("^011\\d{7}$");
    Pattern pattern070 = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    Pattern pattern074 = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    Pattern pattern0757 = Pattern.compile("^075[7||8||9]\\d{6}$");
    Pattern pattern0768 = Pattern.compile("^076[8||9]\\d{6}$");

    /**
     * Closes the soft keyboard by taking the window token from whatever view currently has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass to hideSoftInputFromWindow, so the
        // method does nothing.
        if (view == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);
        // Keeps the keyboard closed on entry; the instructions dialog opens first and moves focus
        // to the phone field when it is dismissed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView textView = toolbar.findViewById(R.id.toolbar_title);

        networkChecker = new NetworkChecker(tap2paypdtnActivityKeNew2.this);
        apiClient = new ApiClient(tap2paypdtnActivityKeNew2.this);
        connected = networkChecker.isConnected();
        // Shown before the Firestore read; it is dismissed either in that read's completion
        // listener or in the branch for a user who is not signed in.
        progressHud = KProgressHUD.create(tap2paypdtnActivityKeNew2.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("Checking Cost ... ").setCancellable(false).setAnimationSpeed(1).setDimAmount(0.5f).show();
        InternetChecker internetChecker = new InternetChecker(this);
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
        // The network list is fixed to its second entry and disabled, so the user cannot change
        // it, and the click handler never reads its value.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ke_mobile_money_networks, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        networkSpinner.setSelection(1); // second entry selected by default
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        actionBar.setDisplayShowCustomEnabled(true);

        // Built once and reused: shown straight away at start-up and again whenever the underlined
        // instructions text is tapped.
        final FancyAlertDialog.Builder dialog = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mpesapaymentinstructionsregister)
                .setPositiveButtonText("OKAY, NOTED.")
                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked(){
                    @Override
                    public void OnClick(View view, Dialog dialog) {
                        // Moves focus to the phone field so the user can type the number right
                        // after reading the instructions.
                        phoneTil.requestFocus();
                        dialog.dismiss();
                    }
                })
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true)
                .build();
        dialog.show();
        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
            }
        });

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // The fee constants are only loaded for a signed-in user; otherwise the spinner is closed
        // and the amount field and save button are left untouched.
        if (firebaseAuth.getCurrentUser() != null) {
            final String CurrentUserId = firebaseAuth.getCurrentUser().getUid();
            firebaseFirestore.collection("payments").document("constants").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    // String.valueOf turns a missing field into the text "null",
                                    // so an absent ke_reg_fee would show "KES null" and put "null"
                                    // in the amount field.
                                    paymentId = String.valueOf(document.getData().get("payment_id"));
                                    paymentToken = String.valueOf(document.getData().get("payment_token"));
                                    regFee = String.valueOf(document.getData().get("ke_reg_fee"));
                                    phone_verification.setText("Service Charge + \n One time payment of KES " + regFee);
                                    amountTil.setText(regFee);
                                    // The save button is made visible only here, after the fee and
                                    // the payment token have both been read.
                                    saveButton.setVisibility(View.VISIBLE);
                                } else {
                                    Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                                }
                            } else {
                                Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                            }
                            // Runs on every path through the listener, so the loading spinner
                            // closes whether the read succeeded, found no document or failed.
                            if (progressHud != null) progressHud.dismiss();
                        }
                    });
        } else {
            progressHud.dismiss();
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amount = amountTil.getText().toString();
                phone = phoneTil.getText().toString();
                // chargedFee is reset on every click but not used again; the stored record writes
                // an empty charged_fee.
                chargedFee = "";

                hideKeyboard(tap2paypdtnActivityKeNew2.this);


                // Every failed check sets focusView and cancel, so the last failing field gets
                // focus; an empty phone fails both the required check and the pattern check, and
                // the pattern message overwrites the first error.
                View focusView = null;
                boolean cancel = false;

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

                Matcher matcher011 = pattern011.matcher(phoneTil.getText().toString());
                Matcher matcher070 = pattern070.matcher(phoneTil.getText().toString());
                Matcher matcher074 = pattern074.matcher(phoneTil.getText().toString());
                Matcher matcher0757 = pattern0757.matcher(phoneTil.getText().toString());
                Matcher matcher0768 = pattern0768.matcher(phoneTil.getText().toString());

                // The number must match at least one of the five patterns; a value such as
                // "0712345678" passes through pattern070.
                if (!matcher011.matches() && !matcher070.matches() && !matcher074.matches() && !matcher0757.matches() && !matcher0768.matches()) {
                    phoneTil.setError("Enter a valid Mpesa number");
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) focusView.requestFocus();
                else {
                    // Connectivity is checked again at click time, because the value read in
                    // onCreate may be stale.
                    connected = networkChecker.isConnected();
                    if (!connected){
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    } else {

                        JSONObject body = new JSONObject();
                        try {
                            body.put("amount", amount);

                            // Replaces only the leading zero with the country prefix, so
                            // "0712345678" is sent as "254712345678". Every pattern above starts
                            // with 0, so a validated number always reaches this branch and partyId
                            // is always set.
                            if (phone.startsWith("0")){
                                phone = phone.replaceFirst("(0)", "254");
                                body.put("partyId", phone);
                            }
                            body.put("payeeNote", "AcmePay");
                            body.put("payerMessage", "AcmePay");
                            // A new random UUID is made on every attempt; onPostExecute treats a
                            // reply as belonging to this request only if it contains this id.
                            UUID idOne = UUID.randomUUID();
                            refId = String.valueOf(idOne);
                            body.put("ref_id", refId);
                            System.out.println(body);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Replaces the reference held in progressHud; the earlier "Checking Cost"
                        // spinner was already dismissed when the constants loaded.
                        progressHud = KProgressHUD
                                .create(tap2paypdtnActivityKeNew2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        paymentTask = new PaymentTask(body);
                        paymentTask.execute((Void) null);

                        }
                    }
                }
        });

    }


    @Override
    protected void onDestroy() {
        // Closes any spinner still showing so it does not outlive the activity, then drops the
        // reference so late callbacks find null.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }

    /**
     * Sends the prepared JSON request on a background thread and then handles the server's text
     * reply on the main thread.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {

        JSONObject request;
        PaymentTask(JSONObject request) {
            this.request = request;
        }

        @Override
        protected String doInBackground(Void... objects) {
            // The request goes to the "kecollect2" endpoint with the token read from
            // payments/constants; the reply text, or null, is handed to onPostExecute.
            String response = apiClient.sendRequest(request, "kecollect2", paymentToken);
            return response;
        }

        @Override
        protected void onPostExecute(final String response) {
            paymentTask = null;
            // A null reply means no answer was received, so the spinner closes and nothing is
            // recorded.
            if (response == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            // UUID.toString gives lowercase hex and the reply is lowercased before the search, so
            // an id echoed back in any letter case still matches.
            if (response.toLowerCase().contains(refId)){

                // The word success can appear anywhere in the reply; any other reply that carries
                // the reference id is shown to the user as it is.
                if (response.toLowerCase().contains("success")){

                    if (firebaseAuth.getCurrentUser() != null) {

                        final String CurrentUserId = firebaseAuth.getCurrentUser().getUid(); //get current users id
                        // The payment spinner is swapped for a "Processing" one that stays up
                        // while the Firestore write runs.
                        if (progressHud != null) progressHud.dismiss();
                        final KProgressHUD processingHud = KProgressHUD
                                .create(tap2paypdtnActivityKeNew2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // The document id is the user id and set replaces the whole document, so a
                        // second payment by the same user overwrites the first record.
                        Map<String, Object> data = new HashMap<>();
                        data.put("user_id", CurrentUserId);
                        // The timestamp is filled in by the Firestore server when the write is
                        // applied, not by the device clock.
                        data.put("donated_timestamp", FieldValue.serverTimestamp());
                        data.put("status", "donated");
                        data.put("transaction_type", "KES");
                        data.put("transaction_id", refId);
                        data.put("txRef", "");
                        data.put("amount", amountTil.getText().toString());
                        data.put("charged_fee", "");
                        data.put("phone_number", phoneTil.getText().toString());

                        firebaseFirestore.collection("PaidUsers").document(CurrentUserId).set(data).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Only after the record is stored is the user tagged as
                                // registered, the session marked subscribed and MainActivity
                                // opened in place of this screen.
                                if (task.isSuccessful()) {
                                    JSONObject tags = new JSONObject();
                                    try {
                                        tags.put("registered", "true");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    OneSignal.sendTags(tags);
                                    Toasty.success(tap2paypdtnActivityKeNew2.this, "Registration Fee received! You can now register.", Toast.LENGTH_LONG, true).show();
                                    session.markSubscribed();
                                    // Launching the main activity.
                                    Intent intent = new Intent(tap2paypdtnActivityKeNew2.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    processingHud.dismiss();
                                    String error = task.getException().getMessage();
                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                }
                                // Runs after both branches, so the processing spinner always
                                // closes; the failure branch has already dismissed it once.
                                processingHud.dismiss();
                            }
                        });
                    }

                } else {
                    // The reply carries the reference id but not the word success, so the raw
                    // server text is shown as the error.
                    Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
                    if (progressHud != null) progressHud.dismiss();
                }

            } else {
                response.toLowerCase().contains("incorrect");

                // A reply that does not contain the reference id is treated as a failure and its
                // text is shown to the user.
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();

            }


        }

        @Override
        protected void onCancelled() {
            paymentTask = null;
            if (progressHud != null) progressHud.dismiss();
        }
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow simply closes this screen instead of going to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
