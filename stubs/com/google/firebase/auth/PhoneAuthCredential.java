// Stand-in for Firebase Authentication's PhoneAuthCredential (Firebase is not served).
package com.google.firebase.auth;

/**
 * Firebase's class extends AuthCredential and has getSmsCode; this one keeps both values only in
 * package fields.
 */
public class PhoneAuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
