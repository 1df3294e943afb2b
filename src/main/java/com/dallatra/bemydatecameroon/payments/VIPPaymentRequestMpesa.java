/*
 * Runs a VIP subscription checkout. On start it loads payment settings from the Firestore document
 * rave/constants into a form, then calls validateEntries, which checks the form and hands the
 * values, switch choices and vendor split list to VIPRavePayManagerMpesa. The payment outcome
 * comes back through onActivityResult. On success a record for the signed-in user is written
 * through the overridable save method, and after a pause the whole process is restarted into
 * MainActivity. Vendor entries are collected through a dialog into subAccounts and mirrored as
 * text in vendorListTXT, and clear resets both together.
 */
package com.dallatra.bemydatecameroon.payments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import es.dmoral.toasty.Toasty;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydatecameroon.R;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.session.SessionManager;
import com.dallatra.bemydatecameroon.ui.MainActivity;
import com.dallatra.payments.Meta;
import com.dallatra.payments.RaveConstants;
import com.dallatra.payments.Utils;
import com.dallatra.payments.VIPRavePayActivityMpesa;
import com.dallatra.payments.VIPRavePayManagerMpesa;
import com.dallatra.payments.responses.SubAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form's view references and the vendor list as instance state shared by the click
 * listeners, the Firestore callbacks and the result handler, all of which depend on onCreate
 * having assigned them first.
 */
public class VIPPaymentRequestMpesa extends AppCompatActivity {

    /**
     * validateEntries requires a non-empty public key, encryption key, txRef, currency and
     * country, and an email that passes Utils.isEmailValid. The name and narration boxes are
     * passed on unchecked. Country, currency, keys and email are prefilled from Firestore in
     * onCreate.
     */
    EditText emailEt, amountEt, publicKeyEt, encryptionKeyEt, txRefEt, narrationEt, currencyEt, countryEt,
            fNameEt, lNameEt;

    /**
     * Each switch feeds one accept or environment flag in validateEntries and is read at the
     * moment of the tap. isLiveSwitch is inverted, so leaving it off selects the staging
     * environment.
     */
    SwitchCompat cardSwitch, accountSwitch, ghMobileMoneySwitch, ugMobileMoneySwitch, accountAchSwitch,
            isMpesaSwitch, isLiveSwitch, addSubAccountsSwitch, isPreAuthSwitch;

    Button startPayBtn, addVendorBtn, clearVendorBtn;

    TextView vendorListTXT;

    LinearLayout addSubaccountsLayout;

    List<Meta> meta = new ArrayList<>();

    /**
     * Appended to by the add-vendor dialog, emptied by clear, and passed to setSubAccounts at
     * checkout. Its size also decides the separator used when the dialog extends vendorListTXT.
     */
    List<SubAccount> subAccounts = new ArrayList<>();
    String sampleResponse =
            "{\"status\":\"Transaction successfully fetched\",\n" +
                    "\"message\":\"Tx Fetched\",\n" +
                    "\"data\":\n" +
                    "{\"id\":24294481,\"txRef\":\"d9bb3552-8a1e-4657-8a28-073768ea50b1\",\n" +
                    "\"orderRef\":\"URF_MMGH_1547017632714_8456135\",\n" +
                    "\"flwRef\":\"395420715470176355896\",\n" +
                    "\"redirectUrl\":\"http:\\/\\/127.0.0\",\"device_fingerprint\":\"990004835428586\",\n" +
                    "\"settlement_token\":null,\"cycle\":\"one-time\",\n" +
                    "\"amount\":500,\n" +
                    "\"charged_amount\":500,\n" +
                    "\"appfee\":13.25,\"merchantfee\":0,\"merchantbearsfee\":1,\"chargeResponseCode\":\"00\",\"raveRef\":null,\"chargeResponseMessage\":\"Transaction is being processed\",\"authModelUsed\":\"MOBILEMONEY\",\"currency\":\"UGX\",\"IP\":\"203.0.113.10:9421\",\"narration\":\"Demo Merchant\",\"status\":\"successful\",\"modalauditid\":\"377624d0da839d1c5dcdbdcc6857bcd7\",\"vbvrespmessage\":\"N\\/A\",\"authurl\":\"NO-URL\",\"vbvrespcode\":\"N\\/A\",\"acctvalrespmsg\":\"Approved Or Completed Successfully\",\"acctvalrespcode\":\"00\",\"paymentType\":\"mobilemoneygh\",\"paymentPlan\":null,\"paymentPage\":null,\"paymentId\":\"N\\/A\",\"fraud_status\":\"ok\",\"charge_type\":\"normal\",\"is_live\":0,\"createdAt\":\"2019-01-09T07:07:12.000Z\",\"updatedAt\":\"2019-01-09T07:07:41.000Z\",\"deletedAt\":null,\"customerId\":10435177,\"AccountId\":29295,\"customer.id\":10435177,\"customer.phone\":\"0700000000\",\"customer.fullName\":\"Anonymous Customer\",\"customer.customertoken\":null,\"customer.email\":\"info@merchant.example\",\"customer.createdAt\":\"2019-01-09T06:11:36.000Z\",\"customer.updatedAt\":\"2019-01-09T06:11:36.000Z\",\"customer.deletedAt\":null,\"customer.AccountId\":29295,\"meta\":[],\"flwMeta\":{}}}";

    /**
     * Assigned in onCreate before any listener is attached. The result handler reads the current
     * user from firebaseAuth and writes through firebaseFirestore via save.
     */
    private FirebaseAuth firebaseAuth;
    private StorageReference storageReference;
    private FirebaseFirestore firebaseFirestore;
    private SessionManager session;

    /**
     * Builds a dialog for one vendor entry. Nothing is stored until Done passes validation, and
     * Cancel dismisses the dialog without touching subAccounts or the label.
     */
    private void addVendorDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VIPPaymentRequestMpesa.this);
        // set view
        View vendorView = getLayoutInflater().inflate(R.layout.add_vendor_layout, null);
        alertDialogBuilder.setView(vendorView);
        EditText vendorReferenceET = vendorView.findViewById(R.id.vendorReferecnceET);
        EditText vendorRatioET = vendorView.findViewById(R.id.vendorRatioET);
        Button doneDialogBtn = vendorView.findViewById(R.id.doneDialogBtn);
        Button cancelDialogBtn = vendorView.findViewById(R.id.cancelDialogBtn);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        cancelDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        doneDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks run before the return, so two empty boxes show their errors at the
                // same time.
                Boolean valid = true;
                String vendorReference = vendorReferenceET.getText().toString().trim();
                String vendorRatio = vendorRatioET.getText().toString().trim();
                if (vendorReference.length() < 1) {
                    vendorReferenceET.setError("Vendor reference is required");
                    valid = false;
                }
                if (vendorRatioET.length() < 1) {
                    vendorRatioET.setError("Vendor ratio is required");
                    valid = false;
                }
                if (!valid) return;
                // The separator is chosen from the list size before the add below, so the first
                // entry is appended bare and later ones get a comma. Adding vendor V1 with ratio
                // 0.5 and then V2 with 0.3 gives "Your current vendor refs are: V1(0.5), V2(0.3)".
                // Moving the add above this line would put a comma before the first entry.
                vendorListTXT.setText(subAccounts.size() != 0 ? vendorListTXT.getText().toString() + ", " + vendorReference + "(" + vendorRatio + ")"  : vendorListTXT.getText().toString() + vendorReference + "(" + vendorRatio + ")");
                // The ratio is kept as the entered text, not parsed. A repeated reference is not
                // rejected, so each press of Done adds a new entry.
                subAccounts.add(new SubAccount(vendorReference, vendorRatio));
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Empties the vendor list, restores the label prefix that the dialog appends to, hides the
     * vendor area and turns the switch off. When called from the switch listener the switch is
     * already off, so setChecked(false) fires nothing. When called from the clear button with the
     * switch on, it fires the listener once more, which runs clear again on already-empty state.
     */
    private void clear() {
        subAccounts.clear();
        vendorListTXT.setText("Your current vendor refs are: ");
        addSubaccountsLayout.setVisibility(View.GONE);
        addSubAccountsSwitch.setChecked(false);
    }

    /**
     * Runs before each validation so an error from an earlier attempt does not linger on a field
     * that is now valid. amountEt is absent because it never gets an error.
     */
    private void clearErrors(){
        emailEt.setError(null);
        publicKeyEt.setError(null);
        encryptionKeyEt.setError(null);
        txRefEt.setError(null);
        narrationEt.setError(null);
        currencyEt.setError(null);
        countryEt.setError(null);
        fNameEt.setError(null);
        lNameEt.setError(null);
    }

    private void validateEntries() {

        Utils.hide_keyboard(this);

        clearErrors();

        boolean isGood = true;

        String email = emailEt.getText().toString();
        String amount = amountEt.getText().toString();
        String publicKey = publicKeyEt.getText().toString();
        String encryptionKey = encryptionKeyEt.getText().toString();
        String txRef = txRefEt.getText().toString();
        String narration = narrationEt.getText().toString();
        String currency = currencyEt.getText().toString();
        String country = countryEt.getText().toString();
        String fName = fNameEt.getText().toString();
        String lName = lNameEt.getText().toString();

        // A blank amount is sent as 0 instead of reaching Double.parseDouble as an empty string,
        // which would throw NumberFormatException.
        if (amount.length() == 0) {
            amount = "0";
        }

        // The checks never return early, so every invalid field is flagged in one pass, and isGood
        // alone decides whether the checkout starts.
        if (!Utils.isEmailValid(email)) {
            emailEt.setError("A valid email is required");
            isGood = false;
        }

        if (publicKey.length() < 1) {
            publicKeyEt.setError("A valid public key is required");
            isGood = false;
        }

        if (encryptionKey.length() < 1) {
            encryptionKeyEt.setError("A valid encryption key is required");
            isGood = false;
        }

        if (txRef.length() < 1) {
            txRefEt.setError("A valid txRef key is required");
            isGood = false;
        }

        if (currency.length() < 1) {
            currencyEt.setError("A valid currency code is required");
            isGood = false;
        }

        if (country.length() < 1) {
            countryEt.setError("A valid country code is required");
            isGood = false;
        }

        if (isGood) {

            // Carries every form value, every switch state and the shared subAccounts list into
            // the manager in one chain. onStagingEnv takes the negation of the live switch.
            VIPRavePayManagerMpesa ravePayManager = new VIPRavePayManagerMpesa(this)
                    .setAmount(Double.parseDouble(amount))
                    .setCountry(country)
                    .setCurrency(currency)
                    .setEmail(email)
                    .setfName(fName)
                    .setlName(lName)
                    .setNarration(narration)
                    .setPublicKey(publicKey)
                    .setEncryptionKey(encryptionKey)
                    .setTxRef(txRef)
                    .acceptMpesaPayments(isMpesaSwitch.isChecked())
                    .acceptAccountPayments(accountSwitch.isChecked())
                    .acceptCardPayments(cardSwitch.isChecked())
                    .acceptAchPayments(accountAchSwitch.isChecked())
                    .acceptGHMobileMoneyPayments(ghMobileMoneySwitch.isChecked())
                    .acceptUGMobileMoneyPayments(ugMobileMoneySwitch.isChecked())
                    .onStagingEnv(!isLiveSwitch.isChecked())
                    .setSubAccounts(subAccounts)
                    .isPreAuth(isPreAuthSwitch.isChecked())
                    .withTheme(R.style.TestNewTheme);

            // The checkout outcome comes back to onActivityResult under
            // RaveConstants.RAVE_REQUEST_CODE.
            ravePayManager.initialize();
        }
    }

    // The paid checkout's write and its message; PaymentRequest and VIPPaymentRequestExtend write theirs.
    protected String doneMessage = "VIP Subscription successfully, App is Updating Now ... ";

    /**
     * Returns the Firestore Task so the caller attaches its own completion listener. set writes
     * the map as the whole document under the user's id, replacing any earlier record instead of
     * merging with it.
     */
    protected Task<Void> save(String uid, Map<String, Object> paid_user) {
        return firebaseFirestore.collection("VIPPaidSubscribers").document(uid).set(paid_user);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results with RaveConstants.RAVE_REQUEST_CODE and a non-null intent are handled
        // here. A null intent falls through to super even with that request code, so no toast,
        // write or finish happens in that case.
        if (requestCode == RaveConstants.RAVE_REQUEST_CODE && data != null) {
            String message = data.getStringExtra("response");
            if (message != null) {
                Log.d("rave response", message);
            }
            if (resultCode == VIPRavePayActivityMpesa.RESULT_SUCCESS) {
                String uid;

                // The success branch needs a signed-in user. Without one, nothing is written and
                // no message is shown.
                if (firebaseAuth.getCurrentUser() != null) {
                    uid = firebaseAuth.getCurrentUser().getUid();

                    final KProgressHUD progressHud =
                            KProgressHUD.create(VIPPaymentRequestMpesa.this)
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setLabel("Processing ... ")
                                    .setCancellable(false)
                                    .setAnimationSpeed(1)
                                    .setDimAmount(0.5f)
                                    .show();

                    // paid_timestamp and, further down, last_login use FieldValue.serverTimestamp,
                    // so Firestore fills in the server's clock at write time instead of the
                    // device's.
                    Map<String, Object> paid_user = new HashMap<>();
                    paid_user.put("user_id", uid);
                    paid_user.put("paid_timestamp", FieldValue.serverTimestamp());

                    try {
                        // The response extra is expected to hold a JSON object with a data object
                        // inside. getString returns numeric values such as id and amount as text.
                        // "customer.phone" is a single flat key whose name contains a dot, not a
                        // nested customer object.
                        JSONObject obj = new JSONObject(data.getStringExtra("response"));
                        JSONObject userInfo = obj.getJSONObject("data");
                        String idTX = userInfo.getString("id");
                        String txRef = userInfo.getString("txRef");
                        String receivedAmountX = userInfo.getString("amount");
                        String receivedFeeX = userInfo.getString("appfee");
                        String phone_number = userInfo.getString("customer.phone");
                        float received_amount = Float.parseFloat(receivedAmountX);
                        float charged_fee = Float.parseFloat(receivedFeeX);
                        // The net amount is the charged amount minus the fee, stored as text. An
                        // amount of "500" with appfee "13.25" gives 486.75, saved as "486.75".
                        // Less tidy values can show float rounding in the stored string.
                        float amount_owned = received_amount - charged_fee;

                        paid_user.put("transaction_id", idTX);
                        paid_user.put("txRef", txRef);
                        paid_user.put("recieved amount", receivedAmountX);
                        paid_user.put("charged_fee", receivedFeeX);
                        paid_user.put("phone_number", phone_number);
                        paid_user.put("amount_owned", String.valueOf(amount_owned));
                        paid_user.put("expiry_timestamp", 1);
                        paid_user.put("status", "active");
                        paid_user.put("diff_timestamp", "");
                        paid_user.put("last_login", FieldValue.serverTimestamp());
                        paid_user.put("days_left", 30);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Firestore calls this completion listener on the main thread, so it can show
                    // toasts and start the restart directly.
                    save(uid, paid_user)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> register_task) {
                                    if (register_task.isSuccessful()) {
                                        Toasty.success(VIPPaymentRequestMpesa.this, doneMessage, Toast.LENGTH_LONG, true).show();
                                        // Handler() binds to the looper of the calling main
                                        // thread. After 6000 ms, long enough for the long success
                                        // toast, ProcessPhoenix restarts the entire app process
                                        // with MainActivity as the first screen, so none of this
                                        // activity's state survives.
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                // updating app
                                                progressHud.dismiss();
                                                Intent refresh = new Intent(VIPPaymentRequestMpesa.this, MainActivity.class);
                                                ProcessPhoenix.triggerRebirth(VIPPaymentRequestMpesa.this, refresh);
                                            }
                                        }, 6000);
                                    } else {
                                        progressHud.dismiss();
                                        // A failed task carries its exception, and that
                                        // exception's message is shown to the user. The activity
                                        // stays open on this path.
                                        String error = register_task.getException().getMessage();
                                        Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                    }
                                    progressHud.dismiss();
                                }
                            });
                }
            } else if (resultCode == VIPRavePayActivityMpesa.RESULT_ERROR) {
                // Only a generic toast is shown. The activity stays open with the form filled, so
                // Start can be tapped again.
                Toasty.error(this, "ERROR", Toast.LENGTH_LONG, true).show();

            } else if (resultCode == VIPRavePayActivityMpesa.RESULT_CANCELLED) {
                // A cancelled checkout closes this screen and returns to the previous one.
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup would return null.
        setContentView(R.layout.payment_test_mpesa);

        InternetChecker internetChecker = new InternetChecker(this);
        internetChecker.showNoInternetDialog();

        firebaseAuth = FirebaseAuth.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());

        // Turns on Firestore's local cache, so reads such as rave/constants can come from disk
        // when offline.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build();

        firebaseAuth = FirebaseAuth.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // setFirestoreSettings must be applied before the instance is used for any read or write,
        // and it throws IllegalStateException afterwards. That is why it comes before the
        // rave/constants query further down.
        firebaseFirestore.setFirestoreSettings(settings);

        // creating an instance of the hud
        final KProgressHUD progressHud =
                KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Please Wait ... ")
                        .setCancellable(false)
                        .setAnimationSpeed(1)
                        .setDimAmount(0.5f)
                        .show();

        Utils.hide_keyboard(this);

        //Find Views By Id
        emailEt = findViewById(R.id.emailEt);
        amountEt = findViewById(R.id.amountEt);
        publicKeyEt = findViewById(R.id.publicKeyEt);
        encryptionKeyEt = findViewById(R.id.encryptionEt);
        txRefEt = findViewById(R.id.txRefEt);
        narrationEt = findViewById(R.id.narrationTV);
        currencyEt = findViewById(R.id.currencyEt);
        countryEt = findViewById(R.id.countryEt);
        fNameEt = findViewById(R.id.fNameEt);
        lNameEt = findViewById(R.id.lnameEt);
        startPayBtn = findViewById(R.id.startPaymentBtn);
        cardSwitch = findViewById(R.id.cardPaymentSwitch);
        accountSwitch = findViewById(R.id.accountPaymentSwitch);
        accountAchSwitch = findViewById(R.id.accountAchSwitch);
        isMpesaSwitch = findViewById(R.id.accountMpesaSwitch);
        isPreAuthSwitch = findViewById(R.id.isPreAuthSwitch);
        ghMobileMoneySwitch = findViewById(R.id.accountGHMobileMoneySwitch);
        ugMobileMoneySwitch = findViewById(R.id.accountUGMobileMoneySwitch);
        isLiveSwitch = findViewById(R.id.isLiveSwitch);

        addSubAccountsSwitch = findViewById(R.id.addSubAccountsSwitch);
        addVendorBtn = findViewById(R.id.addVendorBtn);
        clearVendorBtn = findViewById(R.id.clearVendorsBtn);
        vendorListTXT = findViewById(R.id.refIdsTV);
        // Seeds the prefix that the vendor dialog appends to. clear writes the same text back, so
        // the two strings must stay identical.
        vendorListTXT.setText("Your current vendor refs are: ");

        // Prefilling txRef lets the required-field check pass without the user typing a reference.
        txRefEt.setText(RaveConstants.TX_REF);
        addSubaccountsLayout = findViewById(R.id.addSubAccountsLayout);

        meta.add(new Meta("test key 1", "test value 1"));
        meta.add(new Meta("test key 2", "test value 2"));

        startPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateEntries();
            }
        });

        // Turning the switch on only reveals the vendor area. Turning it off calls clear, which
        // drops every vendor already added.
        addSubAccountsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) addSubaccountsLayout.setVisibility(View.VISIBLE);
                else clear();
            }
        });

        addVendorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addVendorDialog();
            }
        });

        clearVendorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();
            }
        });

        Utils.hide_keyboard(this);

        // Without a signed-in user the HUD is dismissed at once and only txRef is prefilled, so a
        // Start tap flags the other required fields.
        if (firebaseAuth.getCurrentUser() != null) {
            firebaseFirestore.collection("rave")
                    .document("constants")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task1) {
                            if (task1.isSuccessful()) {
                                final DocumentSnapshot rave_constant = task1.getResult();
                                if (rave_constant.exists()) {
                                    // String.valueOf turns a field missing from the document into
                                    // the text "null". That text is non-empty, so it passes the
                                    // length checks in validateEntries.
                                    String kenya_country_code = String.valueOf(rave_constant.getData().get("ke_country_code"));
                                    countryEt.setText(kenya_country_code);
                                    String kenya_currency = String.valueOf(rave_constant.getData().get("ke_currency"));
                                    currencyEt.setText(kenya_currency);
                                    String encryption_key = String.valueOf(rave_constant.getData().get("ekey"));
                                    encryptionKeyEt.setText(encryption_key);
                                    String public_key = String.valueOf(rave_constant.getData().get("pkey"));
                                    publicKeyEt.setText(public_key);
                                    String email = String.valueOf(rave_constant.getData().get("email"));
                                    emailEt.setText(email);
                                    String uid = firebaseAuth.getCurrentUser().getUid();
                                    // Both outcomes of the VIPPaidSubscribers lookup dismiss the
                                    // HUD and call validateEntries. Once the fields are filled,
                                    // the checkout starts without a tap on Start, whether or not a
                                    // record already exists for this user.
                                    firebaseFirestore.collection("VIPPaidSubscribers")
                                            .document(uid)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(Task<DocumentSnapshot> task3) {
                                                    if (task3.isSuccessful()) {
                                                        final DocumentSnapshot has_paid_documentSnapshot = task3.getResult();
                                                        if (has_paid_documentSnapshot.exists()) {
                                                            progressHud.dismiss();
                                                            validateEntries();
                                                        } else {
                                                            progressHud.dismiss();
                                                            validateEntries();
                                                        }
                                                    } else {
                                                        // A failed lookup leaves the filled form in place,
                                                        // so the user can still start the checkout with the
                                                        // Start button.
                                                        progressHud.dismiss();
                                                        String error = task3.getException().getMessage();
                                                        Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                    }
                                                }
                                            });
                                }
                            } else {

                                // A failed constants read leaves the form unfilled. A later Start
                                // tap then flags each required field that is still empty.
                                String error = task1.getException().getMessage();
                                Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                            }
                            // This runs on every path of the callback, including the case where
                            // the constants document does not exist and the nested lookup is never
                            // made, so the non-cancellable HUD cannot be left on screen.
                            progressHud.dismiss();
                        }
                    });
        } else {
            progressHud.dismiss();
        }
    }
}
