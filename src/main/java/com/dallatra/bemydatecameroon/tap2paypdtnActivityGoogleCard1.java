/*
 * Takes a one-time registration fee through Google Play Billing and records the payer in
 * Firestore. On create it reads the fee from the payments/constants document into the form, builds
 * a BillingClient whose purchase listener is handlePurchasesUpdated, and connects; a successful
 * connection reveals the save button. Pressing save checks the form and connectivity, makes a
 * fresh transactionId, reconnects, queries the product and launches the purchase flow. A returned
 * purchase is acknowledged, matched against productId, consumed, and then written to PaidUsers
 * under the user's id before the session is marked subscribed and MainActivity opens. productId,
 * transactionId and the form fields are the state shared along this chain.
 */
package com.dallatra.bemydatecameroon;

import android.content.Intent;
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

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class tap2paypdtnActivityGoogleCard1 extends AppCompatActivity {

    private static final String TAG = "tap2paypdtnActivityGoogleCard1";
    /**
     * Spinner shown while the fee is fetched. The Firestore callback or consumePurchase dismisses
     * it, and onDestroy releases it.
     */
    KProgressHUD progressDialog;
    private EditText phoneTil;
    private EditText amountTil;
    private TextView phone_verification;
    private EditText voucherTil;
    Map<String, String> paymentData = new HashMap<>();
    private BillingClient billingClient;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    NetworkChecker connectivityChecker;
    ApiClient alertHelper;
    /**
     * Refreshed from connectivityChecker on create and again on each save press, so the payment
     * path uses the latest reading.
     */
    Boolean internetAvailable = false;
    /**
     * attemptCount, maxAttempts and billingReady are shared between the loop in connectWithRetry
     * and its setup callback. Every call to connectWithRetry resets them to 1, 3 and false.
     */
    int attemptCount;
    int maxAttempts;
    boolean billingReady;
    Button saveButton;
    Button closeButton;

    String playConsoleLicense;
    String registrationFee;
    /**
     * Product id used both to query product details and to match purchased products in
     * handlePurchase. It starts null and is set to reg_onetime by the fee lookup or by a
     * successful first billing connection. queryProductDetails reads it, so one of those must have
     * run first.
     */
    public String productId;
    Spinner networkSpinner;
    String amount;
    String phoneNumber;
    String voucher;
    private String mtn_username;
    private String mToken;
    /**
     * New random UUID for each accepted save press, written into the PaidUsers record as
     * transaction_id.
     */
    String transactionId;

    ScrollView scrollView;
    ProgressBar progressBar;

    private SessionManager session;

    /**
     * Turns a Play Billing response code into a message. For example, USER_CANCELED gives the
     * canceled text, and SERVICE_UNAVAILABLE and BILLING_UNAVAILABLE keep the generic starting
     * text. OK, or any code not listed, falls to the unknown-error text.
     */
    private void showBillingError(int errorCode) {
        String errorMessage = "Billing service is currently unavailable. Please try again later.";

        switch (errorCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                errorMessage = "Billing service timed out. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                errorMessage = "This feature is not supported on your device.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                errorMessage = "Billing service has been disconnected. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                errorMessage = "The purchase has been canceled.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                // Service or billing unavailable: keep the default message
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                errorMessage = "This item is not available for purchase.";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                errorMessage = "An error occurred while processing the request. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                errorMessage = "You already own this item.";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                errorMessage = "You do not own this item.";
                break;
            default:
                errorMessage = "An unknown error occurred.";
                break;
        }

        // The error message is only logged, not shown to the user
        Log.e("BillingError", errorMessage);
    }

    /**
     * Purchase listener registered on the BillingClient in onCreate. Response code 0 is
     * BillingResponseCode.OK. Only then, and only with a non-null list, is each purchase passed to
     * acknowledgePurchase, which continues the chain to handlePurchase and consumePurchase. A null
     * list or any other code, including a user cancel, only logs.
     */
    private void handlePurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                purchase.getPurchaseState();
                Log.d("TAG", "Response is OK");
                acknowledgePurchase(purchase);
            }

        } else {
            Log.d("TAG", "Response NOT OK");
        }
    }

    /**
     * Called from the acknowledge callback. When acknowledgement returned OK, consumePurchase runs
     * once for each product id in the purchase that equals productId ignoring case, and other ids
     * are skipped. A failed acknowledgement goes to showBillingError instead, so nothing is
     * consumed or recorded.
     */
    private void handlePurchase(Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {

            List<String> skus = purchase.getProducts();

            for (String sku : skus) {
                if (sku.equalsIgnoreCase(this.productId)) {
                    Log.d("TAG","Purchase is successful");
                    consumePurchase(purchase);
                }
            }

        } else {
            // Handle other billing response codes here
            showBillingError(billingResult.getResponseCode());
        }
    }

    /**
     * First connection, made on create. Success shows the save button and sets productId. A failed
     * setup or a later disconnect hides the button, so payment cannot start without a live
     * connection; no retry happens here.
     */
    private void startBillingConnection() {
        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        saveButton.setVisibility(View.GONE);

                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {

                        if (billingResult.getResponseCode() == 0) {
                            // Handle successful connection to Google Play Billing service

                            Log.e("err", String.valueOf(billingResult.getResponseCode()));
                            Log.e("err", "baglamtı başarılı");

                            saveButton.setVisibility(View.VISIBLE);

                            productId = "reg_onetime";


                        } else {
                            // Handle billing service connection failure
                            saveButton.setVisibility(View.GONE);

                        }
                    }
                });
    }

    /**
     * Connection used by the save button. On success it goes straight on to queryProductDetails,
     * which leads to the purchase screen. On a failed setup or a disconnect it hides the button
     * and hands over to connectWithRetry, which does not query products afterwards.
     */
    private void startBillingConnectionWithQuery() {
        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        saveButton.setVisibility(View.GONE);
                        connectWithRetry();

                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == 0) {
                            // Handle successful connection to Google Play Billing service

                            Log.e("err", String.valueOf(billingResult.getResponseCode()));
                            Log.e("err", "baglamtı başarılı");

                            saveButton.setVisibility(View.VISIBLE);
                            queryProductDetails();



                        } else {
                            // Handle billing service connection failure
                            saveButton.setVisibility(View.GONE);

                            connectWithRetry();
                        }
                    }
                });
    }

    /**
     * Resets the shared counters, then repeats startConnection while attemptCount is at most
     * maxAttempts and billingReady is false. attemptCount advances only in the setup callback or
     * when startConnection throws, and only an OK setup result sets billingReady. If the loop ends
     * without a ready client, the disconnected message is logged through showBillingError.
     */
    void connectWithRetry() {
        attemptCount = 1;
        maxAttempts = 3;
        billingReady = false;
        do {
            try {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        // A disconnect restarts the whole routine, which sets attemptCount back to
                        // 1.
                        connectWithRetry();
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // The count moves when a setup result arrives, not when the call is made.
                        // With maxAttempts 3, the failure that moves attemptCount from 2 to 3 is
                        // the one that logs its own code.
                        attemptCount++;
                        if (billingResult.getResponseCode() == 0) {
                            billingReady = true;
                        } else if (attemptCount == maxAttempts) {
                            showBillingError(billingResult.getResponseCode());
                        }
                    }
                });
            } catch (Exception ex) {
                attemptCount++;
            }
        } while (attemptCount <= maxAttempts && !billingReady);
        if (!billingReady) {
            // Service disconnected
            showBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
        }
    }

    /**
     * Wraps the single ProductDetails in the params list the billing flow needs and opens the Play
     * purchase screen over this activity. The outcome arrives later in handlePurchasesUpdated, not
     * here.
     */
    void launchPurchaseFlow(ProductDetails skuDetails) {
        List<BillingFlowParams.ProductDetailsParams> params = new ArrayList<>();

        params.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(skuDetails)
                        .build());

        // Construct the BillingFlowParams with the ProductDetailsParams list
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(params)
                .build();

        billingClient.launchBillingFlow(this, billingFlowParams);


    }

    /**
     * Acknowledges only purchases not yet acknowledged. An already acknowledged purchase gets no
     * callback, so handlePurchase and consumePurchase are not reached for it.
     */
    void acknowledgePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            billingClient.acknowledgePurchase(params,
                    billingResult -> {
                        // Handle acknowledge purchase response
                        handlePurchase(purchase, billingResult);
                    });
        }
    }

    /**
     * Asks Play for one in-app product, the current productId. The callback passes the first
     * returned entry straight to launchPurchaseFlow, so it expects at least one ProductDetails for
     * that id.
     */
    void queryProductDetails() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("inapp").build());


        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products) // Add the products to the QueryProductDetailsParams
                .build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                        // Handle the fetched product details and launch the purchase flow

                        launchPurchaseFlow(skuDetailsList.get(0)); // Launch the purchase flow with the first ProductDetails object
                    }

                });
    }

    /**
     * Consumes the purchase by its token, which lets the same one-time product be bought again,
     * and records the payment in the callback. The callback starts a new thread that only calls
     * runOnUiThread, so the dialogs, toasts and activity start below run on the UI thread.
     */
    void consumePurchase(Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // Handle consume purchase response
                Thread thread = new Thread(){
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Nothing is written without a signed-in user. The user id is the
                                // key of the PaidUsers document.
                                if (null != firebaseAuth.getCurrentUser()) {
                                    String new_user_id = firebaseAuth.getCurrentUser().getUid();

                                    // The fee-lookup HUD is dismissed before the registration HUD
                                    // takes its place.
                                    progressDialog.dismiss();

                                    KProgressHUD registrationDialog = KProgressHUD.create(tap2paypdtnActivityGoogleCard1.this)
                                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                            .setLabel("Registration loading ... ")
                                            .setCancellable(false)
                                            .setAnimationSpeed(1)
                                            .setDimAmount(0.5f)
                                            .show();

                                    // Record of the payment. amount comes from the field filled
                                    // with registrationFee on create, and transaction_id comes
                                    // from the save press. The Firestore server sets the
                                    // timestamp, and txRef and charged_fee are stored empty.
                                    Map<String, Object> memberdata = new HashMap<>();
                                    memberdata.put("user_id", new_user_id);
                                    memberdata.put("donated_timestamp", FieldValue.serverTimestamp());
                                    memberdata.put("status", "donated");
                                    memberdata.put("transaction_type", "USD");
                                    memberdata.put("transaction_id", transactionId);
                                    memberdata.put("txRef", "");
                                    memberdata.put("amount", amountTil.getText().toString());
                                    memberdata.put("charged_fee", "");
                                    memberdata.put("phone_number", phoneTil.getText().toString());

                                    //Add data to Firestore

                                    firebaseFirestore.collection("PaidUsers").document(new_user_id)
                                            .set(memberdata)
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {

                                                    // On success the user gets the OneSignal tag
                                                    // registered=true and a toast confirming the fee.
                                                    // The session is then marked subscribed, and
                                                    // MainActivity opens while this activity finishes.
                                                    // Because set replaces the whole document, a second
                                                    // payment overwrites the earlier record for that
                                                    // user.
                                                    if (task.isSuccessful()) {

                                                        JSONObject tags = new JSONObject();
                                                        try {
                                                            tags.put("registered", "true");
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        OneSignal.sendTags(tags);

                                                        Toasty.success(tap2paypdtnActivityGoogleCard1.this, "Registration Fee received; You can register now!", Toast.LENGTH_LONG, true).show();

                                                        // The local session flag is set only after the
                                                        // Firestore write succeeded, so the flag and the
                                                        // stored record agree.
                                                        session.markSubscribed();

                                                        Intent mainIntent = new Intent(tap2paypdtnActivityGoogleCard1.this, MainActivity.class);
                                                        startActivity(mainIntent);
                                                        finish();


                                                    } else {

                                                        registrationDialog.dismiss();

                                                        // On failure the activity stays open and shows the
                                                        // Firestore error text.
                                                        String error = task.getException().getMessage();
                                                        Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();

                                                    }


                                                    registrationDialog.dismiss();
                                                }
                                            });

                                }

                            }
                        });

                    }
                };
                thread.start();

            }
        });
    }

    /**
     * Dismisses and drops the HUD so no dialog outlives the activity, then ends the billing
     * connection. The null check covers a destroy that happens before onCreate built the client.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Builds the screen, reads the fee and connects billing. The payment itself starts only from
     * the save button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_google_card);

        // Keeps the keyboard hidden on entry; code fills the fee field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        TextView toolbar_title = toolbar.findViewById(R.id.toolbar_title);

        connectivityChecker = new NetworkChecker(this);
        alertHelper = new ApiClient(this);

        // Only the value read again at save time decides whether payment goes ahead.
        internetAvailable = connectivityChecker.isConnected();

        // Stays up until the fee lookup completes. It is dismissed at once when no user is signed
        // in.
        progressDialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        InternetChecker internetChecker = new InternetChecker(this);
        internetChecker.showNoInternetDialog();

        //Initialize Firebase

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Session Manager
        session = new SessionManager(getApplicationContext());

        saveButton = findViewById(R.id.btnSave);
        closeButton = findViewById(R.id.btnClose);



        voucherTil = findViewById(R.id.rave_Voucher);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);


        // Network choices come from a string array resource. Position 2 is selected and the
        // spinner is locked, so the save handler's position 0 check does not trip and its position
        // 2 check always starts billing.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ke_mobile_money_networks, R.layout.spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_item);
        // Apply the adapter to the spinner
        networkSpinner.setAdapter(adapter);

        networkSpinner.setSelection(2);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {

                // Every listed position hides the voucher field, so it does not show on this
                // screen.
                if (position == 0) {
                    voucherTil.setVisibility(View.GONE);
                }
                if (position == 1) {
                    voucherTil.setVisibility(View.GONE);
                }
                if (position == 2) {
                    voucherTil.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

                Toasty.normal(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
            }
        });

        ab.setDisplayShowCustomEnabled(true);

        final Calendar c = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String Savedate = simpleDateFormat.format(c.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Without a signed-in user the fee is not loaded, so amountTil keeps its layout content
        // and only the billing connection can reveal the save button.
        if (null == firebaseAuth.getCurrentUser()){
            progressDialog.dismiss();
        } else {
            String current_user_id = firebaseAuth.getCurrentUser().getUid();

            // Reads play_console_license and gcard_reg_fee from payments/constants. String.valueOf
            // turns a missing field into the text null, which then appears in the label and the
            // amount field.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {

                        DocumentSnapshot document = task.getResult();

                        if (document.exists()) {

                            playConsoleLicense = String.valueOf(document.getData().get("play_console_license"));
                            registrationFee = String.valueOf(document.getData().get("gcard_reg_fee"));

                            phone_verification.setText("One time payment of USD " + registrationFee);
                            amountTil.setText(registrationFee);
                            // productId is also set in startBillingConnection, so whichever
                            // callback finishes first makes it ready for queryProductDetails.
                            productId = "reg_onetime";

                            saveButton.setVisibility(View.VISIBLE);

                        } else {
                            Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                        }

                    } else {
                        Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    // Runs on every outcome, so the HUD does not stay up after the lookup.
                    if (progressDialog != null) progressDialog.dismiss();
                }
            });



        }



        // Every purchase update from the flow comes back to handlePurchasesUpdated through this
        // listener.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this::handlePurchasesUpdated)
                .build();



        // Runs after the client is built, because the connection callbacks use both the client and
        // saveButton.
        startBillingConnection();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        // Validates the form, then starts the payment chain only when the device is online.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                voucher = "";

                boolean cancel = false;
                View focusView = null;

                // With the spinner locked at position 2 this check does not fire. It applies only
                // if another position is selected.
                if (networkSpinner.getSelectedItemPosition() == 0) {
                    Toasty.normal(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    focusView = amountTil;
                    cancel = true;
                }


                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;

                }

                // focusView holds the last failing field, and both checks point at amountTil.
                if (cancel) {
                    // There was an error; don't attempt payment and focus
                    // the first form field with an error.

                    focusView.requestFocus();

                } else {
                    internetAvailable = connectivityChecker.isConnected();
                    if (!internetAvailable) {
                        alertHelper.showAlert("Internet Connection", "Internet is Required!");
                    } else {

                        // A new id for each press, so each attempt is recorded under its own
                        // transaction id, which consumePurchase reads later.
                        transactionId = UUID.randomUUID().toString();

                        if (networkSpinner.getSelectedItemPosition() == 2) {
                            // Reconnects and, on success, queries the product and opens the
                            // purchase screen.
                            startBillingConnectionWithQuery();
                        }

                    }
                }

            }
        });



    }

    /**
     * The toolbar home arrow closes the screen the same way as the close button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
