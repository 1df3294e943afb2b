// Stand-in for Flutterwave's RaveUiManager (rave-android, not served): initialize() opens the
// checkout (RavePayActivity) for RAVE_REQUEST_CODE. With no Flutterwave service here the checkout
// takes no payment, so the charge details are not kept.
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;

public class RaveUiManager {

    public static final int RAVE_REQUEST_CODE = 4100;

    private final Activity activity;

    public RaveUiManager(Activity activity) {
        this.activity = activity;
    }

    public RaveUiManager setAmount(double amount) { return this; }
    public RaveUiManager setCurrency(String currency) { return this; }
    public RaveUiManager setEmail(String email) { return this; }
    public RaveUiManager setfName(String fName) { return this; }
    public RaveUiManager setlName(String lName) { return this; }
    public RaveUiManager setNarration(String narration) { return this; }
    public RaveUiManager setPublicKey(String publicKey) { return this; }
    public RaveUiManager setEncryptionKey(String encryptionKey) { return this; }
    public RaveUiManager setTxRef(String txRef) { return this; }
    public RaveUiManager setPhoneNumber(String phoneNumber, boolean editable) { return this; }
    public RaveUiManager acceptAccountPayments(boolean accept) { return this; }
    public RaveUiManager acceptCardPayments(boolean accept) { return this; }
    public RaveUiManager allowSaveCardFeature(boolean allow) { return this; }
    public RaveUiManager onStagingEnv(boolean staging) { return this; }
    public RaveUiManager shouldDisplayFee(boolean display) { return this; }
    public RaveUiManager showStagingLabel(boolean show) { return this; }
    public RaveUiManager withTheme(int theme) { return this; }

    public void initialize() {
        // The intent carries no extras here, while the library's initialize puts the payment
        // settings into it for the checkout to read.
        activity.startActivityForResult(new Intent(activity, RavePayActivity.class), RAVE_REQUEST_CODE);
    }
}
