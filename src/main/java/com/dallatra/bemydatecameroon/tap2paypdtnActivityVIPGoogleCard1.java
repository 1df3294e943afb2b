/*
 * Runs a VIP checkout screen. It reads plan fees from a Firestore constants document, lets the
 * user pick one of four plans, and sells the matching one-time Play Billing product. Pressing save
 * validates the form, then goes ensureBillingConnected, queryAndLaunchPurchase and
 * launchPurchaseFlow. Play reports the result to the purchases listener, and from there it goes
 * handlePurchases, acknowledgePurchase, verifyPurchase and consumePurchase. The last step writes a
 * subscriber record and restarts the app. The radio listener sets the plan flags, subscriptionType
 * and the amount field, and the consume step reads them later, so the selection current at that
 * moment decides what gets recorded.
 */
package com.dallatra.bemydatecameroon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import es.dmoral.toasty.Toasty;

/**
 * The activity owns the BillingClient for its whole life. It connects in onCreate, reconnects on
 * each purchase attempt and ends the connection in onDestroy.
 */
public class tap2paypdtnActivityVIPGoogleCard1 extends AppCompatActivity {
    /**
     * A new random UUID is generated on each accepted save click, even if the purchase later fails
     * or is cancelled. It is written as transaction_id in the subscriber record.
     */
    String transactionId;

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    ApiClient alertHelper;
    NetworkChecker connectivityChecker;

    private SessionManager session;
    KProgressHUD processingHud;
    /**
     * Filled from the play_console_license field of the constants document.
     */
    String playConsoleLicense;
    /**
     * Snapshot of the amount field taken on save click. The Firestore record instead reads
     * amountTil again when the consume callback runs.
     */
    String amount;
    String phoneNumber;
    String txRef;
    /**
     * The fee and saving texts come from the constants document through String.valueOf, so a
     * missing field becomes the literal text "null" and shows in labels such as "USD null".
     */
    String dayFee;
    String weekFee;
    String fortnightFee;
    String monthSave;
    String weekSave;
    String fortnightSave;
    String monthFee;

    private EditText voucherTil;
    private EditText amountTil;
    private EditText phoneTil;
    private TextView phone_verification;

    Spinner networkSpinner;
    private RadioGroup radioGroup;
    private RadioButton radioButton;
    private RadioButton radioDay;
    private RadioButton radioWeek;
    private RadioButton radioFortnight;
    private RadioButton radioMonth;

    /**
     * The Play product id that is both queried and matched against purchased products. It is one
     * of vip_day, vip_week, vip_fortnight or vip_month, set by the radio listener, the fee load
     * and checkBillingReady.
     */
    public String subscriptionType;
    /**
     * The radio listener keeps exactly one of these four flags true. consumePurchase reads them to
     * choose expiry_timestamp and days_left.
     */
    Boolean dayPlan = false;
    Boolean weekPlan = false;
    Boolean fortnightPlan = false;
    Boolean monthPlan = false;

    ProgressBar progressBar;
    KProgressHUD loadingHud;
    Button saveButton;
    Button closeButton;
    ScrollView bidScrollView;

    private StorageReference storageReference;

    private BillingClient billingClient;
    private String mToken;
    Map<String, String> pendingParams = new HashMap<>();

    private String network_username;

    // Connection retry state used by connectBillingWithRetry()
    int retryCount;
    /**
     * All three fields are reset on every call to connectBillingWithRetry, to 1, 3 and false.
     */
    int maxRetries;
    boolean isConnected;

    private static final String TAG = tap2paypdtnActivityVIPGoogleCard1.class.getSimpleName();

    /**
     * Set in onCreate and set again just before each payment attempt, so a later connection change
     * is picked up at click time.
     */
    Boolean internetAvailable = false;

    /**
     * Maps a Play Billing response code to a message and only writes it to the log under the tag
     * BillingError. Nothing is shown on screen. SERVICE_UNAVAILABLE and BILLING_UNAVAILABLE share
     * one message, and any code not listed falls to the default.
     */
    private void showBillingError(int responseCode) {
        String errorMessage;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                errorMessage = "Billing service is currently unavailable. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                errorMessage = "This feature is not supported on your device.";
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
            case BillingClient.BillingResponseCode.USER_CANCELED:
                errorMessage = "The purchase has been canceled.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                errorMessage = "Billing service has been disconnected. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                errorMessage = "Billing service timed out. Please try again later.";
                break;
            default:
                errorMessage = "An unknown error occurred.";
                break;
        }

        Log.e("BillingError", errorMessage);
    }


    /**
     * Called from the PurchasesUpdatedListener built in onCreate. Only an OK result with a
     * non-null list moves on, and then every purchase in it is passed to acknowledgePurchase
     * whatever its state. Any other result, USER_CANCELED included, is only logged.
     */
    private void handlePurchases(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase: purchases){
                purchase.getPurchaseState();

                Log.d("TAG", "Response is OK");
                acknowledgePurchase(purchase);
            }

        } else {
            Log.d("TAG", "Response NOT OK");

        }
    }

    /**
     * Runs as the acknowledge callback. A non-OK acknowledge result is logged through
     * showBillingError. On OK, each product id is compared with subscriptionType, ignoring case,
     * and only a match leads to consumption. For example, a purchase of vip_week is consumed while
     * subscriptionType is still vip_week, but nothing happens if the radio was moved to vip_month
     * before the callback.
     */
    private void verifyPurchase(Purchase purchase, BillingResult billingResult){
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){

            List<String> productIds = purchase.getProducts();
            for (String product : productIds){
                if(product.equalsIgnoreCase(subscriptionType)){
                    Log.d("TAG", "Purchase is successful");
                    consumePurchase(purchase);
                }
            }
        }else{
            showBillingError(billingResult.getResponseCode());

        }

    }

    /**
     * Called once from onCreate. Its connection result decides whether the save button is shown,
     * and on success it resets subscriptionType to vip_day. The Firestore fee callback also shows
     * the button, so whichever callback runs last sets the final visibility.
     */
    private void checkBillingReady(){
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    Log.e("err", String.valueOf(billingResult.getResponseCode()));
                    Log.e("err", "baglamtı başarılı");
                    // On success the product id is forced back to the day plan, matching the
                    // default the fee load applies.
                    saveButton.setVisibility(View.VISIBLE);
                    subscriptionType = "vip_day";

                }else{
                    saveButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                saveButton.setVisibility(View.GONE);

            }
        });
    }


    /**
     * Starts a fresh connection on every save click, and once connected goes straight on to the
     * product query. A failed setup or a disconnect hides the save button and hands over to
     * connectBillingWithRetry.
     */
    private void ensureBillingConnected() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    Log.e("err", String.valueOf(billingResult.getResponseCode()));
                    Log.e("err", "baglamtı başarılı");
                    saveButton.setVisibility(View.VISIBLE);
                    // Only reached after a successful setup, so the query below always runs on a
                    // connected client.
                    queryAndLaunchPurchase();

                }else{
                    saveButton.setVisibility(View.GONE);
                    connectBillingWithRetry();
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                saveButton.setVisibility(View.GONE);
                connectBillingWithRetry();

            }
        });
    }


    /**
     * Repeats startConnection until isConnected is true or retryCount passes maxRetries. Both
     * values change only in the setup callback below or in the catch block. If the loop ends
     * unconnected, the disconnected message is logged.
     */
    void connectBillingWithRetry() {
        retryCount = 1;
        maxRetries = 3;
        isConnected = false;

        do {
            try {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        // Each reported setup result advances the counter. Starting from 1, the
                        // first failure makes it 2 and the second makes it 3, which equals
                        // maxRetries, so the error is logged once on that second failure.
                        retryCount += 1;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            isConnected = true;
                        } else {
                            if (retryCount == maxRetries){
                                showBillingError(billingResult.getResponseCode());

                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // A disconnect calls the whole routine again, which resets the counter to
                        // 1 and the limit to 3.
                        connectBillingWithRetry();
                    }
                });
            } catch (Exception ex) {
                // A thrown startConnection also counts as an attempt, so repeated exceptions end
                // the loop after the counter passes 3.
                retryCount++;
            }
        } while (retryCount <= maxRetries && !isConnected);

        if (!isConnected){
            showBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);

        }

    }



    /**
     * Wraps the single ProductDetails into the flow parameters and opens Play's purchase screen
     * over this activity. The outcome is not returned here; it arrives later at the
     * PurchasesUpdatedListener, and so at handlePurchases.
     */
    void launchPurchaseFlow(ProductDetails details){
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        billingClient.launchBillingFlow(this, billingFlowParams);

    }

    /**
     * Only purchases not yet acknowledged go on. An already-acknowledged purchase skips
     * verification and consumption entirely, so no subscriber record is written for it.
     */
    void acknowledgePurchase(Purchase purchase){
        if(!purchase.isAcknowledged()){
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                verifyPurchase(purchase, billingResult);
            });
        }

    }


    /**
     * Asks Play for the details of the single product named by subscriptionType, as an in-app
     * (one-time) product. The answer arrives asynchronously; an empty list logs an error, and
     * otherwise the first entry is launched.
     */
    void queryAndLaunchPurchase() {
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(subscriptionType)
                .setProductType(BillingClient.ProductType.INAPP) // Set the product type to INAPP for one-time purchases
                .build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult result, @NonNull List<ProductDetails> productDetailsList) {
                // An empty list means Play returned no product for the id, so the response code is
                // logged and no purchase screen opens.
                if (productDetailsList.isEmpty()) {
                    showBillingError(result.getResponseCode());
                    return;
                }
                ProductDetails productDetails = productDetailsList.get(0);
                launchPurchaseFlow(productDetails);
            }
        });
    }

    /**
     * Consumes the purchase token, so the same one-time product can be bought again for a later
     * subscription. The consume listener then writes the subscriber record and restarts the app.
     */
    void consumePurchase(Purchase purchase){
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                // The thread only posts a Runnable back to the UI thread, so the views, the HUDs
                // and the Firestore call below all run on the main thread.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // The code inside this block runs for every consume response,
                                // whatever its code, but only when a user is signed in. Signed
                                // out, nothing is written and the screen stays as it is.
                                if (firebaseAuth.getCurrentUser() != null){
                                    final String userId = firebaseAuth.getCurrentUser().getUid();
                                    loadingHud.dismiss();

                                    // A non-cancellable HUD blocks the screen while the record is
                                    // written and stays up until the restart or a write failure.
                                    processingHud = KProgressHUD.create(tap2paypdtnActivityVIPGoogleCard1.this)
                                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                            .setLabel("Subscribing to VIP, App will need to restart ... ")
                                            .setCancellable(false)
                                            .setAnimationSpeed(1)
                                            .setDimAmount(0.5f)
                                            .show();

                                    // The amount and phone number are read from the fields at this
                                    // moment, not from the values saved on the click. The
                                    // timestamps are filled by the Firestore server.
                                    Map<String, Object> payMap = new HashMap<>();
                                    payMap.put("user_id", userId);
                                    payMap.put("paid_timestamp", FieldValue.serverTimestamp());
                                    payMap.put("transaction_type", "USD");
                                    payMap.put("transaction_id", transactionId);
                                    payMap.put("txRef", "");
                                    payMap.put("amount", amountTil.getText().toString());
                                    payMap.put("charged_fee", "");
                                    payMap.put("phone_number", phoneTil.getText().toString());
                                    payMap.put("status", "active");
                                    payMap.put("diff_timestamp", "");
                                    payMap.put("last_login", FieldValue.serverTimestamp());
                                    // Each plan stores its own expiry_timestamp code and a
                                    // days_left of 30, 7, 14 or 1. If no flag is true, neither key
                                    // is written; if several were true, the later block would
                                    // overwrite the earlier.
                                    if(monthPlan){
                                        payMap.put("expiry_timestamp", 1);
                                        payMap.put("days_left", 30);

                                    }
                                    if(weekPlan){
                                        payMap.put("expiry_timestamp", 2);
                                        payMap.put("days_left", 7);

                                    }
                                    if(fortnightPlan){
                                        payMap.put("expiry_timestamp", 3);
                                        payMap.put("days_left", 14);

                                    }
                                    if(dayPlan){
                                        payMap.put("expiry_timestamp", 4);
                                        payMap.put("days_left", 1);

                                    }

                                    // set() replaces the whole document keyed by the user id, so
                                    // each new purchase overwrites that user's previous record
                                    // instead of adding a new one.
                                    firebaseFirestore.collection("VIPPaidSubscribers").document(userId).set(payMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                Toasty.success(tap2paypdtnActivityVIPGoogleCard1.this, "VIP Subscription successfully, App is Updating Now ... ", Toast.LENGTH_LONG, true).show();
                                                // Waits 6000 ms so the success toast can be read.
                                                // Then ProcessPhoenix restarts the process and opens
                                                // MainActivity, so the new VIP state is loaded from
                                                // a fresh start.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (processingHud != null) processingHud.dismiss();
                                                        Intent intent = new Intent(tap2paypdtnActivityVIPGoogleCard1.this, MainActivity.class);
                                                        ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPGoogleCard1.this, intent);
                                                    }
                                                }, 6000);

                                            }else{
                                                // A failed write only dismisses the HUD and shows
                                                // the error. The purchase has already been consumed
                                                // at this point.
                                                if (processingHud != null) processingHud.dismiss();
                                                String error = task.getException().getMessage();
                                                Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                            }
                                        }
                                    });
                                }

                            }
                        });
                    }
                };

                t.start();

            }


        };

        billingClient.consumeAsync(consumeParams, consumeListener);
    }


    /**
     * Sets up the screen in order: views, the loading HUD, an async read of the fee constants,
     * then the billing client and its first connection. The save button's visibility depends on
     * both the Firestore callback and the billing callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_google_card);
        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        bidScrollView = findViewById(R.id.scrollViewbid);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Enables the toolbar's up arrow, which onOptionsItemSelected handles as
        // android.R.id.home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }
        final TextView mTitle = toolbar.findViewById(R.id.toolbar_title);

        // create an instance of the NetworkChecker class
        connectivityChecker = new NetworkChecker(this);
        alertHelper = new ApiClient(this);

        // Detect if device is connected to the Internet
        internetAvailable = connectivityChecker.isConnected();

        // Blocks the screen until the fee constants callback dismisses it, or until the signed-out
        // branch below dismisses it at once.
        loadingHud = KProgressHUD.create(tap2paypdtnActivityVIPGoogleCard1.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        // create an instance of the InternetChecker class
        InternetChecker internetChecker = new InternetChecker(this);

        // show the no internet dialog
        internetChecker.showNoInternetDialog();


        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(getApplicationContext());

        saveButton = findViewById(R.id.btnSave);
        closeButton = findViewById(R.id.btnClose);
        voucherTil = findViewById(R.id.rave_Voucher);
        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        phoneTil = findViewById(R.id.rave_phoneTil);
        networkSpinner = findViewById(R.id.rave_networkSpinner);
        //Spinner Drop down elements
        ArrayAdapter<CharSequence> networkAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ke_mobile_money_networks, R.layout.spinner_item);
        // Specify the layout to use when list of choices appears
        networkAdapter.setDropDownViewResource(R.layout.spinner_item);
        // Applying the adapter to our spinner
        networkSpinner.setAdapter(networkAdapter);
        // The spinner is fixed at position 2 and disabled, so the user cannot change it. The save
        // click rejects position 0 and starts billing only at position 2.
        networkSpinner.setSelection(2);
        networkSpinner.setEnabled(false);
        networkSpinner.setClickable(false);
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every handled position hides the voucher field, so it never shows on this
                // screen.
                if(position == 0){
                    voucherTil.setVisibility(View.GONE);

                }
                if(position == 1){
                    voucherTil.setVisibility(View.GONE);

                }
                if(position == 2){
                    voucherTil.setVisibility(View.GONE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toasty.normal(getApplicationContext(),"Nothing",Toast.LENGTH_SHORT).show();
            }
        });

        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);

        actionBar.setDisplayShowCustomEnabled(true);

        // get the current time
        Calendar currentTime = Calendar.getInstance();

// create a SimpleDateFormat object with the desired format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

// format the current time as a string
        String timeAsString = sdf.format(currentTime.getTime());

        // The same Firebase instances are fetched again before the signed-in check.
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        if (firebaseAuth.getCurrentUser() != null) {//check if is signed in (non -null)
            String userId = firebaseAuth.getCurrentUser().getUid();

            // Reads the shared payments/constants document. Its fields give the fee and saving
            // texts shown for each plan.
            firebaseFirestore.collection("payments").document("constants").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            // Each value passes through String.valueOf, so a missing key becomes
                            // the text "null" and not an error.
                            playConsoleLicense = String.valueOf(document.getData().get("play_console_license"));

                            dayFee = String.valueOf(document.getData().get("card_ke_day_vip_fee"));
                            weekFee = String.valueOf(document.getData().get("card_ke_new_week_vip_fee"));
                            fortnightFee = String.valueOf(document.getData().get("card_ke_fortnight_vip_fee"));
                            monthFee = String.valueOf(document.getData().get("card_ke_new_month_vip_fee"));
                            weekSave = String.valueOf(document.getData().get("card_ke_save_week"));
                            fortnightSave = String.valueOf(document.getData().get("card_ke_save_fortnight"));
                            monthSave = String.valueOf(document.getData().get("card_ke_save_month"));

                                    // After loading, the day plan is the default: its label and
                                    // amount are shown, and the flags and product id are set to
                                    // match what checkBillingReady chose.
                                    phone_verification.setText("1 day Subscription of USD " + dayFee);
                                    amountTil.setText(dayFee);
                                    dayPlan = true;
                                    subscriptionType = "vip_day";
                                    weekPlan = false;
                                    monthPlan = false;
                                    fortnightPlan = false;

                            // Shown even if billing setup fails, unless the billing callback runs
                            // afterwards and hides it again.
                            saveButton.setVisibility(View.VISIBLE);


                        } else {
                            Toasty.error(getApplicationContext(), "Error: payment details not found", Toast.LENGTH_LONG, true).show();
                        }
                    } else {
                        Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    // The HUD is dismissed after success, a missing document or a failed read
                    // alike, so the screen is never left blocked by this load.
                    if (loadingHud != null) loadingHud.dismiss();
                }
            });
        } else {
            // Signed out, no fees are loaded, so the amount stays empty and the save click stops
            // at the required-field check.
            loadingHud.dismiss();
        }


        // Every purchase result from the billing flow comes in here and is passed to
        // handlePurchases.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            handlePurchases(billingResult, purchases);
        };

        // The library requires pending-purchase support to be enabled before build(). The listener
        // set here receives all purchase updates for this client.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();

        checkBillingReady();

        // Each case sets the label, the amount field, one plan flag and the product id together,
        // so the price shown and the product sold stay in step. For example, if weekFee were 5,
        // choosing the week plan shows "7 days Subscription of USD 5" followed by the saving text
        // on the next line.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                switch(checkedId)
                {
                    case R.id.radioDay:
                        phone_verification.setText("1 day Subscription of USD " + dayFee);
                        amountTil.setText(dayFee);
                        dayPlan = true;
                        weekPlan = false;
                        monthPlan = false;
                        fortnightPlan = false;
                        subscriptionType = "vip_day";
                        break;
                    case R.id.radioWeek:
                        phone_verification.setText("7 days Subscription of USD " + weekFee + "\n " + weekSave);
                        amountTil.setText(weekFee);
                        weekPlan = true;
                        dayPlan = false;
                        monthPlan = false;
                        fortnightPlan = false;
                        subscriptionType = "vip_week";
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("14 days Subscription of USD " + fortnightFee + "\n " + fortnightSave);
                        amountTil.setText(fortnightFee);
                        fortnightPlan = true;
                        weekPlan = false;
                        dayPlan = false;
                        monthPlan = false;
                        subscriptionType = "vip_fortnight";
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("30 days Subscription of USD " + monthFee + "\n " + monthSave);
                        amountTil.setText(monthFee);
                        monthPlan = true;
                        weekPlan = false;
                        dayPlan = false;
                        fortnightPlan = false;
                        subscriptionType = "vip_month";
                        break;

                }
            }
        });

        // Closes the screen without touching billing state; onDestroy ends the connection.
        closeButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Validates the form, then starts billing. When several checks fail, focus goes to the
        // field set by the last one, and any failed check stops the payment.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Store values at the time of the payment attempt.
                amount = amountTil.getText().toString();
                phoneNumber = phoneTil.getText().toString();
                txRef = "";

                boolean cancel = false;
                View focusView = null;


                // Check spinner selection
                if (networkSpinner.getSelectedItemPosition()==0){
                    cancel = true;
                    Toasty.normal(getApplicationContext(), "Select a network", Toast.LENGTH_LONG).show();
                    focusView = amountTil;
                }


                // Check for a valid amount
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }



                if (cancel) {
                    // There was an error; don't attempt the payment and focus the
                    // form field with an error.
                    focusView.requestFocus();
                }else{

                    // Connectivity is checked again at click time. Without a connection an alert
                    // is shown and no transaction id is generated.
                    internetAvailable = connectivityChecker.isConnected();
                    if(internetAvailable == false){
                        alertHelper.showAlert("Internet Connection", "Internet is Required!");

                        return;
                    }
                    // Generated before billing starts, so the id shared with consumePurchase
                    // always belongs to the latest attempt.
                    transactionId = UUID.randomUUID().toString();
                    networkSpinner.getSelectedItemPosition();
                    // Only spinner position 2 leads to Play Billing; any other position leaves the
                    // click with no further effect.
                    if (networkSpinner.getSelectedItemPosition() ==2){
                        ensureBillingConnected();
                    }



                }
            }
        });

    }


    /**
     * Dismisses any HUD still showing so no dialog window outlives the activity. The fields are
     * then set to null so later callbacks that check for null skip them. The billing connection is
     * ended last.
     */
    @Override
    protected void onDestroy() {
        if (loadingHud != null) {
            if (loadingHud.isShowing()) {
                loadingHud.dismiss();
            }
            loadingHud = null;
        }
        if (processingHud != null) {
            if (processingHud.isShowing()) {
                processingHud.dismiss();
            }
            processingHud = null;
        }
        super.onDestroy();
        if (billingClient != null)
            billingClient.endConnection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The toolbar's up arrow closes the screen the same way the close button does.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }



        return super.onOptionsItemSelected(menuItem);
    }



}
