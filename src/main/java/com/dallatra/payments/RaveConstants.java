package com.dallatra.payments;

import com.flutterwave.raveandroid.RaveUiManager;

import java.util.UUID;

/**
 * Values the Flutterwave checkouts share.
 */
public class RaveConstants {

    /** The request code Flutterwave's checkout answers, also used by VIPRavePayManagerMpesa. */
    public static final int RAVE_REQUEST_CODE = RaveUiManager.RAVE_REQUEST_CODE;

    /** The transaction reference VIPPaymentRequestMpesa offers, one per run of the app. */
    public static final String TX_REF = UUID.randomUUID().toString();
}
