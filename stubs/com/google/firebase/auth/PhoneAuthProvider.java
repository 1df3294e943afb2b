// Stand-in for Firebase Authentication's PhoneAuthProvider (Firebase is not served): sends no SMS.
// A number listed in the test numbers file (see FirebaseAuth) gets onCodeSent with a verification
// id; its listed code then signs in. Any other number gets onVerificationFailed.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.firebase.FirebaseException;
import com.google.firebase.MainThread;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return new PhoneAuthProvider();
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        // The timeout and the activity are ignored. onVerificationCompleted, which Firebase calls
        // on instant verification or SMS auto-retrieval, is never called here.
        MainThread.post(() -> {
            String number = phoneNumber.replaceAll("\\s", "");
            try {
                if (FirebaseAuth.testNumbers().getProperty(number) == null) {
                    callbacks.onVerificationFailed(new FirebaseException("Not a test phone number: " + phoneNumber));
                    return;
                }
            } catch (IOException e) {
                callbacks.onVerificationFailed(new FirebaseException("Cannot read the test phone numbers: " + e));
                return;
            }
            String verificationId = UUID.randomUUID().toString();
            FirebaseAuth.getInstance().verifications.put(verificationId, number);
            callbacks.onCodeSent(verificationId, new ForceResendingToken());
        });
    }

    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }
}
