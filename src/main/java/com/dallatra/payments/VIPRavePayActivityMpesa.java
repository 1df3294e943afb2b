/*
 * Builds its screen in code. Pay starts a charge from the intent's extras and the typed number,
 * with this activity as the callback. The result is preset to cancelled and then overwritten by
 * onSuccessful or onError, each of which finishes the screen.
 */
package com.dallatra.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;
import com.flutterwave.raveandroid.rave_presentation.mpesa.MpesaPaymentCallback;
import com.flutterwave.raveandroid.rave_presentation.mpesa.MpesaPaymentManager;

/**
 * The M-Pesa checkout: asks for the phone number, charges it through Flutterwave with the details
 * VIPRavePayManagerMpesa gave, and returns Flutterwave's answer as the "response" extra. Leaving
 * without an answer is RESULT_CANCELLED.
 */
public class VIPRavePayActivityMpesa extends Activity implements MpesaPaymentCallback {

    /**
     * With RESULT_FIRST_USER these are 1 and 2, kept apart from the platform's OK (-1) and
     * CANCELED (0).
     */
    public static final int RESULT_SUCCESS = RESULT_FIRST_USER;
    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;
    public static final int RESULT_CANCELLED = RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so leaving by back or any other way hands the caller a cancelled result with
        // an empty intent.
        setResult(RESULT_CANCELLED, new Intent());

        final EditText phoneEt = new EditText(this);
        phoneEt.setHint("M-Pesa phone number");
        phoneEt.setInputType(InputType.TYPE_CLASS_PHONE);
        Button payBtn = new Button(this);
        payBtn.setText("Pay");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(phoneEt);
        layout.addView(payBtn);
        setContentView(layout);

        // Each tap builds a fresh manager and starts a new charge.
        payBtn.setOnClickListener(view -> {
            Intent extras = getIntent();
            // A missing amount extra becomes 0. The other values are the strings
            // VIPRavePayManagerMpesa stored, or null where none was set.
            RaveNonUIManager raveNonUIManager = new RaveNonUIManager()
                    .setAmount(extras.getDoubleExtra("amount", 0))
                    .setPhoneNumber(phoneEt.getText().toString())
                    .setCurrency(extras.getStringExtra("currency"))
                    .setPublicKey(extras.getStringExtra("publicKey"))
                    .setEncryptionKey(extras.getStringExtra("encryptionKey"))
                    .setTxRef(extras.getStringExtra("txRef"))
                    .initialize();
            new MpesaPaymentManager(raveNonUIManager, this).charge();
        });
    }

    @Override
    public void onSuccessful(String message) {
        setResult(RESULT_SUCCESS, new Intent().putExtra("response", message));
        finish();
    }

    @Override
    public void onError(String message, String responseAsJSONString) {
        // On error the extra holds the raw JSON response; on success it holds the message.
        setResult(RESULT_ERROR, new Intent().putExtra("response", responseAsJSONString));
        finish();
    }

    /**
     * Progress is ignored; the screen shows no indicator.
     */
    @Override
    public void showProgressIndicator(boolean active) {
    }
}
