// Stand-in for Firebase Authentication's FirebaseAuth (Firebase is not served). Phone sign-in
// accepts only the test numbers with their codes listed in stubs/auth-test-numbers.properties
// (system property auth.numbers; lines such as +237670000001=123456). A custom token is the
// user's E.164 phone number. One number always gets the same uid: "uid" and its digits.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainThread;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    /** Verification id to the phone number the code was "sent" to. */
    final Map<String, String> verifications = new HashMap<>();
    /**
     * Firebase keeps the signed-in user across app restarts. Here the user lives only in this
     * object, so a new process or resetForTests starts signed out.
     */
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Signs out and forgets the codes sent, as a fresh install would. */
    public static synchronized void resetForTests() {
        instance = null;
    }

    static Properties testNumbers() throws IOException {
        Properties numbers = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("auth.numbers", "stubs/auth-test-numbers.properties"))) {
            numbers.load(in);
        }
        return numbers;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(final PhoneAuthCredential credential) {
        return MainThread.task(() -> {
            String number = verifications.get(credential.verificationId);
            if (number == null || !testNumbers().getProperty(number).equals(credential.smsCode)) {
                throw new FirebaseAuthInvalidCredentialsException(
                        "The sms verification code used to create the phone auth credential is invalid.");
            }
            return signIn(number);
        });
    }

    public Task<AuthResult> signInWithCustomToken(final String token) {
        return MainThread.task(() -> {
            if (token == null || !token.matches("\\+[0-9]+")) {
                throw new FirebaseAuthInvalidCredentialsException(
                        "The custom token format is incorrect.");
            }
            return signIn(token);
        });
    }

    private AuthResult signIn(String phoneNumber) {
        currentUser = new FirebaseUser("uid" + phoneNumber.substring(1), phoneNumber);
        return new AuthResult();
    }

    void deleted(FirebaseUser user) {
        if (currentUser != null && currentUser.getUid().equals(user.getUid())) {
            currentUser = null;
        }
    }
}
