// Stand-in for Firebase Authentication's FirebaseAuthInvalidCredentialsException (Firebase is not
// served): a wrong verification code or custom token.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Firebase's class extends FirebaseAuthException and carries an error code; this one extends
 * FirebaseException directly and has no code.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
