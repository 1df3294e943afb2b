/*
 * Stores and reads a few login and account flags, a phone number, a login name and a token in the
 * app's default SharedPreferences. Each setter opens an editor, writes one key and commits it, and
 * each getter reads one key with a fixed fallback. All methods are static and share one preference
 * file, so a value written anywhere in the app is seen by every getter.
 */
package com.dallatra.bemydatecameroon.connections;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class SaveSharedPreference {
    /**
     * Key strings under which values are saved; renaming one leaves values stored under the old
     * key unreachable.
     */
    static final String PREF_COMING_BACK = "coming_back";
    static final String PREF_MSISDN = "msisdn";
    static final String PREF_LOGIN_NAME = "login_name";
    static final String PREF_VALID_MSISDN = "valid_msisdn";
    static final String PREF_USER_LOGGEDIN_STATUS = "logged_in_status";
    static final String PREF_VIP_STATUS = "vip_status";
    static final String PREF_USER_TOKEN= "user_token";

    /**
     * Every accessor goes through this, so all keys live in the default preference file for the
     * context's package.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setPrefComingBack(Context ctx, boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_COMING_BACK, status);
        // commit writes synchronously, so the value is stored by the time the setter returns.
        editor.commit();
    }

    public static void setPrefMsisdn(Context ctx, String msisdn) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_MSISDN, msisdn);
        editor.commit();
    }

    public static void setPrefLoginName(Context ctx, String name) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_LOGIN_NAME, name);
        editor.commit();
    }

    public static void setPrefValidMsisdn(Context ctx, boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_VALID_MSISDN, status);
        editor.commit();
    }

    public static void setUserLoggedInStatus(Context ctx, boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_USER_LOGGEDIN_STATUS, status);
        editor.commit();
    }
    public static void setPrefVipStatus(Context ctx, boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_VIP_STATUS, status);
        editor.commit();
    }

    public static void setPrefUserToken(Context ctx, String token) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_USER_TOKEN, token);
        editor.commit();
    }

    public static Boolean getPrefComingBack(Context ctx) {
        // Boolean getters return false for a key never set, and the primitive result is autoboxed,
        // so it is never null.
        return getSharedPreferences(ctx).getBoolean(PREF_COMING_BACK, false);
    }

    public static String getPrefMsisdn(Context ctx) {
        // String getters fall back to an empty string, so an unset value and a saved empty string
        // look the same.
        return getSharedPreferences(ctx).getString(PREF_MSISDN, "");
    }

    public static String getPrefLoginName(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_LOGIN_NAME, "");
    }

    public static Boolean getPrefValidMsisdn(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(PREF_VALID_MSISDN, false);
    }

    public static Boolean getPrefUserLoggedinStatus(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(PREF_USER_LOGGEDIN_STATUS, false);
    }

    public static Boolean getPrefVipStatus(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(PREF_VIP_STATUS, false);
    }
    public static String getPrefUserToken(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_USER_TOKEN, "");
    }
}
