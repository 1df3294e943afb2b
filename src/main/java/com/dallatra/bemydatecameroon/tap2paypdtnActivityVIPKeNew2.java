/*
 * Runs a screen where a signed-in user pays for a VIP subscription by mobile money and is then
 * recorded as a paid subscriber. onCreate first reads the prices and the API token from the
 * Firestore document payments/constants, fills the amount field with the one-day fee, and lets the
 * radio group switch between day, week, fortnight and month prices. The save button checks the
 * amount and phone number, builds a JSON request and hands it to PaymentTask, which posts it off
 * the main thread. If the reply names this transaction's reference and reports success, the
 * subscription is written to VIPPaidSubscribers under the user's id and the app process is
 * restarted into MainActivity.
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

public class tap2paypdtnActivityVIPKeNew2 extends AppCompatActivity {
    private static final String TAG = "tap2paypdtnActivityVIPKeNew2";

    //Progress views
    ProgressBar progressBar;
    ScrollView scrollView;
    private RadioGroup radioGroup;

    private RadioButton radioButton;
    private RadioButton radioDay,radioWeek,radioFortnight,radioMonth;

    private SessionManager session;
    private StorageReference storageReference;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    Spinner networkSpinner;
    private EditText amountTil, phoneTil;
    private TextView payment_instructions,phone_verification;

    /**
     * Filled from the form on each save click; phone is rewritten to its 254-prefixed form before
     * it goes into the request body, and extraRef is always reset to an empty string.
     */
    String amount,phone,extraRef;

    private String mToken;
    private String mtn_username;

    NetworkChecker networkChecker;
    ApiClient apiClient;
    /**
     * After a successful price load or any radio change exactly one of these four flags is true,
     * and onPostExecute uses it to choose days_left and expiry_timestamp.
     */
    Boolean isDaySelected = false;
    Boolean isWeekSelected = false;
    Boolean isFortnightSelected = false;
    Boolean isMonthSelected = false;
    Map<String, String> requestParams = new HashMap<>();
    Boolean isInternetAvailable = false;
    Calendar calendar = Calendar.getInstance();
    String paymentId;
    Map<String, String> responseParams = new HashMap<>();
    Map<String, String> otherParams = new HashMap<>();
    /**
     * Sent as the third argument of every sendRequest call; it stays null until the Firestore
     * fetch in onCreate completes.
     */
    String paymentToken;
    /**
     * Each pattern is anchored with ^ and $, so the whole input must be a ten-digit number
     * starting with 0; the save handler accepts a number when any one of pattern011,
     * pattern070to079, pattern074, pattern075 or pattern0768to0769 matches it.
     */
    Pattern pattern076to078 = Pattern.compile("^07[6-8]\\d{7}$");
    Pattern pattern011 = Pattern.compile("^011\\d{7}$");
    Pattern pattern070to079 = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    Pattern pattern074 = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    Pattern pattern075 = Pattern.compile("^075[7||8||9]\\d{6}$");
    Pattern pattern0768to0769 = Pattern.compile("^076[8||9]\\d{6}$");

    /**
     * Filled with String.valueOf of the Firestore values, so a missing key becomes the text
     * "null"; all of them stay null until the fetch succeeds, and a radio change before then shows
     * and enters "null".
     */
    String dayFee,weekFee,monthFee,fortnightFee,weekSavings,monthSavings,fortnightSavings;

    /**
     * Static so it can be called with any activity; it is used here just before the save handler
     * reads and validates the form.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Flag 0 hides the keyboard unconditionally, whether it was opened explicitly or
        // implicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shared by the price load, the payment request and onCancelled; the save handler assigns a
     * new HUD before starting PaymentTask, so the dismiss calls in the task act on the payment
     * HUD.
     */
    KProgressHUD progressHud;
    /**
     * A fresh random UUID on every send; onPostExecute treats a reply as belonging to this payment
     * only when it contains this string.
     */
    String transactionRefId;
    Button saveButton;
    @Override
    protected void onDestroy() {
        // The HUD is dismissed and dropped before super.onDestroy so its dialog does not outlive
        // the activity's window.
        if (progressHud != null && progressHud.isShowing())
            progressHud.dismiss();

        progressHud = null;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip);

        // Keeps the soft keyboard closed when the screen opens, even though the phone field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView screentitle = toolbar.findViewById(R.id.toolbar_title);

        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        // Only an initial reading; the save handler checks connectivity again right before
        // sending.
        isInternetAvailable = networkChecker.isConnected();


        // Non-cancellable so the user cannot act on the form before the prices and token arrive;
        // every branch of the price load below dismisses it.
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
        SpannableString spannableString = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        payment_instructions.setText(spannableString);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);

        ArrayAdapter<CharSequence> adapter;

        adapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ke_mobile_money_networks,
                R.layout.spinner_item);

        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        // Fixes the network to the second entry of ke_mobile_money_networks and disables the
        // spinner, so the user cannot pick another network.
        networkSpinner.setSelection(1);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);

        actionBar.setDisplayShowCustomEnabled(true);

        // Built once and shown right away, then shown again each time the underlined instructions
        // text is tapped.
        final FancyAlertDialog.Builder fancyAlertDialog = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mpesapaymentinstructions)
                .setPositiveButtonText("OKAY, NOTED.")

                .setPositiveColor(R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void OnClick(View view, Dialog dialog) {
                        // Moves focus to the phone field so the user can type the number straight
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
        fancyAlertDialog.show();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fancyAlertDialog.show();

            }        });

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        final String formattedDate = df.format(c.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Prices are loaded only for a signed-in user; otherwise the HUD is dismissed and the
        // amount and fee fields stay empty.
        if (firebaseAuth.getCurrentUser() != null) {
            final String userId = firebaseAuth.getCurrentUser().getUid();
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            //There's something already stored!
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));
                            dayFee = String.valueOf(document.getData().get("ke_day_vip_fee"));
                            weekFee = String.valueOf(document.getData().get("ke_new_week_vip_fee"));
                            fortnightFee = String.valueOf(document.getData().get("ke_fortnight_vip_fee"));
                            monthFee = String.valueOf(document.getData().get("ke_new_month_vip_fee"));
                            weekSavings = String.valueOf(document.getData().get("ke_save_week"));
                            fortnightSavings = String.valueOf(document.getData().get("ke_save_fortnight"));
                            monthSavings = String.valueOf(document.getData().get("ke_save_month"));

                            // Day is the default plan, so the text, the amount and the four flags
                            // are set as if the day radio had been picked.
                            phone_verification.setText("Service Charge + " + "\n 1 day Subscription of KES " +dayFee);
                            amountTil.setText(dayFee);
                            isDaySelected = true;
                            isWeekSelected = false;
                            isMonthSelected = false;
                            isFortnightSelected = false;
                            // The save button is made visible only on this path, after the prices
                            // and token are loaded.
                            saveButton.setVisibility(View.VISIBLE);

                        } else {
                            Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                        }
                    } else {
                        Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    // Reached after success, a missing document or a failed read, so the loading
                    // HUD is always closed once the fetch finishes.
                    if (progressHud != null) progressHud.dismiss();
                }
            });
        } else {
            progressHud.dismiss();
        }
        // Each case shows the plan text, copies that plan's fee into the amount field and sets
        // only its own flag; week, fortnight and month also show their savings strings.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioMonth:

                        phone_verification.setText("Service Charge + " + "\n 30 days Subscription of KES " +monthFee + "\n " + monthSavings);
                        amountTil.setText(monthFee);
                        isDaySelected = false;
                        isWeekSelected = false;
                        isFortnightSelected = false;
                        isMonthSelected = true;


                        break;

                    case R.id.radioWeek:

                        phone_verification.setText("Service Charge + " + "\n 7 days Subscription of KES " +weekFee + "\n " + weekSavings);
                        amountTil.setText(weekFee);
                        isDaySelected = false;
                        isWeekSelected = true;
                        isFortnightSelected = false;
                        isMonthSelected = false;


                        break;

                    case R.id.radiofortnight:

                        phone_verification.setText("Service Charge + " + "\n 14 days Subscription of KES " +fortnightFee+ "\n " + fortnightSavings);
                        amountTil.setText(fortnightFee);
                        isDaySelected = false;
                        isWeekSelected = false;
                        isFortnightSelected = true;
                        isMonthSelected = false;


                        break;

                    case R.id.radioDay:

                        phone_verification.setText("Service Charge + " + "\n 1 day Subscription of KES " +dayFee);
                        amountTil.setText(dayFee);
                        isDaySelected = true;
                        isWeekSelected = false;
                        isFortnightSelected = false;
                        isMonthSelected = false;


                        break;

                }
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The amount comes from the text field, so an edited amount is what gets sent and
                // stored, not necessarily the Firestore fee.
                amount = amountTil.getText().toString();
                phone = phoneTil.getText().toString();
                extraRef = "";

                hideKeyboard(tap2paypdtnActivityVIPKeNew2.this);

                // Each failed check overwrites focusView, so when several fields fail the phone
                // field, checked last, receives focus.
                boolean cancel = false;
                View focusView = null;

                // Check for a valid amount i.e non empty.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }
                // Check for a valid phone number i.e non empty.
                if (TextUtils.isEmpty(phone)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }

                // An empty phone also fails all five patterns, so the message set here replaces
                // the "required" error set just above.
                Matcher m011 = pattern011.matcher(phoneTil.getText().toString());
                Matcher m070to079 = pattern070to079.matcher(phoneTil.getText().toString());
                Matcher m074 = pattern074.matcher(phoneTil.getText().toString());
                Matcher m075 = pattern075.matcher(phoneTil.getText().toString());
                Matcher m0768to0769 = pattern0768to0769.matcher(phoneTil.getText().toString());
                // Example: "0712345678" matches pattern070to079 and passes; "712345678", with nine
                // digits and no leading 0, matches none and is rejected.
                if (!m011.matches() && !m070to079.matches() && !m074.matches() && !m075.matches() && !m0768to0769.matches()) {
                    phoneTil.setError("Enter a valid Mpesa number");
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) {

                    // There was an error; don't send the payment request and focus
                    // the form field with an error.
                    focusView.requestFocus();

                } else {

                    // Show a progress spinner, and kick off a background task to
                    // perform the user request.

                    isInternetAvailable = networkChecker.isConnected();
                    if (!isInternetAvailable) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");

                    } else {
                        JSONObject requestBody = new JSONObject();
                        try {
                            requestBody.put("amount", amount);
                            // Every accepted number starts with 0, so partyId is always set once
                            // validation has passed.
                            if(phone.startsWith("0")){

                                // replaceFirst swaps only the first 0 for the country code, e.g.
                                // "0712345678" becomes "254712345678".
                                phone = phone.replaceFirst("(0)", "254");
                                requestBody.put("partyId", phone);
                            }
                            // The same text goes to both note fields on every request.
                            requestBody.put("payeeNote", "Acmepay");
                            requestBody.put("payerMessage", "Acmepay");
                            UUID uuid = UUID.randomUUID();
                            transactionRefId = String.valueOf(uuid);
                            requestBody.put("ref_id", transactionRefId);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Replaces the reference to the price-loading HUD, which the fetch
                        // callback has already dismissed; this one stays up until PaymentTask
                        // finishes.
                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPKeNew2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification to complete ... (Dont Close) ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // The running task is kept in paymentTask and cleared in onPostExecute and
                        // onCancelled.
                        paymentTask = new PaymentTask(requestBody);
                        paymentTask.execute((Void) null);

                    }
                }

            }
        });
    }

    PaymentTask paymentTask;

    /**
     * Sends one payment request on a background thread and turns the reply into a result on the UI
     * thread; it reads paymentToken, transactionRefId, the plan flags and the form fields from the
     * activity.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {

        JSONObject requestBody;

        PaymentTask(JSONObject requestBody) {

            this.requestBody = requestBody;
        }

        @Override
        protected String doInBackground(Void... params) {

            // Blocks until ApiClient returns the raw reply text from the "kecollect2" endpoint, or
            // null when there is no answer.
            return apiClient.sendRequest(requestBody, "kecollect2", paymentToken);

        }

        @Override
        protected void onPostExecute(final String response) {
            paymentTask = null;
            // A null reply closes the HUD and stops; nothing is written to Firestore.
            if (response == null) {
                if (progressHud != null) progressHud.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }

            // The reply is lower-cased before the match; UUID.toString produces lowercase hex, so
            // the reference still matches.
            if (response.toLowerCase().contains(transactionRefId)) {
                // A reply must contain both the reference and "success" to count as paid; a reply
                // with the reference but no "success" shows the reply text as an error.
                if (response.toLowerCase().contains("success")) {

                    // The subscriber record is keyed by the signed-in user's uid, so it is written
                    // only while a user is signed in.
                    if(firebaseAuth.getCurrentUser()!= null){
                        final String user_id = firebaseAuth.getCurrentUser().getUid();
                        if (progressHud != null) progressHud.dismiss();
                        // A separate local HUD, so the Firestore callback below can dismiss it
                        // even after progressHud has been reassigned or nulled.
                        final KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPKeNew2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();
                        // Fields left as empty strings are still written, so the stored document
                        // always has the same keys.
                        Map<String, Object> elements = new HashMap<>();
                        elements.put("user_id",user_id);
                        elements.put("paid_timestamp", FieldValue.serverTimestamp());
                        elements.put("transaction_type", "KES");
                        elements.put("transaction_id", transactionRefId);
                        elements.put("txRef", "");
                        elements.put("amount",amountTil.getText().toString() );
                        elements.put("charged_fee","");
                        elements.put("phone_number",phoneTil.getText().toString());
                        elements.put("status", "active");
                        elements.put("diff_timestamp","");
                        elements.put("last_login", FieldValue.serverTimestamp());
                        // The flags map to fixed pairs: month gives expiry_timestamp 1 and
                        // days_left 30, week 2 and 7, fortnight 3 and 14, day 4 and 1.
                        if(isMonthSelected){
                            elements.put("expiry_timestamp", 1);

                            elements.put("days_left", 30);


                        }

                        if(isWeekSelected){

                            elements.put("expiry_timestamp", 2);
                            elements.put("days_left", 7);


                        }

                        if(isFortnightSelected){

                            elements.put("expiry_timestamp", 3);
                            elements.put("days_left", 14);


                        }

                        if(isDaySelected){
                            elements.put("expiry_timestamp", 4);
                            elements.put("days_left", 1);


                        }
                        // set() replaces any existing document for this user, so a new payment
                        // overwrites the previous subscription record.
                        firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).set(elements).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                if (task.isSuccessful()) {


                                    Toasty.success(tap2paypdtnActivityVIPKeNew2.this, "VIP Subscription successfully, App is Updating Now... ", Toast.LENGTH_LONG, true).show();
                                    // After a 6000 ms delay the HUD is dismissed and
                                    // ProcessPhoenix restarts the whole app process with
                                    // MainActivity as the launch intent, so every screen starts
                                    // afresh.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            processingHud.dismiss();
                                            Intent intent = new Intent(tap2paypdtnActivityVIPKeNew2.this,
                                                    MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPKeNew2.this,intent);


                                        }
                                    }, 6000);

                                } else {
                                    //display an error message
                                    processingHud.dismiss();
                                    // On a failed write the processing HUD is closed and the
                                    // Firestore error message is shown; the user stays on this
                                    // screen.
                                    String message = task.getException().getMessage();
                                    Toasty.error(getApplicationContext(), "Error: " + message, Toast.LENGTH_LONG, true).show();
                                }

                            }
                        });
                    }


                } else {
                    Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
                    if (progressHud != null) progressHud.dismiss();

                }
            } else {
                // Replies without this transaction's reference close the HUD and show the raw
                // reply whether or not it contains "incorrect".
                if (response.toLowerCase().contains("incorrect")) {

                    if (progressHud != null) progressHud.dismiss();
                    Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();

                } else {
                    if (progressHud != null) progressHud.dismiss();
                    Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
                }
            }

        }

        @Override
        protected void onCancelled() {
            // Clearing the reference and the HUD here mirrors onPostExecute when the task is
            // cancelled before it delivers a result.
            paymentTask = null;
            if (progressHud != null) progressHud.dismiss();

        }
    }
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The toolbar's up arrow just finishes this activity and returns to the previous screen;
        // other items go to the default handling.
        switch (item.getItemId())
        {

            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
