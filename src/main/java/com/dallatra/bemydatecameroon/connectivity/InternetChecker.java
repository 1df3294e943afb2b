/*
 * Checks connectivity through NetworkChecker and, when offline, shows a dialog whose button either
 * closes it once a connection is back or opens the system Settings screen. The check runs again on
 * each button press, so pressing the button while still offline leaves the dialog open.
 */
package com.dallatra.bemydatecameroon.connectivity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.dallatra.bemydatecameroon.R;
import com.dallatra.bemydatecameroon.connections.NetworkChecker;

public class InternetChecker {
    Context context;

    public InternetChecker(Context context) {
        this.context = context;
    }

    private boolean isConnected() {
        // A new NetworkChecker is built on every call, so each check reflects the current state.
        return new NetworkChecker(context).isConnected();
    }

    public void showNoInternetDialog() {
        // When already connected, nothing is shown.
        if (!isConnected()) {
//          Show dialog here
            FancyAlertDialog.Builder alert = new FancyAlertDialog.Builder(context)
                    .setBackgroundColor(R.color.colorAccent)
                    .setImageRecourse(R.drawable.internetconnection)
                    .setTextTitle("No Internet")
                    .setTextSubTitle("App can't fetch Updates ... ")
                    .setBody(R.string.noconnection)
                    .setPositiveButtonText("Connect")
                    .setPositiveColor(R.color.colorPrimaryDark)
                    .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                        @Override
                        public void OnClick(View view, Dialog dialog) {

                            if (isConnected()) {
                                dialog.dismiss();
                            } else {
                                Intent dialogIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                // NEW_TASK lets the Settings screen start even when the stored
                                // context is not an Activity.
                                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(dialogIntent);
                            }
                        }
                    })
                    .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                    .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                    .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                    .setCancelable(false);
            alert
                    .build()
                    .show();
        }
    }
}
