// Stand-in for Flutterwave's checkout screen RavePayActivity (rave-android, not served): with no
// Flutterwave service here it closes at once, cancelled, unless a test set RaveNonUIManager.testPaid.
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;

public class RavePayActivity extends Activity {

    public static final int RESULT_SUCCESS = RESULT_FIRST_USER;
    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;
    public static final int RESULT_CANCELLED = RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RESULT_ERROR is never set here; the real checkout returns it on failure.
        setResult(RaveNonUIManager.testPaid ? RESULT_SUCCESS : RESULT_CANCELLED, new Intent());
        finish();
    }
}
