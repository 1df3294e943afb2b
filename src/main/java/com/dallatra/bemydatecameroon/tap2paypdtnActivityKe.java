/*
 * Charges a one-time registration fee by mobile money and records the user as paid once the
 * backend confirms it. On start it reads payment settings from the Firestore document
 * payments/constants, fills in the fee and shows the submit button. Submitting checks the form,
 * creates a random transaction reference and starts a charge. Either charge callback then runs
 * VerifyPaymentTask, which asks the backend through ApiClient whether that reference was paid. On
 * success it writes the PaidUsers record, sends a OneSignal tag, marks the session subscribed and
 * opens MainActivity. Currency, keys, transactionRef and progressHud are shared fields, so the
 * settings load must finish before submit, and submit must run before verification.
 */
package com.dallatra.bemydatecameroon;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;
import com.flutterwave.raveandroid.rave_presentation.mpesa.MpesaPaymentManager;
import com.flutterwave.raveandroid.rave_presentation.mpesa.MpesaPaymentCallback;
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

/**
 * Acts as its own charge callback, so both outcomes of MpesaPaymentManager.charge() come back to
 * onSuccessful or onError on this instance.
 */
public class tap2paypdtnActivityKe extends AppCompatActivity implements MpesaPaymentCallback

{


  Map<String, String> extras = new HashMap<>();
  private static final String TAG = "tap2paypdtnActivityKe";
  String voucher;
  MpesaPaymentManager mpesaManager;
  ProgressBar progressBar;
  private StorageReference storageReference;
  private FirebaseAuth firebaseAuth;
  private FirebaseFirestore firebaseFirestore;
  /**
   * verifyTask holds the running verification and is set back to null when it finishes or is
   * cancelled. paymentToken is passed to every verification request.
   */
  VerifyPaymentTask verifyTask; String paymentId;String registrationFee; String currency;String email; String paymentToken; String countryCode;
  Button submitButton;
  private TextView phone_verification;
  ScrollView scrollView; private EditText amountTil; private EditText voucherTil; private EditText phoneTil;
  NetworkChecker networkChecker;
  ApiClient apiClient;
  /**
   * Read once in onCreate and read again on each submit, so it reflects the connection at the
   * moment of payment.
   */
  Boolean connected = false ;
  Calendar calendar = Calendar.getInstance();
  private String mToken;
  private String mtn_username;
  /**
   * Reused for two stages: the settings load in onCreate, then the wait for PIN entry and
   * verification after submit.
   */
  KProgressHUD progressHud;
  private SessionManager session;

  Map<String, String> headers = new HashMap<>();
  Map<String, String> payload = new HashMap<>();



  // regex conditions
  Pattern mpesaPhonePattern = Pattern.compile("^07[6-8]\\d{7}$");
  /**
   * Each phone pattern describes a ten-digit local number starting with 0. For example
   * "0112345678" matches this one as 011 followed by seven digits.
   */
  Pattern landlinePattern = Pattern.compile("^011\\d{7}$");
  Pattern prefix07xPattern = Pattern.compile("^07[0||1||2||9]\\d{7}$");

  Pattern prefix074Pattern = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
  Pattern prefix075Pattern = Pattern.compile("^075[7||8||9]\\d{6}$");
  /**
   * For example "0768123456" matches as 076, then 8, then the six digits 123456.
   */
  Pattern prefix076Pattern = Pattern.compile("^076[8||9]\\d{6}$");

  Spinner networkSpinner;

  String amount; String phoneNumber; String encryptionKey; String publicKey;
  /**
   * Regenerated on every submit. It is sent to the charge, to verification and into the PaidUsers
   * record, so all three refer to the same payment.
   */
  String transactionRef;



  /**
   * Does not trust the callback's text. It sends the transaction reference and currency to the
   * backend, and the backend's answer decides the outcome.
   */
  @Override
  public void onSuccessful(String resp) {
    Log.d("VERIFICATION MESSAGE", resp);
    JSONObject verificationPayload = new JSONObject();
    try {
      verificationPayload.put("txRef", transactionRef);
      verificationPayload.put("currency", currency);

    } catch (Throwable t) {
      Log.e("My App", "Could not parse malformed JSON: ");
    }
    verifyTask = new VerifyPaymentTask(verificationPayload);
    verifyTask.execute((Void) null);

  }

  /**
   * Runs exactly the same verification as onSuccessful, so a reported error still ends in a server
   * check. A payment that actually went through is then still recorded.
   */
  @Override
  public void onError(String message, String responseAsJSONString) {
    Log.d("ERROR MESSAGE", message);
    JSONObject verificationPayload = new JSONObject();
    try {
      verificationPayload.put("txRef", transactionRef);
      verificationPayload.put("currency", currency);

    } catch (Throwable t) {
      Log.e("My App", "Could not parse malformed JSON: ");
    }
    verifyTask = new VerifyPaymentTask(verificationPayload);
    verifyTask.execute((Void) null);



  }

  /**
   * Only logs. The HUD shown on submit is the visible progress indicator for the whole charge.
   */
  @Override
  public void showProgressIndicator(boolean show) {
    Log.d("SHOW MESSAGE", "showing ");
  }


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_requesttopay_ke);

    // Keeps the soft keyboard closed when the screen opens, so the fee text stays visible.
    getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    this.progressBar = findViewById(R.id.progressBid1);
    scrollView = findViewById(R.id.scrollViewbid);
    Toolbar toolbar2 = findViewById(R.id.toolbar2);
    setSupportActionBar(toolbar2);
    ActionBar actionBar = getSupportActionBar();

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    TextView mTitle = toolbar2.findViewById(R.id.toolbar_title);

    networkChecker = new NetworkChecker(this);
    apiClient = new ApiClient(this);
    connected = networkChecker.isConnected();
    // Not cancellable. It stays up until the settings load finishes, or it is dismissed at once
    // when no user is signed in.
    progressHud = KProgressHUD.create(tap2paypdtnActivityKe.this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel("Checking Cost ... ")
            .setCancellable(false)
            .setAnimationSpeed(1)
            .setDimAmount(0.5f)
            .show();

    new InternetChecker(tap2paypdtnActivityKe.this).showNoInternetDialog();


    // Initialize Firebase
    firebaseAuth = FirebaseAuth.getInstance();
    firebaseFirestore = FirebaseFirestore.getInstance();
    session = new SessionManager(getApplicationContext());


    // Button initializer
    submitButton = findViewById(R.id.btnSave);

    voucherTil = findViewById(R.id.rave_Voucher);
    amountTil = findViewById(R.id.rave_amountTil);
    phone_verification = findViewById(R.id.phone_verification);
    phoneTil = findViewById(R.id.rave_phoneTil);
    networkSpinner = findViewById(R.id.rave_networkSpinner);

    ArrayAdapter<CharSequence> networksAdapter = ArrayAdapter.createFromResource(getApplicationContext(),
            R.array.ke_mobile_money_networks, R.layout.spinner_item);

    networksAdapter.setDropDownViewResource(R.layout.spinner_item);

    networkSpinner.setAdapter(networksAdapter);
    // The spinner is fixed on position 1 and disabled. Position 1 is the only one for which a
    // charge is started, and position 0 is rejected on submit as no network chosen.
    networkSpinner.setSelection(1);
    networkSpinner.setEnabled(false);
    networkSpinner.setClickable(false);

    networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Both positions hide the voucher field, and submit always sends an empty voucher.
        if (position == 0) {
          voucherTil.setVisibility(View.GONE);
        }


        if (position == 1) {
          voucherTil.setVisibility(View.GONE);


        }

      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        Toasty.normal(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();

      }
    });

    actionBar.setDisplayShowCustomEnabled(true);

    Calendar c = Calendar.getInstance();
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    String currentDate = df.format(c.getTime());

    firebaseAuth = FirebaseAuth.getInstance();
    firebaseFirestore = FirebaseFirestore.getInstance();
    // Settings are loaded only for a signed-in user. Otherwise the HUD is dismissed and currency,
    // keys and fee stay unset.
    if (firebaseAuth.getCurrentUser() != null) {
      final String user_id = firebaseAuth.getCurrentUser().getUid();


      firebaseFirestore.collection("payments").document("constants").get()
              .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                  if (task.isSuccessful()) {

                    DocumentSnapshot document = task.getResult();

                    if (document.exists()) {

                      // String.valueOf turns a missing field into the text "null" rather than
                      // throwing, so a missing key only shows up later in the charge or the
                      // request.
                      paymentId = String.valueOf(document.getData().get("payment_id"));
                      paymentToken = String.valueOf(document.getData().get("payment_token"));
                      countryCode = String.valueOf(document.getData().get("ke_country_code"));
                      currency = String.valueOf(document.getData().get("ke_currency"));
                      encryptionKey = String.valueOf(document.getData().get("ekey"));
                      publicKey = String.valueOf(document.getData().get("pkey"));
                      email = String.valueOf(document.getData().get("email"));
                      registrationFee = String.valueOf(document.getData().get("ke_reg_fee"));
                      // set cost
                      phone_verification.setText("Service Charge + " + "\n" + " One time payment of KES " + registrationFee);
                      // Submit reads the amount from this editable field, not from
                      // registrationFee, so the text in the field is what gets charged.
                      amountTil.setText(registrationFee);
                      submitButton.setVisibility(View.VISIBLE);


                    } else {
                      Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                    }

                  } else {
                    Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                  }
                  // Runs after the success, missing-document and failed-read branches alike, so
                  // the loading HUD always closes.
                  if (progressHud != null) progressHud.dismiss();
                }
              });
    } else {
      progressHud.dismiss();
    }






    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        amount = amountTil.getText().toString();
        phoneNumber = phoneTil.getText().toString();

        // The voucher is reset on every submit and is never read from voucherTil.
        voucher = "";


        boolean cancel = false;
        View focusView = null;


        // All checks run before any return, so every invalid field gets its error mark in one
        // pass.
        if (networkSpinner.getSelectedItemPosition() == 0) {
          Toasty.normal(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();

          cancel = true;
          focusView = amountTil;

        }


        // Check for a valid amount field.
        if (TextUtils.isEmpty(amount)) {
          amountTil.setError(getString(R.string.error_field_required));
          cancel = true;
          focusView = amountTil;

        }


        // Check for a valid phoneNumber field.
        if (TextUtils.isEmpty(phoneNumber)) {
          phoneTil.setError(getString(R.string.error_field_required));
          focusView = phoneTil;
          cancel = true;
        }




        // Validating mpesaPhone according to patterns provided:

        Matcher landlineMatcher = landlinePattern.matcher(phoneTil.getText().toString());
        Matcher prefix07xMatcher = prefix07xPattern.matcher(phoneTil.getText().toString());

        Matcher prefix074Matcher = prefix074Pattern.matcher(phoneTil.getText().toString());
        Matcher prefix075Matcher = prefix075Pattern.matcher(phoneTil.getText().toString());

        Matcher prefix076Matcher = prefix076Pattern.matcher(phoneTil.getText().toString());


        // The number is accepted if it matches any one of the five patterns. An empty number fails
        // them all, so it gets this message, which replaces the required-field error.
        if (!landlineMatcher.matches() && !prefix07xMatcher.matches() && !prefix074Matcher.matches() && !prefix075Matcher.matches() && !prefix076Matcher.matches()) {
          phoneTil.setError("Enter a valid Mpesa number");
          focusView = phoneTil;
          cancel = true;
        }


        // focusView is the last failing field in check order. Because the phone checks come after
        // the amount check, a bad phone number takes focus over a bad amount.
        if (cancel) {
          // There was an error; don't attempt payment and focus the last
          // form field with an error.
          focusView.requestFocus();
        } else {

          connected = networkChecker.isConnected();
          if (!connected) {
            apiClient.showAlert("Internet Connection" ,"Internet is Required!");
          } else {
            // Replaces the reference to the settings HUD, which was already dismissed, with a new
            // one. The callbacks and VerifyPaymentTask close this new HUD.
            progressHud = KProgressHUD.create(tap2paypdtnActivityKe.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Enter your PIN and wait for payment verification to complete ... ")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();


              // UUID.toString() gives lowercase hex, so it can still be found after
              // VerifyPaymentTask lowercases the server response.
              transactionRef = UUID.randomUUID().toString();
              // Builds the charge from the amount and phone typed by the user and from the
              // currency, email and keys loaded from Firestore. onStagingEnv(false) selects the
              // live environment.
              RaveNonUIManager ravePayManager  = new RaveNonUIManager()
                      .setAmount(Double.parseDouble(amount))
                      .setPhoneNumber( phoneNumber )
                      .setCurrency(currency)
                      .setEmail(email)
                      .setfName("Sample")
                      .setlName("Merchant Inc")
                      .setNarration("SampleMerchant")
                      .setPublicKey(publicKey)
                      .setEncryptionKey(encryptionKey)
                      .setTxRef(transactionRef)
                      .onStagingEnv(false)
                      .initialize();




            mpesaManager = new MpesaPaymentManager(ravePayManager,tap2paypdtnActivityKe.this);

            if (networkSpinner.getSelectedItemPosition() == 1) {
              // Starts the charge. The result comes back asynchronously through onSuccessful or
              // onError.
              mpesaManager.charge();
            }
          }
        }

      }
    });
  }

  @Override
  protected void onDestroy() {

    // Closes the HUD before the window goes away. Setting it to null afterwards makes the null
    // checks in later async callbacks skip it.
    if (progressHud != null && progressHud.isShowing()) {
      progressHud.dismiss();
    }
    progressHud = null;
    super.onDestroy();
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The toolbar's up arrow just closes this screen and returns to the previous one.
    if (id == android.R.id.home) {
      finish();
      return true;

    }

    return super.onOptionsItemSelected(item);

  }


  // bg tasks for payment verification
  public class VerifyPaymentTask extends AsyncTask<Void, Void, String> {
    JSONObject payload;

    VerifyPaymentTask(JSONObject payload) {
      this.payload = payload;
    }

    @Override
    protected String doInBackground(Void... params) {
      // Posts {txRef, currency} to the ke_verify path with paymentToken. A null return means no
      // answer and is handled first in onPostExecute.
      String res = apiClient.sendRequest(this.payload, "sample_merchant/ke_verify", paymentToken);
      return res;
    }

    @Override
    protected void onPostExecute(final String res) {
      // Cleared first so the field never points to a finished task.
      verifyTask = null;
      if (res == null) {
        if (progressHud != null) progressHud.dismiss();
        Toasty.error(getApplicationContext(), "Error: no answer from the payment server", Toast.LENGTH_LONG, true).show();
        return;
      }
      Log.d("PASSX", res);


      // The response counts as being about this payment only if it contains the current
      // transactionRef. Only then is "success" looked for, so a success about another reference is
      // not accepted.
      if (res.toLowerCase().contains(transactionRef)) {

        if (res.toLowerCase().contains("success")) {
          Toasty.success(getApplicationContext(), "SUCCESS",  Toast.LENGTH_SHORT).show();


        if (firebaseAuth.getCurrentUser() != null) {
          final String user_id = firebaseAuth.getCurrentUser().getUid();

          if (progressHud != null) progressHud.dismiss();
          // A separate HUD for the Firestore write, created after the payment HUD is dismissed.
          final KProgressHUD registrationHud = KProgressHUD.create(tap2paypdtnActivityKe.this)
                  .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                  .setLabel("Registration loading ... ")
                  .setCancellable(false)
                  .setAnimationSpeed(1)
                  .setDimAmount(0.5f)
                  .show();


          // Stored under the user's id as the document id, so set() replaces any earlier record
          // for the same user rather than adding another.
          Map<String, Object> subscriptionMap = new HashMap<>();
          subscriptionMap.put("user_id", user_id);
          subscriptionMap.put("donated_timestamp", FieldValue.serverTimestamp());
          subscriptionMap.put("status", "donated");
          subscriptionMap.put("transaction_type", "KES");
          subscriptionMap.put("transaction_id", transactionRef);
          subscriptionMap.put("txRef", "");
          subscriptionMap.put("amount", amountTil.getText().toString());
          subscriptionMap.put("charged_fee", "");
          subscriptionMap.put("phone_number", phoneTil.getText().toString());

          firebaseFirestore.collection("PaidUsers").document(user_id).set(subscriptionMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
              if (task.isSuccessful()) {

                // tag user as registered
                JSONObject tag = new JSONObject();
                try {
                  tag.put("registered", "true");
                } catch (JSONException e) {
                  e.printStackTrace();
                }


             // Tags the OneSignal user with registered=true for later targeting.
             OneSignal.sendTags(tag);


                Toasty.success(tap2paypdtnActivityKe.this, "Registration Fee received; You can register now!", Toast.LENGTH_LONG, true).show();
                // The session is marked subscribed before MainActivity starts. finish() takes the
                // payment screen off the back stack.
                session.markSubscribed();
                startActivity(new Intent(tap2paypdtnActivityKe.this, MainActivity.class));
                finish();

              } else {

                registrationHud.dismiss();

                String error = task.getException().getMessage();
                Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();

              }

              registrationHud.dismiss();
            }
          });

        }

        } else {
          // Reached when the response names this reference but does not contain "success".
          Toast toast;
          if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
          }

          toast = Toasty.normal(getApplicationContext(), "FAILED; Insufficient Mpesa balance or request canceled", Toast.LENGTH_LONG);
          toast.show();
        }
      } else if (res.toLowerCase().contains("incorrect")) {
        if (progressHud != null && progressHud.isShowing()) {
          progressHud.dismiss();
        }

                Toast.makeText(getApplicationContext(), res, Toast.LENGTH_LONG).show();


      } else {
        if (progressHud != null && progressHud.isShowing()) {
          progressHud.dismiss();
        }
        Toast.makeText(getApplicationContext(), res, Toast.LENGTH_LONG).show();

      }
    }

    @Override
    protected void onCancelled() {
      verifyTask = null;
      if (progressHud != null && progressHud.isShowing()) {
        progressHud.dismiss();
      }

    }


  }
}
