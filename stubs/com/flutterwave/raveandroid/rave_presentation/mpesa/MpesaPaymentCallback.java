// Stand-in for Flutterwave's MpesaPaymentCallback (rave-android, not served): what an M-Pesa
// charge answers, as tap2paypdtnActivityVIPExtendKe implements it.
package com.flutterwave.raveandroid.rave_presentation.mpesa;

public interface MpesaPaymentCallback {

    void onSuccessful(String message);

    void onError(String message, String responseAsJSONString);

    void showProgressIndicator(boolean active);
}
