// Stand-in for Flutterwave's GhanaMobileMoneyPaymentManager (rave-android, not served): charges the
// RaveNonUIManager's details on the MTN, Tigo or Vodafone network and answers on the main looper;
// with no Flutterwave service here the charge fails unless a test set RaveNonUIManager.testPaid.
package com.flutterwave.raveandroid.rave_presentation.ghmobilemoney;

import android.os.Handler;
import android.os.Looper;

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;

public class GhanaMobileMoneyPaymentManager {

    private final RaveNonUIManager manager;
    private final c_2 callback;

    public GhanaMobileMoneyPaymentManager(RaveNonUIManager manager, c_2 callback) {
        this.manager = manager;
        this.callback = callback;
    }

    public void chargeMtn() {
        charge();
    }

    public void chargeTigo() {
        charge();
    }

    public void chargeVodafone(String voucher) {
        charge();
    }

    private void charge() {
        final boolean paid = RaveNonUIManager.testPaid;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                callback.a(manager.response(true));
            } else {
                callback.a("Transaction failed", manager.response(false));
            }
        });
    }
}
