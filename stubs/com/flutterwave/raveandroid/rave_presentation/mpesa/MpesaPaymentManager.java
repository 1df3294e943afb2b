// Stand-in for Flutterwave's MpesaPaymentManager (rave-android, not served): charges the
// RaveNonUIManager's details and answers on the main looper; with no Flutterwave service here the
// charge fails (onError) unless a test set RaveNonUIManager.testPaid.
package com.flutterwave.raveandroid.rave_presentation.mpesa;

import android.os.Handler;
import android.os.Looper;

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;

public class MpesaPaymentManager {

    private final RaveNonUIManager manager;
    private final MpesaPaymentCallback callback;

    public MpesaPaymentManager(RaveNonUIManager manager, MpesaPaymentCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    public void charge() {
        final boolean paid = RaveNonUIManager.testPaid;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                callback.onSuccessful(manager.response(true));
            } else {
                callback.onError("Transaction failed", manager.response(false));
            }
        });
    }
}
