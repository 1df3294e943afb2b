/*
 * Plugs into VIPPaymentRequestMpesa's checkout by setting its done message and overriding save.
 * save writes the paid-user map to PaidUsers/{uid}. Only after that write succeeds does it tag the
 * user in OneSignal and mark the local session.
 */
package com.dallatra.bemydatecameroon.payments;

import com.dallatra.bemydatecameroon.session.SessionManager;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.onesignal.OneSignal;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * The registration fee (and the donate menu item) through Flutterwave: VIPPaymentRequestMpesa's
 * checkout, written to PaidUsers/{uid} as tap2paypdtnActivityKeCard1 does, then the user is tagged
 * registered and the session marked.
 */
public class PaymentRequest extends VIPPaymentRequestMpesa {

    {
        doneMessage = "Registration Fee received; You can register now!";
    }

    @Override
    protected Task<Void> save(String uid, Map<String, Object> paid_user) {
        return FirebaseFirestore.getInstance().collection("PaidUsers").document(uid).set(paid_user)
                .addOnSuccessListener(unused -> {
                    // addOnSuccessListener hands back the set task itself, so the caller sees the
                    // write's own outcome. A failed write leaves both the tag and the session flag
                    // unset.
                    OneSignal.sendTags(new JSONObject(Collections.singletonMap("registered", "true")));
                    new SessionManager(getApplicationContext()).markSubscribed();
                });
    }
}
