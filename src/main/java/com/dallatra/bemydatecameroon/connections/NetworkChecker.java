/*
 * Asks the system ConnectivityManager, through the context kept at construction, whether any
 * network is active.
 */
package com.dallatra.bemydatecameroon.connections;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Tells whether a network is connected; InternetChecker asks it before its dialog.
 */
public class NetworkChecker {

    private final Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    /**
     * False when there is no active network at all. "Connecting" counts as connected.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The null test must come first: getActiveNetworkInfo is null when no network is active,
        // and && then skips the second call.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
}
