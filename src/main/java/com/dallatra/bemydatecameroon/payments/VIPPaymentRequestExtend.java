/*
 * Extends a subscription in three chained steps on VIPPaidSubscribers/{uid}: stamp paid_timestamp
 * with server time, read the document back, then write expiry_timestamp as epoch milliseconds.
 */
package com.dallatra.bemydatecameroon.payments;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

/**
 * The VIP extension through Flutterwave: VIPPaymentRequestMpesa's checkout (a month), written as
 * tap2paypdtnActivityVIPExtendKeCard1 does: paid_timestamp renewed, then expiry_timestamp set to
 * paid_timestamp plus the days left plus the month paid.
 */
public class VIPPaymentRequestExtend extends VIPPaymentRequestMpesa {

    {
        doneMessage = "VIP Subscription extended successfully!";
    }

    @Override
    protected Task<Void> save(String uid, Map<String, Object> paid_user) {
        final DocumentReference subscriber = FirebaseFirestore.getInstance().collection("VIPPaidSubscribers").document(uid);
        Map<String, Object> paidTimestampMap = new HashMap<>();
        paidTimestampMap.put("user_id", uid);
        paidTimestampMap.put("paid_timestamp", FieldValue.serverTimestamp());
        // update fails on a missing document, and onSuccessTask passes any failure on without
        // running the later steps. The read-back is needed because serverTimestamp has no value on
        // the device until the server fills it in.
        return subscriber.update(paidTimestampMap)
                .onSuccessTask(unused -> subscriber.get())
                .onSuccessTask(docx -> {
                    long lastPaidSubscriberMillis = docx.getTimestamp("paid_timestamp").toDate().getTime();
                    // days_left becomes milliseconds at 86,400,000 per day.
                    long lastDaysLeft = (long) docx.getData().get("days_left") * (long) 86400000;
                    Map<String, Object> expiryValues = new HashMap<>();
                    // Example: paid at T with days_left 5 gives T + 432,000,000 + 2,592,000,000,
                    // which is T plus 35 days.
                    expiryValues.put("expiry_timestamp", lastPaidSubscriberMillis + lastDaysLeft + (long) 2592000000.0);
                    return subscriber.update(expiryValues);
                });
    }
}
