// Stand-in for Flutterwave's GhanaMobileMoneyPaymentCallback (rave-android, not served): what a Ghana
// mobile money charge answers.
package com.flutterwave.raveandroid.rave_presentation.ghmobilemoney;

public interface GhanaMobileMoneyPaymentCallback {

    /** The charge succeeded. */
    void onSuccessful(String message);

    /** The charge failed. */
    void onError(String errorMessage, String responseAsJSONString);

    /** Show or hide a progress indicator. */
    void showProgressIndicator(boolean active);

    /** An authentication step's message. */
    void showAuthenticationWebPage(String message);
}
