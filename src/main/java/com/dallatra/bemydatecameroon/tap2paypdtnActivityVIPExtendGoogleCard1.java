/*
 * Sells VIP extensions as Google Play in-app products and then pushes the user's VIP expiry
 * forward in Firestore. onCreate loads the plan fees from the "payments/constants" document,
 * selects the one-day plan, builds the BillingClient and opens a first connection that reveals the
 * pay button. Radio choices keep four plan flags and selectedProductId in step. A pay press
 * reconnects, queries that product and launches the purchase. The purchase listener then
 * acknowledges, checks and consumes the purchase, and the consume callback writes paid_timestamp,
 * reads it back, and stores expiry_timestamp from the chosen plan plus the stored days_left.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.dmoral.toasty.Toasty;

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
import com.dallatra.bemydatecameroon.connections.ApiClient;
import com.dallatra.bemydatecameroon.connections.NetworkChecker;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.session.SessionManager;
import com.dallatra.bemydatecameroon.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * One screen holds the whole purchase chain. selectedProductId and the plan flags are written by
 * the UI callbacks and read later by the asynchronous billing and Firestore callbacks, so their
 * values at callback time decide what is checked and how far the expiry moves.
 */
public class tap2paypdtnActivityVIPExtendGoogleCard1 extends AppCompatActivity {

    private static final String TAG = "tap2paypdtnActivityVIPExtendGoogleCard1";
    NetworkChecker connectionChecker;
    ProgressBar progressBar;
    KProgressHUD progressHud;
    ApiClient errorDialogHelper;
    ScrollView bidScrollView;
    private EditText amountTil, voucherTil, phoneTil;
    Spinner networkSpinner;
    /**
     * retryCount, maxRetries and billingReady are reset on each retryBillingConnection call and
     * are shared between that method's loop and the listener it registers.
     */
    int retryCount;
    int maxRetries;
    boolean billingReady;
    private RadioGroup radioGroup;
    private RadioButton radioButton, radioDay, radioWeek, radioMonth, radioFortnight;
    /**
     * Only one of these four flags is true at a time, because the fee load and every radio case
     * set all four together; consumeAndExtendVip reads them to pick the extension length.
     */
    Boolean dayPlanSelected = false;
    Boolean weekPlanSelected = false;
    Boolean fortnightPlanSelected = false;
    Boolean monthPlanSelected = false;
    String playConsoleLicense;
    /**
     * Holds the Play product id of the plan now chosen; queryProductDetails queries it and
     * checkPurchaseResult compares purchased products against it.
     */
    public String selectedProductId;
    Map<String, String> paymentParams = new HashMap<>();
    Boolean hasInternet = false;
    Calendar calendar = Calendar.getInstance();
    Map<String, String> subscriptionParams = new HashMap<>();
    Map<String, String> userParams = new HashMap<>();
    String dayFee, weekFee, fortnightFee, monthFee,weekSavingsNote,fortnightSavingsNote,monthSavingsNote,phoneNumber,amount,voucher,transactionId;
    private String network_username;
    Button payButton, closeButton;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    private TextView phone_verification;
    Pattern phonePattern = Pattern.compile("^07[6-8]\\d{7}$");
    private SessionManager session;
    private String mToken;
    /**
     * Built once in onCreate with onPurchasesUpdated as its purchase listener, and closed in
     * onDestroy.
     */
    private BillingClient billingClient;
    /**
     * Kept as a field so the Firestore callback can assign it; if no plan flag is set it keeps its
     * previous value, which is 0 on first use.
     */
    long extensionMillis;



    /**
     * Maps a BillingResponseCode to a readable message and writes it to the error log under
     * "BillingError". Codes with no case, such as the -1 passed by retryBillingConnection, take
     * the default message. The message is only logged; no toast or dialog is shown.
     */
    private void showBillingError(int responseCode) {
        String message;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                message = "The purchase has been canceled.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                message = "Billing service is currently unavailable. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                message = "This item is not available for purchase.";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                message = "An error occurred while processing the request. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                message = "You already own this item.";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                message = "You do not own this item.";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                message = "This feature is not supported on your device.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                message = "Billing service has been disconnected. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                message = "Billing service timed out. Please try again later.";
                break;
            default:
                message = "An unknown error occurred.";
                break;
        }

        Log.e("BillingError", message);
    }



    /**
     * Receives every purchase update from the BillingClient built in onCreate. Each purchase goes
     * to acknowledgePurchase only when the result is OK and the list is not null; a cancel or any
     * other code only writes a debug log.
     */
    private void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            // The raw List from the listener is walked as Objects and cast back to Purchase one at
            // a time.
            for (Object o : purchases) {
                Purchase purchase = (Purchase) o;
                purchase.getPurchaseState();
                acknowledgePurchase(purchase);
            }
        } else {
            Log.d("TAG" , "Response NOT OK");
        }
    }

    /**
     * Runs as the acknowledge callback. After an OK acknowledgment, only a product that matches
     * selectedProductId, compared without case, is passed on to be consumed and credited. Any
     * other result code goes to showBillingError.
     */
    private void checkPurchaseResult(Purchase purchase, BillingResult responseCode) {

        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
            for (String product : purchase.getProducts()) {
                // selectedProductId is read when this callback runs, so the purchase must match
                // the plan that is still selected at that moment.
                if (product.equalsIgnoreCase(selectedProductId)) {
                    Log.d("TAG", "Purchase is successful");
                    consumeAndExtendVip(purchase);

                }
            }

        } else {
            showBillingError(responseCode.getResponseCode());
        }

    }

    /**
     * Opens the first billing connection from onCreate. Only a successful setup makes the pay
     * button visible, so the user cannot start a purchase before billing has connected once. A
     * failed setup or a later disconnect hides the button again.
     */
    private void startBillingConnection() {

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.e("err", String.valueOf(billingResult.getResponseCode()));
                        Log.e("err", "baglamtı başarılı");
                        payButton.setVisibility(View.VISIBLE);
                    // Sets the one-day product id, the same default the fee load in onCreate
                    // applies.
                    selectedProductId = "extend_vip_day";

                } else {
                    payButton.setVisibility(View.GONE);
                }

            }
            @Override
            public void onBillingServiceDisconnected() {
                payButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Used on each pay press, with spinner position 2: it opens a connection and, on OK, shows the
     * pay button and goes straight to queryProductDetails. A failed setup or a disconnect hides
     * the button and hands over to retryBillingConnection.
     */
    private void connectAndQueryPlans() {

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.e("err", String.valueOf(billingResult.getResponseCode()));
                        Log.e("err", "baglamtı başarılı");
                        payButton.setVisibility(View.VISIBLE);
                        queryProductDetails();

                } else {
                    payButton.setVisibility(View.GONE);
                    retryBillingConnection();
                }

            }
            @Override
            public void onBillingServiceDisconnected() {
                payButton.setVisibility(View.GONE);
                retryBillingConnection();
            }
        });
    }

    /**
     * Retries the billing connection with up to three tries, tracked in the shared fields.
     */
    void retryBillingConnection()
    {
        retryCount = 1;
        maxRetries = 3;
        billingReady = false;
        // The loop keeps calling startConnection while retryCount is at most maxRetries and
        // billingReady is false. Only the setup callback or a thrown exception changes those
        // values, so the number of calls depends on when the callbacks arrive.
        do
        {
            try
            {
                billingClient.startConnection(new BillingClientStateListener()
                {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult)
                    {
                        // Every setup result counts as one try, whether or not it succeeded.
                        // Starting from 1, the second result makes the count equal to maxRetries
                        // (3), and a failure at that point is reported.
                        retryCount++;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            billingReady = true;
                        }
                        else if (retryCount == maxRetries)
                        {
                            showBillingError(billingResult.getResponseCode());
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected()
                    {
                        // A disconnect seen by this listener starts the whole retry sequence again
                        // and resets the counters to 1 and 3.
                        retryBillingConnection();
                    }
                });
            }
            catch (Exception e)
            {
                // A startConnection that throws also counts as a try, so the loop still moves
                // toward its limit.
                retryCount++;
            }
        } while (retryCount <= maxRetries && !billingReady);

        // billingReady is checked right after the loop ends, so it reflects only the callbacks
        // that have already run by then.
        if (!billingReady)
        {
            showBillingError(-1);
        }
    }

    /**
     * Wraps one ProductDetails in a single-element params list and opens the Play purchase sheet
     * over this activity. The outcome does not come back here; it arrives in onPurchasesUpdated
     * through the listener set in onCreate.
     */
    void launchPurchaseFlow(ProductDetails productDetails)
    {
        List productDetailsParamsList = new ArrayList();
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();
        productDetailsParamsList.add(productDetailsParams);
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        this.billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Consumes the purchase so the same one-time product can be bought again, then credits the VIP
     * extension. The consume callback posts all of its work to the UI thread, where it performs
     * three chained Firestore steps: write paid_timestamp, read the document back, and write
     * expiry_timestamp. A progress dialog stays up until the last step succeeds or any step fails.
     */
    void consumeAndExtendVip(Purchase purchase) {

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The new thread only posts a Runnable back with runOnUiThread, so every Firestore
                // call and dialog in the chain runs on the main thread.
                new Thread() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run () {

                            // The user id is both the VIPPaidSubscribers document key and the
                            // user_id field. If no one is signed in, nothing is written and no
                            // dialog is shown.
                            if (firebaseAuth.getCurrentUser() != null) {
                                String userId = firebaseAuth.getCurrentUser().getUid();
                                // The "Checking Cost" HUD from onCreate may still be up, so it is
                                // closed before the non-cancellable "Extending VIP" dialog opens.
                                if (progressHud.isShowing()){
                                    progressHud.dismiss();
                                }
                                KProgressHUD progressDialog = KProgressHUD.create(tap2paypdtnActivityVIPExtendGoogleCard1.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel("Extending VIP ... ")
                                        .setCancellable(false)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f)
                                        .show();
                                Map<String, Object> message = new HashMap<>();
                                message.put("user_id", userId);
                                // The server sets this time, and it is then read back as the base
                                // of the new expiry, so the device clock takes no part in the
                                // calculation.
                                message.put("paid_timestamp", FieldValue.serverTimestamp());

                                // update() changes only the listed fields of the existing document
                                // and does not replace the rest of it.
                                firebaseFirestore.collection("VIPPaidSubscribers").document(userId).update(message)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    // The document is read again so that the
                                                    // server-resolved paid_timestamp and the stored
                                                    // days_left can be used together.
                                                    firebaseFirestore.collection("VIPPaidSubscribers").document(userId).get()
                                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                            if (task.isSuccessful()) {
                                                                DocumentSnapshot document = task.getResult();
                                                                if (document.exists()) {
                                                                    // Retrieve data from the document
                                                                    long paidTimestamp = document.getTimestamp("paid_timestamp").toDate().getTime();

                                                                    // days_left is kept as a whole number of days.
                                                                    // Firestore returns stored integers as Long, which
                                                                    // is what the cast below expects.
                                                                    Object daysLeft = document.getData().get("days_left");

                                                                    // The cast applies to daysLeft alone, so the rest of
                                                                    // the product is computed in long. For example, 3
                                                                    // days left gives 3 × 86,400,000 = 259,200,000 ms.
                                                                    long daysLeftInMillis = (Long) daysLeft * 24 * 60 * 60 * 1000; // Convert days to milliseconds

                                                                    // The flags come from the radio selection at this
                                                                    // moment. If more than one were true, the later
                                                                    // checks would overwrite the earlier ones, with the
                                                                    // day plan last.
                                                                    if (monthPlanSelected){
                                                                        // The 30L is needed because 30 × 86,400,000 =
                                                                        // 2,592,000,000 is more than the int maximum of
                                                                        // 2,147,483,647. The 7-day and 14-day products,
                                                                        // 604,800,000 and 1,209,600,000, fit in an int.
                                                                        extensionMillis = 30L * 24 * 60 * 60 * 1000 + daysLeftInMillis;
                                                                    }

                                                                    if (weekPlanSelected){
                                                                        extensionMillis = 7 * 24 * 60 * 60 * 1000 + daysLeftInMillis;
                                                                    }

                                                                    if (fortnightPlanSelected){
                                                                        extensionMillis = 14 * 24 * 60 * 60 * 1000 + daysLeftInMillis;
                                                                    }

                                                                    if (dayPlanSelected){
                                                                        extensionMillis = daysLeftInMillis + 24 * 60 * 60 * 1000;
                                                                    }

                                                                    Map<String, Object> extendVip = new HashMap<>();
                                                                    // The expiry counts from the payment time, not from
                                                                    // any earlier expiry. For example, the week plan
                                                                    // with 3 days left gives paid_timestamp +
                                                                    // 604,800,000 + 259,200,000 = paid_timestamp +
                                                                    // 864,000,000 ms, which is ten days.
                                                                    extendVip.put("expiry_timestamp", paidTimestamp + extensionMillis);

                                                                    firebaseFirestore.collection("VIPPaidSubscribers").document(userId).update(extendVip)
                                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                    if (task.isSuccessful()) {
                                                                                        Toasty.success(tap2paypdtnActivityVIPExtendGoogleCard1.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();

                                                                                        // CLEAR_TOP brings up an existing MainActivity and
                                                                                        // drops the screens above it, so Back does not
                                                                                        // return to this payment screen.
                                                                                        Intent intent = new Intent(tap2paypdtnActivityVIPExtendGoogleCard1.this, MainActivity.class);
                                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                        startActivity(intent);
                                                                                        finish();
                                                                                        progressDialog.dismiss();
                                                                                    } else {
                                                                                        progressDialog.dismiss();
                                                                                        // Each failure branch closes the progress dialog and
                                                                                        // shows the Firestore exception text, so the user
                                                                                        // can try again.
                                                                                        String errorMessage = task.getException().getMessage();
                                                                                        Toasty.error(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                                                    }
                                                                                }
                                                                            });
                                                                }

                                                                }else{
                                                                    String errorMessage = task.getException().getMessage();
                                                                    Toasty.error(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();

                                                                    progressDialog.dismiss();
                                                                }

                                                        }
                                                    });
                                                } else {
                                                    progressDialog.dismiss();
                                                    String errorMessage = task.getException().getMessage();
                                                    Toasty.error(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                                }
                                            }
                                        });
                            }
                        }
                    });
                }
    }.start();
            }
        };

        // Consumption is asynchronous; everything above runs in its callback after Play has
        // handled the consume request.
        this.billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Builds a one-product INAPP details query for the current selectedProductId. Its callback
     * hands the first returned ProductDetails straight to launchPurchaseFlow. The response code is
     * not checked here.
     */
    void queryProductDetails()
    {
        List<QueryProductDetailsParams.Product> productList = new ArrayList();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(selectedProductId)
                .setProductType(BillingClient.SkuType.INAPP)
                .build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {

            public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList)
            {
                launchPurchaseFlow( (ProductDetails) productDetailsList.get(0));
            }
        };

        // The callback arrives later, so the product launched is the one that was selected when
        // the query was built.
        this.billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * Acknowledges a new purchase, with checkPurchaseResult as the callback. A purchase that is
     * already acknowledged goes no further here, so it is neither checked nor consumed on this
     * path.
     */
    void acknowledgePurchase(Purchase purchase)
    {
        if (!purchase.isAcknowledged())
        {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            // The lambda keeps the purchase so that checkPurchaseResult can match its products
            // once the acknowledge result arrives.
            this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> tap2paypdtnActivityVIPExtendGoogleCard1.this.checkPurchaseResult(purchase, billingResult));
        }
    }


    /**
     * Builds the screen and prepares everything the pay button needs. The fee document load and
     * the billing connection both run asynchronously and may finish in either order. The pay
     * button stays hidden until billing connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_google_card);

        // Keeps the soft keyboard closed on entry, since the amount is filled in from the loaded
        // fee.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        bidScrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);

        // The NetworkChecker result is stored now and checked again on each pay press.
        connectionChecker = new NetworkChecker(this);

        errorDialogHelper = new ApiClient(this);

        //checking internet
        hasInternet = connectionChecker.isConnected();

        // This HUD stays up while the fees load. It is closed when that load completes, right away
        // when no user is signed in, or by consumeAndExtendVip or onDestroy.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        InternetChecker internetChecker = new InternetChecker(this);
        internetChecker.showNoInternetDialog();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());

        payButton = findViewById(R.id.btnSave);
        closeButton = findViewById(R.id.btnClose);
        voucherTil = findViewById(R.id.rave_Voucher);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);

        // The network spinner takes its entries from the ke_mobile_money_networks array resource.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ke_mobile_money_networks, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);

        // Position 2 is preset and the spinner is locked. This keeps the pay press past the
        // position-0 check and on the only branch that starts billing.
        networkSpinner.setSelection(2);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);

        // All three handled positions hide the voucher field, so no position shows it.
        networkSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if (i == 0) {
                            voucherTil.setVisibility(View.GONE);
                        } else if (i == 1) {
                            voucherTil.setVisibility(View.GONE);
                        } else if (i == 2) {
                            voucherTil.setVisibility(View.GONE);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> adapterView) {
                        Toasty.normal(getApplicationContext(), "Nothing", Toast.LENGTH_SHORT).show();
                    }
                });


        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);


        // Enable the custom toolbar view
        actionbar.setDisplayShowCustomEnabled(true);

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Fees load only for a signed-in user. Without one the fee fields stay null and the amount
        // field stays as the layout left it.
        if (firebaseAuth.getCurrentUser() != null) {
            String userId = firebaseAuth.getCurrentUser().getUid();
            //load the subscription fees
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            // Retrieve data from the document
                            playConsoleLicense = String.valueOf(document.getData().get("play_console_license"));
                            // String.valueOf turns each fee value into the text used in the labels
                            // and in the amount field.
                            dayFee = String.valueOf(document.getData().get("ext_gcard_day_vip_fee"));
                            weekFee = String.valueOf(document.getData().get("ext_gcard_week_vip_fee"));
                            fortnightFee = String.valueOf(document.getData().get("ext_gcard_fortnight_vip_fee"));
                            monthFee = String.valueOf(document.getData().get("ext_gcard_month_vip_fee"));
                            weekSavingsNote = String.valueOf(document.getData().get("card_ke_save_week"));
                            fortnightSavingsNote = String.valueOf(document.getData().get("card_ke_save_fortnight"));
                            monthSavingsNote = String.valueOf(document.getData().get("card_ke_save_month"));
                            // Fills in the one-day plan as the default before any radio change.
                            // This keeps the label, amount, flags and selectedProductId consistent
                            // with each other.
                            phone_verification.setText("1 day Subscription of USD "+dayFee);
                            amountTil.setText(dayFee);
                            dayPlanSelected = true;
                            selectedProductId = "extend_vip_day";
                            weekPlanSelected = false;
                            monthPlanSelected = false;
                            fortnightPlanSelected = false;

                        } else {
                            Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                        }
                    } else {
                        // A failed load shows the exception message. The HUD is still dismissed
                        // below on every completion path.
                        Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    //hide progress dialog
                    if (progressHud != null) progressHud.dismiss();
                }
            });
        } else {
            progressHud.dismiss();
        }

        // The purchase listener must be set before any flow is launched, because purchase results
        // come back only through onPurchasesUpdated. enablePendingPurchases is required before
        // build() can succeed.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener((billingResult, list) ->
                onPurchasesUpdated(billingResult, list)).build();

        startBillingConnection();

        // Each case updates the label, the amount, all four flags and the product id together, so
        // later billing and expiry steps see one consistent plan.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioDay:
                        phone_verification.setText("1 day Subscription of USD "+dayFee);
                        amountTil.setText(dayFee);
                        dayPlanSelected = true;
                        weekPlanSelected = false;
                        fortnightPlanSelected = false;
                        monthPlanSelected = false;
                        selectedProductId = "extend_vip_day";
                        break;
                    case R.id.radioWeek:
                        phone_verification.setText("7 days Subscription of USD "+weekFee+" \n"+weekSavingsNote);
                        amountTil.setText(weekFee);
                        dayPlanSelected = false;
                        weekPlanSelected = true;
                        fortnightPlanSelected = false;
                        monthPlanSelected = false;
                        selectedProductId = "extend_vip_week";
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("14 days Subscription of USD "+fortnightFee+"\n "+fortnightSavingsNote);
                        amountTil.setText(fortnightFee);
                        dayPlanSelected = false;
                        weekPlanSelected = false;
                        fortnightPlanSelected = true;
                        monthPlanSelected = false;
                        selectedProductId = "extend_vip_fortnight";

                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("30 days Subscription of USD "+monthFee+"\n "+monthSavingsNote);
                        amountTil.setText(monthFee);
                        dayPlanSelected = false;
                        weekPlanSelected = false;
                        fortnightPlanSelected = false;
                        monthPlanSelected = true;
                        selectedProductId = "extend_vip_month";
                        break;
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Validates the form, rechecks connectivity and then starts the billing chain. When fields
        // are invalid, the first field found with an error gets focus and nothing is purchased.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // Store values at the time the pay button is pressed.
                // amount is taken from the field the plan selection filled in. It is only checked
                // for emptiness here; the charged price comes from the Play product.
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                voucher = "";

                int position = networkSpinner.getSelectedItemPosition();
                boolean cancel = false;
                View focusView = null;

                // Position 0 blocks payment. With the spinner locked at 2 in onCreate, this branch
                // is reached only if the selection changes.
                if (position == 0) {
                    Toasty.normal(getApplicationContext(),
                            "Select a payment network",
                            Toast.LENGTH_LONG).show();

                    cancel = true;
                    focusView = amountTil;
                }

                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt register and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    //internet check
                    hasInternet = connectionChecker.isConnected();
                    // Connectivity is checked again at press time because the value from onCreate
                    // may be out of date.
                    if (!hasInternet) {
                        errorDialogHelper.showAlert("Internet Connection", "Internet is Required!");
                    }else {
                        // Create a unique transaction reference.
                        transactionId = UUID.randomUUID().toString();


                        int selectedNetworkPosition = networkSpinner.getSelectedItemPosition();

                        // Only the preset network position leads into billing. Any other position
                        // ends the press silently after the transaction id is created.
                        if (selectedNetworkPosition == 2){
                            connectAndQueryPlans();
                        }

                    }

                }

            }
        });

    }


    /**
     * Closes the HUD before the window goes away, which avoids a leaked dialog window, and clears
     * the field. It then ends the billing connection once the activity is being destroyed.
     */
    @Override
    protected void onDestroy() {
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();

        if (billingClient != null) {
            billingClient.endConnection();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the toolbar Up arrow is handled here, and it simply closes this screen; all other
        // items go to the default handling.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        finish();
        return true;
    }

}
