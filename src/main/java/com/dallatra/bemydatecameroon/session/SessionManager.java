/*
 * Keeps the session in one private SharedPreferences file. Every SessionManager opens that same
 * file, so a new instance made per call sees what other instances wrote.
 */
package com.dallatra.bemydatecameroon.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in state kept on the device: the verified phone pair and whether the registration
 * fee is paid.
 */
public class SessionManager {

    private static final String PREFS = "session";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_CODE = "code";
    private static final String KEY_VERIFIED = "verified";
    private static final String KEY_SUBSCRIBED = "subscribed";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stores the verified pair (the phone number and the code or uid it was verified with).
     * isVerified() is true from then on.
     */
    public void saveVerification(String phone, String code) {
        // The three values go in one edit and are applied together. apply writes to disk in the
        // background, yet reads in this process see the new values at once.
        prefs.edit()
                .putString(KEY_PHONE, phone)
                .putString(KEY_CODE, code)
                .putBoolean(KEY_VERIFIED, true)
                .apply();
    }

    public boolean isVerified() {
        // False on a fresh install until saveVerification has run.
        return prefs.getBoolean(KEY_VERIFIED, false);
    }

    /**
     * Records that the registration fee is paid.
     */
    public void markSubscribed() {
        // Only sets the flag; nothing in this class clears it.
        prefs.edit().putBoolean(KEY_SUBSCRIBED, true).apply();
    }
}
