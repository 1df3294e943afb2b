/*
 * Collects charge details as extras on one intent through chained setters, and initialize starts
 * VIPRavePayActivityMpesa with that intent. The calling activity then gets the answer in
 * onActivityResult. Each setter returns this, so the calls chain in any order, and setting a value
 * twice keeps the last one.
 */
package com.dallatra.payments;

import android.app.Activity;
import android.content.Intent;

import com.dallatra.payments.responses.SubAccount;

import java.util.List;

/**
 * Opens the M-Pesa checkout (VIPRavePayActivityMpesa) for RaveConstants.RAVE_REQUEST_CODE with the
 * details of the charge as extras.
 */
public class VIPRavePayManagerMpesa {

    private final Activity activity;
    private final Intent intent;

    public VIPRavePayManagerMpesa(Activity activity) {
        this.activity = activity;
        // The intent targets the checkout from the start; the setters only add extras to it.
        intent = new Intent(activity, VIPRavePayActivityMpesa.class);
    }

    /**
     * Stored as a double because the checkout reads it with getDoubleExtra; a value of another
     * type would be read as the default 0.
     */
    public VIPRavePayManagerMpesa setAmount(double amount) {
        intent.putExtra("amount", amount);
        return this;
    }

    /**
     * These keys must match the names VIPRavePayActivityMpesa reads; a mismatched key reaches it
     * as null.
     */
    public VIPRavePayManagerMpesa setCurrency(String currency) {
        intent.putExtra("currency", currency);
        return this;
    }

    public VIPRavePayManagerMpesa setPublicKey(String publicKey) {
        intent.putExtra("publicKey", publicKey);
        return this;
    }

    public VIPRavePayManagerMpesa setEncryptionKey(String encryptionKey) {
        intent.putExtra("encryptionKey", encryptionKey);
        return this;
    }

    public VIPRavePayManagerMpesa setTxRef(String txRef) {
        intent.putExtra("txRef", txRef);
        return this;
    }

    // The rest has no part in an M-Pesa charge.
    public VIPRavePayManagerMpesa setCountry(String country) { return this; }
    public VIPRavePayManagerMpesa setEmail(String email) { return this; }
    public VIPRavePayManagerMpesa setfName(String fName) { return this; }
    public VIPRavePayManagerMpesa setlName(String lName) { return this; }
    public VIPRavePayManagerMpesa setNarration(String narration) { return this; }
    public VIPRavePayManagerMpesa acceptMpesaPayments(boolean accept) { return this; }
    public VIPRavePayManagerMpesa acceptAccountPayments(boolean accept) { return this; }
    public VIPRavePayManagerMpesa acceptCardPayments(boolean accept) { return this; }
    public VIPRavePayManagerMpesa acceptAchPayments(boolean accept) { return this; }
    public VIPRavePayManagerMpesa acceptGHMobileMoneyPayments(boolean accept) { return this; }
    public VIPRavePayManagerMpesa acceptUGMobileMoneyPayments(boolean accept) { return this; }
    public VIPRavePayManagerMpesa onStagingEnv(boolean staging) { return this; }
    public VIPRavePayManagerMpesa setSubAccounts(List<SubAccount> subAccounts) { return this; }
    public VIPRavePayManagerMpesa isPreAuth(boolean preAuth) { return this; }
    public VIPRavePayManagerMpesa withTheme(int theme) { return this; }

    public void initialize() {
        // The caller's onActivityResult receives RAVE_REQUEST_CODE, one of
        // VIPRavePayActivityMpesa's result codes and its "response" extra. Calling initialize
        // again starts the checkout again with the same intent.
        activity.startActivityForResult(intent, RaveConstants.RAVE_REQUEST_CODE);
    }
}
