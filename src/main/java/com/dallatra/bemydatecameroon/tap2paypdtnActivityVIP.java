/*
 * Collects a VIP subscription payment by mobile money and records it in Firestore. onCreate reads
 * the fees and API credentials from the payments/constants document, fills in the one-day plan and
 * makes the save button visible. After that, the radio group switches the amount, the label and
 * the four plan flags. The save click validates the amount and phone, builds a JSON body with a
 * fresh UUID reference and runs PaymentTask, whose background call needs the paymentId and
 * paymentToken from that earlier read. When the reply echoes the reference and contains "success",
 * a subscriber record keyed by the user id is written and the app process restarts into
 * MainActivity.
 */
package com.dallatra.bemydatecameroon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatecameroon.connections.ApiClient;
import com.dallatra.bemydatecameroon.connections.NetworkChecker;
import com.dallatra.bemydatecameroon.session.SessionManager;
import com.dallatra.bemydatecameroon.ui.MainActivity;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class tap2paypdtnActivityVIP extends AppCompatActivity {
    private static final String TAG = tap2paypdtnActivityVIP.class.getSimpleName();

    private EditText amountTil, phoneTil;
    Spinner networkSpinner;
    private TextView phone_verification;
    private RadioButton radioButton, radioDay, radioWeek,radioMonth,radioFortnight;
    private RadioGroup radioGroup;
    private TextView payment_instructions;


    private SessionManager session;

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;

    private String mToken;
    private String mtn_username;

    String phoneNumber, amount, pendingNote;
    ProgressBar progressBar;
    ScrollView scrollView;

    Button saveButton;
    NetworkChecker networkChecker;
    ApiClient apiClient;
    KProgressHUD progressHud;
    /**
     * Plan flags that every plan-setting branch leaves with exactly one true; onPostExecute reads
     * them to choose the expiry code and days_left written to Firestore.
     */
    Boolean dayPlan = false, weekPlan = false, fortnightPlan = false, monthPlan = false;
    Map<String, String> values = new HashMap<>();
    Boolean connected = false;

    //for money
    String paymentId, paymentToken, monthFee, weekFee, fortnightFee, dayFee;
    /**
     * Texts from the constants document, shown under the week, fortnight and month labels; the day
     * plan has no such note.
     */
    String monthSaveNote, weekSaveNote,fortnightSaveNote;

    /**
     * Hides the soft keyboard using the window token of whichever view currently holds focus; the
     * save click calls it before validating.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    private StorageReference storageReference;
    Calendar calendar = Calendar.getInstance();
    Map<String, String> cache = new HashMap<>();
    Map<String, String> extras = new HashMap<>();

    /**
     * Matches exactly ten digits beginning 076, 077 or 078, such as 0771234567; because every
     * match begins with 0, the later rewrite to the 256 prefix always runs for a number that
     * passes.
     */
    Pattern phonePattern = Pattern.compile("^07[6-8]\\d{7}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip);
        // Keeps the soft keyboard closed when the screen opens, so the instructions dialog is seen
        // first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar2 = findViewById(R.id.toolbar2);

        setSupportActionBar(toolbar2);
        ActionBar actionBar = getSupportActionBar();
        if ( getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView toolbarTitle = toolbar2.findViewById(R.id.toolbar_title);

        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        connected = networkChecker.isConnected();

        // This HUD stays up while the constants document loads. It is dismissed when the read
        // completes, whatever the outcome, or straight away when no user is signed in.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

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

        ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(
                getApplicationContext(), R.array.ug_mobile_money_networks, R.layout.spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(spinnerArrayAdapter);
        // The network is fixed at entry 1 of the resource array and the spinner is disabled, so
        // the user cannot pick another network.
        networkSpinner.setSelection(1);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        //radio button work
        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);
        actionBar.setDisplayShowCustomEnabled(true);

        // Built once and reused. It is shown right away and again from the instructions link, and
        // its positive button moves focus to the phone field before closing.
        final FancyAlertDialog.Builder fancyDialog = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mpesapaymentinstructionsugmtn)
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
        fancyDialog.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fancyDialog.show();
            }
        });


        Calendar cal = Calendar.getInstance();
        String timestamp =  new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()).toString();


        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Fees and credentials are loaded only for a signed-in user; otherwise the HUD closes and
        // the fee strings keep their null values.
        if (firebaseAuth.getCurrentUser() != null) {
           final String user_id = firebaseAuth.getCurrentUser().getUid();

            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot snapshot = task.getResult();
                        if (snapshot.exists()){
                            // String.valueOf turns a missing field into the text "null" instead of
                            // throwing, so each value here is always a non-null string.
                            paymentId = String.valueOf(snapshot.getData().get("payment_id"));
                            paymentToken = String.valueOf(snapshot.getData().get("payment_token"));
                            dayFee =String.valueOf(snapshot.getData().get("mtn_day_vip_fee"));
                            weekFee = String.valueOf(snapshot.getData().get("mtn_new_week_vip_fee"));
                            fortnightFee = String.valueOf(snapshot.getData().get("mtn_fortnight_vip_fee"));
                            monthFee =String.valueOf(snapshot.getData().get("mtn_new_month_vip_fee"));
                            weekSaveNote = String.valueOf(snapshot.getData().get("mtn_save_week"));
                            fortnightSaveNote = String.valueOf(snapshot.getData().get("mtn_save_fortnight"));
                            monthSaveNote= String.valueOf(snapshot.getData().get("mtn_save_month"));

                            // Starts on the day plan. The label, the amount and the flags match
                            // what the radioDay case sets, without the listener having to fire.
                            phone_verification.setText("Service Charge + " + "\n 1 day Subscription of UGX " + dayFee );
                            amountTil.setText(dayFee);

                            dayPlan = true;
                            weekPlan = false;
                            monthPlan = false;
                            fortnightPlan = false;

                            // This is the only place the code makes the save button visible, and
                            // it runs only after paymentId and paymentToken have been read.
                            saveButton.setVisibility(View.VISIBLE);
                        } else {
                            es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                        }

                    } else {
                        es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    // Runs after every outcome of the read. The null check matters because
                    // onDestroy clears progressHud if the activity closes first.
                    if (progressHud != null) progressHud.dismiss();
                }});} else {
            progressHud.dismiss();
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Each case copies its fee string into the amount field, sets the matching label
                // and leaves exactly one plan flag true; a later payment reads those flags.
                switch (checkedId) {

                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + " + "\n 1 day Subscription of UGX " + dayFee );
                        amountTil.setText(dayFee);
                        dayPlan = true;
                        weekPlan = false;
                        fortnightPlan = false;
                        monthPlan =false;
                        break;


                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + " + "\n 7 days Subscription of UGX " + weekFee +"\n " +weekSaveNote);
                        amountTil.setText(weekFee);
                        dayPlan = false;
                        weekPlan = true;
                        fortnightPlan = false;
                        monthPlan =false;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + " + "\n 14 days Subscription of UGX " + fortnightFee + "\n " +fortnightSaveNote);
                        amountTil.setText(fortnightFee);
                        dayPlan = false;
                        weekPlan = false;
                        fortnightPlan = true;
                        monthPlan =false;

                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + " + "\n 30 days Subscription of UGX " + monthFee + "\n " +monthSaveNote);
                        amountTil.setText(monthFee);
                        dayPlan = false;
                        weekPlan = false;
                        fortnightPlan = false;
                        monthPlan =true;
                        break;

                }
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The amount comes from the editable field, not from the fee fields, so whatever
                // the user typed is what gets validated and sent.
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                pendingNote = "";

                hideKeyboard(tap2paypdtnActivityVIP.this);

                boolean cancel = false;
                View focusView = null;
                // The checks run in order and each failure overwrites focusView, so the last
                // failing field gets focus. For example, an empty amount plus a bad phone ends
                // with the phone focused. An empty phone also fails the pattern, so it gets both
                // the field error and the toast.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                } else if (Integer.parseInt(amount) < 500) {
                    es.dmoral.toasty.Toasty.warning(getApplicationContext(), "Please Enter amount greater than or equal to 500", Toast.LENGTH_LONG, true).show();
                    focusView = amountTil;
                    cancel = true;
                }
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }
                if (!phonePattern.matcher(phoneNumber).matches()) {
                    es.dmoral.toasty.Toasty.warning(getApplicationContext(), "Please Enter a Valid MTN Phone Number", Toast.LENGTH_LONG, true).show();
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the last form field with an error.
                    focusView.requestFocus();
                } else {
                    // Connectivity is checked again at click time rather than trusting the value
                    // taken in onCreate.
                    connected = networkChecker.isConnected();
                    if (!connected) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                        return;
                    }

                    JSONObject postdata = new JSONObject();

                    try {
                        // The amount goes into the body as the string read from the field.
                        postdata.put("amount", amount);
                        if (phoneNumber.startsWith("0")) {
                            // Convert the local number to the international format
                         phoneNumber = phoneNumber.replaceFirst("(0)", "256");
                            postdata.put("partyId", phoneNumber);
            }

                        postdata.put("payeeNote", "Acmepay");
                        postdata.put("payerMessage", "Acmepay");

                        // The random reference is kept in the referenceId field so onPostExecute
                        // can look for it in the server reply.
                        UUID uuid = UUID.randomUUID();
                        referenceId = String.valueOf(uuid);

                        postdata.put("ref_id", referenceId);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Replaces the price-loading HUD reference, which the constants callback has
                    // normally closed by now; this one stays up until PaymentTask finishes.
                    progressHud = KProgressHUD.create(tap2paypdtnActivityVIP.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();

                    // The running task is kept in paymentTask and cleared again in onPostExecute
                    // or onCancelled.
                    paymentTask = new PaymentTask(postdata);
                    paymentTask.execute((Void) null);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Dismisses and clears the shared HUD, so later callbacks see null and skip their dismiss
        // calls.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }

    PaymentTask paymentTask;
    String referenceId;

    /**
     * Inner AsyncTask that sends the payment request off the main thread and then interprets the
     * text reply on the main thread, using the activity's fields for credentials, reference and
     * plan.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {

        JSONObject requestBody;

        PaymentTask(JSONObject requestBody) {
            this.requestBody = requestBody;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The endpoint path ends with paymentId and the token is passed alongside. Both come
            // from the constants read, so this depends on that read having succeeded.
            return apiClient.sendRequest(requestBody, "collections_production/merchant_mobile_requests/" + paymentId, paymentToken);
        }

        @Override
        protected void onPostExecute(final String response) {
            // Cleared first so every exit path below leaves no stale task reference.
            paymentTask = null;
            if (response == null) {
                if (progressHud != null) progressHud.dismiss();
                es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            // UUID.toString yields lowercase hex, so searching the lowercased reply for
            // referenceId works whatever case the server uses. A reply without the reference
            // counts as failed and is shown as is.
            boolean hasReferenceId = response.toLowerCase().contains(referenceId);
            if (hasReferenceId) {
                // Success is decided by the substring "success" appearing anywhere in the
                // lowercased reply, not by a parsed field.
                boolean success = response.toLowerCase().contains("success");

                if (success) {

                    if (firebaseAuth.getCurrentUser() != null) {
                        final String user_id = firebaseAuth.getCurrentUser().getUid();

                        // Swaps the payment HUD for a processing HUD held in a final local, so the
                        // Firestore callback can close it.
                        if (progressHud != null) progressHud.dismiss();
                        final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIP.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        //Adding user to premium users
                        Map<String, Object> data2 = new HashMap<>();
                        data2.put("user_id", user_id);
                        // The server timestamp is a marker that Firestore replaces with its own
                        // clock at write time, not the device time.
                        data2.put("paid_timestamp", FieldValue.serverTimestamp());
                        data2.put("transaction_type","MTN");
                        data2.put("transaction_id", referenceId);
                        data2.put("txRef", "");
                        // Amount and phone are read from the fields again, so the record holds the
                        // local 07 form of the number, while the request used the 256 form.
                        data2.put("amount", amountTil.getText().toString());
                        data2.put("charged_fee", "");
                        data2.put("phone_number", phoneTil.getText().toString());
                        data2.put("status", "active");
                        data2.put("diff_timestamp", "");
                        data2.put("last_login", FieldValue.serverTimestamp());
                        // Because only one flag is true, exactly one pair is written: month gives
                        // 1 and 30, week gives 2 and 7, fortnight gives 3 and 14, day gives 4 and
                        // 1.
                        if (monthPlan){
                            data2.put("expiry_timestamp", 1);
                            data2.put("days_left", 30);}
                        if (weekPlan){
                            data2.put("expiry_timestamp", 2);
                            data2.put("days_left", 7);}
                        if (fortnightPlan){
                            data2.put("expiry_timestamp", 3);
                            data2.put("days_left", 14);}
                        if (dayPlan){
                            data2.put("expiry_timestamp", 4 );
                            data2.put("days_left", 1);}


                        // set without merge replaces the whole document whose id is the user id,
                        // so a later payment overwrites the earlier record rather than adding a
                        // new one.
                        firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).set(data2)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()){
                                            es.dmoral.toasty.Toasty.success(tap2paypdtnActivityVIP.this, "VIP Subscription successfully, App is Updating Now ... ", Toast.LENGTH_LONG, true).show();
                                            // Waits 6000 ms so the success toast can be read, then
                                            // ProcessPhoenix restarts the app process and opens
                                            // MainActivity in the new process.
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    processingHud.dismiss();

                                                    Intent i = new Intent(tap2paypdtnActivityVIP.this, MainActivity.class);

                                                    // Restart the app process so the VIP status is picked up
                                                    ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIP.this, i);
                                                }
                                            }, 6000);


                                        }
                                        else {
                                            // On a failed write the processing HUD is closed and
                                            // the Firestore error message is shown; no restart
                                            // happens.
                                            processingHud.dismiss();
                                           String errorMessage = task.getException().getMessage();
                                            es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();

                                        }
                                    }
                                });

                    }

                } else {
                    // The reply carried the reference but not "success", so the raw reply text is
                    // shown to the user.
                    es.dmoral.toasty.Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
                    if (progressHud != null) progressHud.dismiss();
                }
            } else {
                boolean incorrectPin = response.toLowerCase().contains("incorrect");

                // The reply lacks the reference, so the payment HUD is closed and the raw reply is
                // shown.
                if (progressHud != null) progressHud.dismiss();
                es.dmoral.toasty.Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
            }
        }

        @Override
        protected void onCancelled() {
            paymentTask = null;
            if (progressHud != null) progressHud.dismiss();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow finishes this activity and returns to the previous screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
