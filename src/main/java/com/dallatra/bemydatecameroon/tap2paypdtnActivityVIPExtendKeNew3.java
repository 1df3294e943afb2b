/*
 * Collects a mobile-money payment to extend a user's VIP subscription. On start it loads plan fees
 * and a request token from a Firestore constants document. The user then picks a plan with radio
 * buttons and a network from a spinner, and the entered phone number is validated. The save button
 * builds a JSON payload and runs one of two AsyncTasks, which post it through ApiClient off the
 * main thread. On a successful reply the task writes a server timestamp to the user's
 * VIPPaidSubscribers document, reads it back, adds the plan length and the stored days_left,
 * writes expiry_timestamp and returns to MainActivity. The plan flags, referenceId, paymentToken
 * and progressDialog are fields shared between the click handler and the tasks, so prices must
 * load before a payment can be sent.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Runs the whole payment flow in one activity. The task classes are inner (non-static) classes, so
 * they read and write this activity's fields directly and see whatever the click handler last
 * stored there.
 */
public class tap2paypdtnActivityVIPExtendKeNew3 extends AppCompatActivity {
    private static final String TAG = "tap2paypdtnActivityVIPExtendKeNew3";
    private RadioGroup radioGroup;
    private RadioButton radioButton, radioDay, radioWeek, radioFortnight, radioMonth, radioNintydays;
    Button saveButton;
    private EditText amountTil, phoneTil;
    private TextView payment_instructions, phone_verification;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    Pattern vipMobilePattern, landlinePattern, mobilePattern, safaricomPattern, equitelPattern,airtelPattern,
            generalMobilePattern;
    /**
     * amount and phoneNumber are re-read from the input fields on every save click. phoneNumber is
     * then rewritten with the 254 prefix before sending. paymentToken comes from the Firestore
     * constants document and is passed with every ApiClient request.
     */
    String amount, phoneNumber, placeholder, paymentId, paymentToken;
    /**
     * Each fee is the String.valueOf of a Firestore field, so a missing field becomes the text
     * "null" and a number becomes its decimal text. All fees stay null if the constants document
     * is never loaded.
     */
    String ninetyDaysFee, monthFee, fortnightFee, weekFee, dayFee;
    private String mtn_username, mToken;
    String provider;
    String ninetyDaysSaveText, monthSaveText, fortnightSaveText, weekSaveText;
    /**
     * After prices load or a radio button is chosen, exactly one of these flags is true. The
     * expiry calculation takes the plan length from whichever flag is set.
     */
    Boolean dayPlan = false;
    Boolean weekPlan = false;
    Boolean fortnightPlan = false;
    Boolean monthPlan = false;
    Boolean ninetyDaysPlan = false;
    Spinner networkSpinner;
    private SessionManager session;
    ProgressBar progressBar;
    ScrollView scrollView;
    Map<String, String> params = new HashMap<>();
    NetworkChecker connectionChecker;
    /**
     * Holds the last connectivity reading; the save handler refreshes it just before sending.
     */
    Boolean internetAvailable = false;
    /**
     * Reassigned twice: first to the price-loading HUD, then to the payment-wait HUD built on
     * save. The tasks and onDestroy dismiss whichever instance the field holds at that moment.
     */
    KProgressHUD progressDialog;
    ApiClient apiClient;
    DusupayTask dusupayTask;
    KecollectTask kecollectTask;
    /**
     * A fresh UUID is made for each send attempt, and the server reply must echo it for the
     * payment to count. UUID.toString produces lowercase hex, which is why the tasks can search a
     * lowercased reply for it.
     */
    String referenceId;
    Calendar calendar = Calendar.getInstance();
    /**
     * Plan length plus carried-over days, in milliseconds. It starts at 0 and keeps its last value
     * when no plan flag is set at calculation time.
     */
    long extensionMillis;
    Map<String, String> prices = new HashMap<>();
    Map<String, String> details = new HashMap<>();

    /**
     * Compiles the phone patterns once per instance, so each save click only runs matchers against
     * them.
     */
    public tap2paypdtnActivityVIPExtendKeNew3() {
        vipMobilePattern = Pattern.compile("^07[6-8]\\d{7}$");
        landlinePattern = Pattern.compile("^011\\d{7}$");
        mobilePattern = Pattern.compile("^07[0||1||2||9]\\d{7}$");
        safaricomPattern = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
        equitelPattern = Pattern.compile("^075[7||8||9]\\d{6}$");
        airtelPattern = Pattern.compile("^076[8||9]\\d{6}$");
        // Matches ten characters: a leading 0, one character from the class, then eight digits.
        // This is the only pattern whose result decides whether a payment is sent.
        generalMobilePattern = Pattern.compile("^0[1||2||3||4||5||6||7||8||9]\\d{8}$");
    }

    /**
     * Uses the decor view's window token, so the soft keyboard is hidden whichever view currently
     * has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_extend);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        final Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        connectionChecker = new NetworkChecker(tap2paypdtnActivityVIPExtendKeNew3.this);
        apiClient = new ApiClient(tap2paypdtnActivityVIPExtendKeNew3.this);
        // This first reading never blocks a payment by itself, because the save handler checks
        // connectivity again.
        internetAvailable = connectionChecker.isConnected();
        // The HUD is non-cancellable and blocks input until the constants callback, or the no-user
        // branch below, dismisses it.
        progressDialog = KProgressHUD
                .create(tap2paypdtnActivityVIPExtendKeNew3.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();
        InternetChecker internetChecker = new InternetChecker(tap2paypdtnActivityVIPExtendKeNew3.this);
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
        ArrayAdapter<CharSequence> networkAdapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ke_mobile_money_networks3, R.layout.spinner_item);
        networkAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkAdapter);
        // The literal string "null" means no network is chosen. Validation compares against it
        // with equalsIgnoreCase on provider, so provider must always hold a string and never a
        // real null.
        provider = "null";
        networkSpinner.setSelection(0);
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions 1 to 4 map to the provider codes sent to the server. Position
                // 1 also decides which payload and task are used on save. Every if is tested, but
                // a position matches at most one. Position 0 means no network.
                if (position ==0 ) {
                    provider = "null";
                } if (position ==1 ) {
                    provider = "mpesa_be";
                } if (position ==2 ) {
                    provider = "mpesa_ke";
                } if (position ==3 ) {
                    provider = "airtel_ke";
                } if (position ==4 ) {
                    provider = "equitel_ke";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clearing the selection puts back the no-network marker, so validation will
                // reject the next save.
                provider = "null";
            }
        });
        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);
        radioNintydays = findViewById(R.id.radionintydays);

        ab.setDisplayShowCustomEnabled(true);

        final FancyAlertDialog.Builder tkdialog = new FancyAlertDialog.Builder(this)
                .setBackgroundColor(R.color.colorAccent)
                .setImageRecourse(R.drawable.keychain)
                .setTextTitle("How to pay ?")
                .setTextSubTitle("Instructions. ")
                .setBody(R.string.mainpaymentinstructions)
                .setPositiveButtonText("OKAY, NOTED.").setPositiveColor(R.color.colorPrimaryDark)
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
                .setCancelable(true);

        // The instructions dialog opens once on entry and again each time the underlined text is
        // tapped. Its positive button moves focus to the phone field before closing.
        final FancyAlertDialog.Builder instructionsDialog = tkdialog.build();
        instructionsDialog.show();
        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instructionsDialog.show();
            }
        });
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = sdf.format(calendar.getTime());
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Without a signed-in user no prices are fetched. The HUD is dismissed, the fees and
        // paymentToken stay null, and this code never makes the save button visible.
        if (firebaseAuth.getCurrentUser() != null) {
            firebaseAuth.getCurrentUser().getUid();

            // Reads payments/constants once. Each value is converted with String.valueOf, so
            // absent keys do not throw.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot documentSnapshot = task.getResult();
                        if (documentSnapshot.exists()) {
                            paymentId = String.valueOf(documentSnapshot.getData().get("payment_id"));
                            // Sent as the token argument of every ApiClient.sendRequest call. If
                            // the key is absent it is the text "null".
                            paymentToken = String.valueOf(documentSnapshot.getData().get("payment_token"));
                            dayFee = String.valueOf(documentSnapshot.getData().get("ke_day_vip_fee"));
                            weekFee = String.valueOf(documentSnapshot.getData().get("ke_new_week_vip_fee"));
                            fortnightFee = String.valueOf(documentSnapshot.getData().get("ke_fortnight_vip_fee"));
                            monthFee = String.valueOf(documentSnapshot.getData().get("ke_new_month_vip_fee"));
                            ninetyDaysFee = String.valueOf(documentSnapshot.getData().get("ke_nintydays_vip_fee"));
                            weekSaveText = String.valueOf(documentSnapshot.getData().get("ke_save_week"));
                            fortnightSaveText = String.valueOf(documentSnapshot.getData().get("ke_save_fortnight"));
                            monthSaveText = String.valueOf(documentSnapshot.getData().get("ke_save_month"));
                            ninetyDaysSaveText = String.valueOf(documentSnapshot.getData().get("ke_save_nintydays"));

                            // Applies the week plan as the default, so one flag is set and the
                            // amount field holds a fee even if the user never touches the radio
                            // group. The week radio button itself is not checked by this code.
                            phone_verification.setText("Service Charge + " + "\n " + "7 days Subscription of KES " + weekFee + "\n " + weekSaveText);
                            amountTil.setText(weekFee);
                            dayPlan = false;
                            weekPlan = true;
                            monthPlan = false;
                            fortnightPlan = false;
                            ninetyDaysPlan = false;
                            // The save button is made visible only here, after the fees and token
                            // fields have been filled.
                            saveButton.setVisibility(View.VISIBLE);


                        } else {
                            Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                        }
                    } else {
                        // The error path leaves the fees null and the save button unchanged.
                        Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    // Dismissed on every outcome of the fetch: success, missing document or
                    // failure.
                    if (progressDialog != null) progressDialog.dismiss();

                }
            });
        } else {
            progressDialog.dismiss();
        }


        // Each case copies that plan's fee into the amount field and sets only its own flag,
        // keeping the flags mutually exclusive. The day plan shows no savings text. If prices have
        // not loaded, the fee is null, so TextView shows an empty field and validation later flags
        // it as required.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + " + "\n " + "1 day Subscription of KES " + dayFee);
                        amountTil.setText(dayFee);
                        dayPlan = true;
                        weekPlan = false;
                        fortnightPlan = false;
                        monthPlan = false;
                        ninetyDaysPlan = false;
                        break;
                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + " + "\n " + "7 days Subscription of KES " + weekFee + "\n " + weekSaveText);
                        amountTil.setText(weekFee);
                        dayPlan = false;
                        weekPlan = true;
                        monthPlan = false;
                        fortnightPlan = false;
                        ninetyDaysPlan = false;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + " + "\n " + "14 days Subscription of KES " + fortnightFee + "\n " + fortnightSaveText);
                        amountTil.setText(fortnightFee);
                        dayPlan = false;
                        weekPlan = false;
                        monthPlan = false;
                        fortnightPlan = true;
                        ninetyDaysPlan = false;
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + " + "\n " + "30 days Subscription of KES " + monthFee + "\n " + monthSaveText);
                        amountTil.setText(monthFee);
                        dayPlan = false;
                        weekPlan = false;
                        monthPlan = true;
                        fortnightPlan = false;
                        ninetyDaysPlan = false;
                        break;
                    case R.id.radionintydays:
                        phone_verification.setText("Service Charge + " + "\n " + "90 days Subscription of KES " + ninetyDaysFee + "\n " + ninetyDaysSaveText);
                        amountTil.setText(ninetyDaysFee);
                        dayPlan = false;
                        weekPlan = false;
                        monthPlan = false;
                        fortnightPlan = false;
                        ninetyDaysPlan = true;
                        break;
                }
            }

        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The amount sent is whatever the field holds, and the user can edit it. The
                // extension length comes only from the plan flag, not from this amount.
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();

                placeholder = "";
                View focusView = null;
                // All checks run even after one fails, so every error is shown. focusView ends on
                // the last field that was flagged.
                boolean cancel = false;
                hideKeyboard(tap2paypdtnActivityVIPExtendKeNew3.this);
                // Validate the amount, network and phone number
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                    // A missing network only shows a toast. It cancels the send but does not
                    // change which field receives focus.
                    if (provider.equalsIgnoreCase("null")) {
                    Toasty.normal(getApplicationContext(), "Select a payment mobile network", Toast.LENGTH_LONG).show();
                        cancel = true;
                    }

                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }
                Matcher landlineMatcher = landlinePattern.matcher(phoneTil.getText().toString());
                Matcher mobileMatcher = mobilePattern.matcher(phoneTil.getText().toString());
                Matcher safaricomMatcher = safaricomPattern.matcher(phoneTil.getText().toString());
                Matcher equitelMatcher = equitelPattern.matcher(phoneTil.getText().toString());
                Matcher airtelMatcher = airtelPattern.matcher(phoneTil.getText().toString());
                Matcher generalMobileMatcher = generalMobilePattern.matcher(phoneTil.getText().toString());

                // An empty number also fails this check, and its message replaces the
                // required-field error set just above. Any value that passes starts with 0, which
                // the prefix rewrite below depends on.
                if (!generalMobileMatcher.matches()) {
                    phoneTil.setError("Enter a valid Mobile money number.");
                    focusView = phoneTil;
                    cancel = true;
                }
                // When any check failed, nothing is sent and only focus moves to the flagged
                // field.
                if (cancel) {
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                } else {
                    // Connectivity is checked again at the moment of sending, because the reading
                    // taken in onCreate may be out of date.
                    internetAvailable = connectionChecker.isConnected();
                    if (!internetAvailable) {
                        apiClient.showAlert("Internet Connection","Internet is Required!");
                    } else {
                        JSONObject requestJSON = new JSONObject();
                        JSONObject livePayload = new JSONObject();
                        try {
                            // The position-1 provider fills requestJSON for KecollectTask. Every
                            // other provider fills livePayload for DusupayTask, which also carries
                            // provider_id and currency. Only the object matching the chosen branch
                            // gets content.
                            if (provider.equalsIgnoreCase("mpesa_be")){
                                requestJSON.put("amount", amount);
                                if (phoneNumber.startsWith("0")) {
                                    // replaceFirst swaps the first 0, which is the leading one,
                                    // for the 254 country code. For example, 0700000000 becomes
                                    // 254700000000. Validation has already required the leading 0,
                                    // so partyId is always put.
                                    phoneNumber = phoneNumber.replaceFirst("(0)", "254");
                                    requestJSON.put("partyId", phoneNumber);
                                }
                                requestJSON.put("payeeNote", "Acmepay");
                                requestJSON.put("payerMessage", "Acmepay");
                                UUID uuid = UUID.randomUUID();
                                referenceId = String.valueOf(uuid);
                                // The reference goes into the payload so the server can echo it
                                // and the reply can be matched to this attempt.
                                requestJSON.put("ref_id", referenceId);
                            } else {
                                UUID uuid = UUID.randomUUID();
                                referenceId = String.valueOf(uuid);
                                livePayload.put("ref_id", referenceId);
                                livePayload.put("provider_id", provider);
                                if (phoneNumber.startsWith("0")) {
                                    // Same prefix rewrite as the other branch. Because phoneNumber
                                    // is a field, the rewritten value persists until the next
                                    // click re-reads the input.
                                    phoneNumber = phoneNumber.replaceFirst("(0)", "254");
                                    livePayload.put("partyId", phoneNumber);
                                }
                                livePayload.put("currency", "KES");
                                livePayload.put("amount", amount);
                                livePayload.put("payerMessage", "Acmepay");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Replaces the field's HUD with a blocking wait HUD while the user
                        // confirms on the phone. Every exit path in the task callbacks that
                        // dismisses progressDialog dismisses this instance.
                        progressDialog = KProgressHUD
                                .create(tap2paypdtnActivityVIPExtendKeNew3.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Wait for Payment request, Enter your PIN and wait for payment verification "
                                        + "to complete ... (Dont Close) ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();
                        // Uses the same provider test as the payload branch, so each task always
                        // receives the object that was filled for it.
                        if (provider.equalsIgnoreCase("mpesa_be")) {
                            kecollectTask = new KecollectTask(requestJSON);
                            kecollectTask.execute((Void) null);
                        } else {
                            dusupayTask = new DusupayTask(livePayload);
                            dusupayTask.execute((Void) null);
                        }

                    }
                }
            }
        });
    }

    /**
     * Sends livePayload in the background and interprets a JSON reply. onPostExecute runs on the
     * main thread, so it can update views and start Firestore calls.
     */
    public class DusupayTask extends AsyncTask<Void, Void, String> {
        JSONObject payload;

        DusupayTask(JSONObject dusupayTaskPayload) {
            payload = dusupayTaskPayload;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Posts to the "dusupay_kepdtn" endpoint with the token loaded from Firestore. A null
            // result is handled in onPostExecute.
            return apiClient.sendRequest(payload,"dusupay_kepdtn", paymentToken);
        }

        @Override
        protected void onCancelled() {
            // Clears the activity's reference and the wait HUD so a cancelled request leaves the
            // screen usable.
            dusupayTask = null;
            if (progressDialog != null) progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(String s) {
            dusupayTask = null;
            // A null reply means no answer was received. The HUD is closed and the method stops
            // before any string checks.
            if (s == null) {
                if (progressDialog != null) progressDialog.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }
            // Only a reply containing this attempt's reference is parsed. Otherwise a reply
            // containing "incorrect" gives code A909, and anything else gives code X909.
            if (s.toLowerCase().contains(referenceId)) {
                try {
                    // All four keys must be present. A missing key throws JSONException, which is
                    // caught and printed.
                    JSONObject responseJson = new JSONObject(s);
                    String statusCode = responseJson.getString("status_code");
                    String message = responseJson.getString("message");
                    String refID = responseJson.getString("ref_id");
                    String response = responseJson.getString("response");
                    // Success needs status_code 100 and response success. The raw text must also
                    // contain success; otherwise code S909 is shown.
                    if (statusCode.equalsIgnoreCase("100") && response.equalsIgnoreCase("success")) {

                         if (s.toLowerCase().contains("success")) {
                        // Showing the same long toast twice keeps the message on screen for two
                        // durations.
                        for (int i = 0; i < 2; i++) {
                            Toasty.success(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                        }
                        if (firebaseAuth.getCurrentUser() != null) {
                            final String userId = firebaseAuth.getCurrentUser().getUid();
                            // The wait HUD is swapped for a local Processing HUD that each
                            // Firestore callback below dismisses.
                            if (progressDialog != null) progressDialog.dismiss();
                            final KProgressHUD processingDialog = KProgressHUD
                                    .create(tap2paypdtnActivityVIPExtendKeNew3.this)
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setLabel("Processing ... ")
                                    .setCancellable(false)
                                    .setAnimationSpeed(1)
                                    .setDimAmount(0.5f)
                                    .show();

                            // Firestore update() fails when the document does not exist, so this
                            // path only extends an existing VIPPaidSubscribers record. A missing
                            // record ends in the error toast below.
                            Map<String, Object> dataMap = new HashMap<>();
                            dataMap.put("user_id", userId);
                            dataMap.put("paid_timestamp", FieldValue.serverTimestamp());

                            firebaseFirestore.collection("VIPPaidSubscribers").document(userId).update(dataMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {

                                        // Read back because FieldValue.serverTimestamp is filled
                                        // in by the server. The stored value is the payment time
                                        // used as the base of the new expiry.
                                        firebaseFirestore.collection("VIPPaidSubscribers").document(userId).get()
                                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                    @Override
                                                    public void onComplete(Task<DocumentSnapshot> task) {
                                                        if (task.isSuccessful()) {
                                                            DocumentSnapshot document = task.getResult();
                                                            if (document.exists()) {
                                                                long paidTimestamp = document.getTimestamp("paid_timestamp").toDate().getTime();
                                                                // days_left is a whole day count converted to
                                                                // milliseconds. For example, 3 becomes 3 × 86400000
                                                                // = 259200000.
                                                                long daysLeft = (Long) document.getData().get("days_left") * 24 * 60 * 60 * 1000L;

                                                                // New expiry = payment time + plan length + days still left
                                                                if (ninetyDaysPlan) {
                                                                    // 90 × 86400000 ms. Since only one flag is true,
                                                                    // only one of these assignments runs.
                                                                    extensionMillis = 7776000000L + daysLeft;
                                                                }
                                                                if (monthPlan) {
                                                                    // 30 × 86400000 ms.
                                                                    extensionMillis = 2592000000L + daysLeft;
                                                                }
                                                                if (weekPlan) {
                                                                    // Worked example: the week plan with days_left 3
                                                                    // gives 604800000 + 259200000 = 864000000 ms, so the
                                                                    // expiry lands ten days after the payment time.
                                                                    extensionMillis = 604800000 + daysLeft;
                                                                }
                                                                if (fortnightPlan) {
                                                                    // 14 × 86400000 ms.
                                                                    extensionMillis = 1209600000L + daysLeft;
                                                                }
                                                                if (dayPlan) {
                                                                    extensionMillis = 86400000 + daysLeft;
                                                                }

                                                                Map<String, Object> dataMap = new HashMap<>();
                                                                // Stored as a plain epoch-millisecond number, not as
                                                                // a Firestore Timestamp like paid_timestamp.
                                                                dataMap.put("expiry_timestamp", paidTimestamp + extensionMillis);
                                                                firebaseFirestore.collection("VIPPaidSubscribers").document(userId).update(dataMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(Task<Void> task) {
                                                                        if (task.isSuccessful()) {
                                                                            Toasty.success(tap2paypdtnActivityVIPExtendKeNew3.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();
                                                                            Intent intent = new Intent(tap2paypdtnActivityVIPExtendKeNew3.this, MainActivity.class);
                                                                            // CLEAR_TOP removes activities above an existing
                                                                            // MainActivity in the back stack. finish() then
                                                                            // removes this screen as well.
                                                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                            startActivity(intent);
                                                                            tap2paypdtnActivityVIPExtendKeNew3.this.finish();
                                                                            processingDialog.dismiss();
                                                                        } else {
                                                                            processingDialog.dismiss();
                                                                            String error = task.getException().getMessage();

                                                                            Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                        }
                                                                    }
                                                                });

                                                            }
                                                        } else {
                                                            // A failed read leaves paid_timestamp already
                                                            // updated but expiry_timestamp unchanged.
                                                            String error = task.getException().getMessage();
                                                            Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                            processingDialog.dismiss();
                                                        }
                                                    }
                                                });


                                    } else {
                                        processingDialog.dismiss();
                                        // The first write failed, so neither paid_timestamp nor
                                        // expiry_timestamp changed.
                                        String error = task.getException().getMessage();

                                        Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                    }
                                }
                            });

                        }
                    } else {

                        Toasty.error(getApplicationContext(), "Error: Code S909", Toast.LENGTH_LONG, true).show();
                        if (progressDialog != null) progressDialog.dismiss(); }
                    } else if (refID.equalsIgnoreCase("" + referenceId)) {
                        for (int i = 0; i < 3; i++) {
                            Toasty.warning(getApplicationContext(), "" + message, Toast.LENGTH_LONG, true).show();
                        }
                        if (progressDialog != null) progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (s.toLowerCase().contains("incorrect")) {
                if (progressDialog != null) progressDialog.dismiss();
                Toasty.error(getApplicationContext(), "Error: Code A909", Toast.LENGTH_LONG, true).show();
            } else {
                if (progressDialog != null) progressDialog.dismiss();
                Toasty.error(getApplicationContext(), "Error: Code X909", Toast.LENGTH_LONG, true).show();
            }
        }
    }

    /**
     * Sends requestJSON for the position-1 provider. Unlike DusupayTask, it does not parse JSON;
     * it decides by searching the lowercased reply text.
     */
    public class KecollectTask extends AsyncTask<Void, Void, String> {
        JSONObject payload;

        KecollectTask(JSONObject kecollectTaskPayload) {
            payload = kecollectTaskPayload;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Posts to the "kecollect2" endpoint with the same Firestore-loaded token.
            return apiClient.sendRequest(payload,"kecollect2", paymentToken);
        }

        @Override
        protected void onCancelled() {
            // Same cleanup as DusupayTask when the request is cancelled.
            kecollectTask = null;
            if (progressDialog != null) progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(String s) {
            kecollectTask = null;
            if (s == null) {
                if (progressDialog != null) progressDialog.dismiss();
                Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
                return;
            }
            // Success needs both this attempt's reference and the word success anywhere in the
            // reply. Every failure branch shows the raw reply text.
            if (s.toLowerCase().contains(referenceId)) {
                if (s.toLowerCase().contains("success")) {
                    for (int i = 0; i < 2; i++) {
                        Toasty.success(getApplicationContext(), "Transaction Successful", Toast.LENGTH_LONG, true).show();
                    }

                    if (firebaseAuth.getCurrentUser() != null) {
                        final String userId = firebaseAuth.getCurrentUser().getUid();
                        if (progressDialog != null) progressDialog.dismiss();
                        final KProgressHUD processingDialog = KProgressHUD
                                .create(tap2paypdtnActivityVIPExtendKeNew3.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // Runs the same write, read and write sequence as DusupayTask. A change to
                        // the expiry rule has to be made in both tasks.
                        Map<String, Object> dataMap = new HashMap<>();
                        dataMap.put("user_id", userId);
                        dataMap.put("paid_timestamp", FieldValue.serverTimestamp());

                        firebaseFirestore.collection("VIPPaidSubscribers").document(userId).update(dataMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {

                                    firebaseFirestore.collection("VIPPaidSubscribers").document(userId).get()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(Task<DocumentSnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        DocumentSnapshot document = task.getResult();
                                                        if (document.exists()) {
                                                            long paidTimestamp = document.getTimestamp("paid_timestamp").toDate().getTime();
                                                            // Same day-to-millisecond conversion: days_left 5
                                                            // gives 432000000.
                                                            long daysLeft = (Long) document.getData().get("days_left") * 24 * 60 * 60 * 1000L;

                                                            // New expiry = payment time + plan length + days still left
                                                            if (ninetyDaysPlan) {
                                                                extensionMillis = 7776000000L + daysLeft;
                                                            }
                                                            if (monthPlan) {
                                                                extensionMillis = 2592000000L + daysLeft;
                                                            }
                                                            if (weekPlan) {
                                                                // Same plan lengths as DusupayTask. 604800000 is 7 ×
                                                                // 86400000.
                                                                extensionMillis = 604800000 + daysLeft;
                                                            }
                                                            if (fortnightPlan) {
                                                                extensionMillis = 1209600000L + daysLeft;
                                                            }
                                                            if (dayPlan) {
                                                                extensionMillis = 86400000 + daysLeft;
                                                            }

                                                            Map<String, Object> dataMap = new HashMap<>();
                                                            // Payment time plus extension, e.g. a 30-day plan
                                                            // with 0 days left adds exactly 2592000000 ms.
                                                            dataMap.put("expiry_timestamp", paidTimestamp + extensionMillis);
                                                            firebaseFirestore.collection("VIPPaidSubscribers").document(userId).update(dataMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(Task<Void> task) {
                                                                    if (task.isSuccessful()) {
                                                                        Toasty.success(tap2paypdtnActivityVIPExtendKeNew3.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();
                                                                        Intent intent = new Intent(tap2paypdtnActivityVIPExtendKeNew3.this, MainActivity.class);
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                        startActivity(intent);
                                                                        tap2paypdtnActivityVIPExtendKeNew3.this.finish();
                                                                        processingDialog.dismiss();
                                                                    } else {
                                                                        processingDialog.dismiss();
                                                                        String error = task.getException().getMessage();

                                                                        Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                    }
                                                                }
                                                            });

                                                        }
                                                    } else {
                                                        String error = task.getException().getMessage();
                                                        Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                        processingDialog.dismiss();
                                                    }
                                                }
                                            });


                                } else {
                                    processingDialog.dismiss();
                                    String error = task.getException().getMessage();

                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                }
                            }
                        });
                    }
                } else {
                    // The reference matched but success was absent, so the whole server reply is
                    // shown as the error.
                    Toasty.error(getApplicationContext(), s, Toast.LENGTH_LONG, true).show();
                    if (progressDialog != null) progressDialog.dismiss();
                }
            } else if (s.toLowerCase().contains("incorrect")) {
                if (progressDialog != null) progressDialog.dismiss();
                Toasty.error(getApplicationContext(), s, Toast.LENGTH_LONG, true).show();
            } else {
                if (progressDialog != null) progressDialog.dismiss();
                Toasty.error(getApplicationContext(), s, Toast.LENGTH_LONG, true).show();
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a HUD window from outliving the destroyed
        // activity. Nulling the field stops later callbacks from reusing it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow closes this screen and returns to the previous activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
