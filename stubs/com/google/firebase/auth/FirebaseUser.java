// Stand-in for Firebase Authentication's FirebaseUser (Firebase is not served): the signed-in
// phone user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainThread;

public class FirebaseUser {

    private final String uid;
    private final String phoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    /** E.164, e.g. +237670000001. */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** Deletes the account, which also signs it out. */
    public Task<Void> delete() {
        // This always succeeds. Firebase can fail it with FirebaseAuthRecentLoginRequiredException
        // when the sign-in is not recent.
        return MainThread.task(() -> {
            FirebaseAuth.getInstance().deleted(this);
            return null;
        });
    }
}
