// Stand-in for Flutterwave's GhanaMobileMoneyPaymentManager (rave-android, not served): charges the
// RaveNonUIManager's details on the MTN, Tigo or Vodafone network and answers on the main looper;
// with no Flutterwave service here the charge fails unless a test set RaveNonUIManager.testPaid.
package com.flutterwave.raveandroid.rave_presentation.ghmobilemoney;

import android.os.Handler;
import android.os.Looper;

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;

public class GhanaMobileMoneyPaymentManager {

    private final RaveNonUIManager manager;
    private final GhanaMobileMoneyPaymentCallback callback;

    public GhanaMobileMoneyPaymentManager(RaveNonUIManager manager, GhanaMobileMoneyPaymentCallback callback) {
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

    /**
     * Unlike the library, this never calls showProgressIndicator or showAuthenticationWebPage, and
     * it ignores the chosen network and the voucher.
     */
    private void charge() {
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
