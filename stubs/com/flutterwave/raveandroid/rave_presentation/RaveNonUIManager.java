// Stand-in for Flutterwave's RaveNonUIManager (rave-android, not served): the charge details the
// payment managers (MpesaPaymentManager, GhanaMobileMoneyPaymentManager) charge. There is no
// Flutterwave service here, so every charge and checkout answers unpaid unless a test sets testPaid.
package com.flutterwave.raveandroid.rave_presentation;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RaveNonUIManager {

    /** Set only by a test: true makes Flutterwave charges and checkouts succeed. */
    public static boolean testPaid;

    private static int lastId;

    private double amount;
    private String phoneNumber, currency, txRef;

    public RaveNonUIManager setAmount(double amount) {
        this.amount = amount;
        return this;
    }

    public RaveNonUIManager setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public RaveNonUIManager setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public RaveNonUIManager setTxRef(String txRef) {
        this.txRef = txRef;
        return this;
    }

    // The customer's names and e-mail, the keys and the environment only reach Flutterwave's
    // service, which is not here.
    public RaveNonUIManager setEmail(String email) { return this; }
    public RaveNonUIManager setfName(String fName) { return this; }
    public RaveNonUIManager setlName(String lName) { return this; }
    public RaveNonUIManager setNarration(String narration) { return this; }
    public RaveNonUIManager setPublicKey(String publicKey) { return this; }
    public RaveNonUIManager setEncryptionKey(String encryptionKey) { return this; }
    public RaveNonUIManager onStagingEnv(boolean staging) { return this; }

    public RaveNonUIManager initialize() {
        return this;
    }

    /** The answer to a charge as a JSON string: its status and the transaction's details. */
    public String response(boolean paid) {
        Map<String, Object> data = new HashMap<>();
        // Ids count up from 1 across all instances of this stub, not per manager; the real ids
        // come from Flutterwave's service.
        data.put("id", ++lastId);
        data.put("txRef", txRef);
        data.put("amount", amount);
        data.put("appfee", 0);
        data.put("currency", currency);
        data.put("customer.phone", phoneNumber);
        Map<String, Object> response = new HashMap<>();
        response.put("status", paid ? "successful" : "failed");
        response.put("data", new JSONObject(data));
        return new JSONObject(response).toString();
    }
}
