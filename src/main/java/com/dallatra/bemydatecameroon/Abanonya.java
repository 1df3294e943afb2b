/*
 * Sets up push notifications and install attribution once, when the application process starts.
 * The AppsFlyer SDK later calls back a listener registered here with conversion data. The first
 * batch of that data is formatted into the static conversionLog string, and logCount makes sure
 * only one batch is written. Both statics are process-wide and are not reset anywhere in this
 * code.
 */
package com.dallatra.bemydatecameroon;

import android.app.Application;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.firestore.FirebaseFirestore;
import com.onesignal.OneSignal;

import java.util.Map;
import java.util.Objects;

public class Abanonya extends Application {

    private static final String TAG = "TESTG";

    /**
     * Gate for logConversionData: it starts at 0, so only the first call appends, and the
     * increment turns every later call into a no-op.
     */
    public static int logCount = 0;
    public static String conversionLog = "";
    private FirebaseFirestore firebaseFirestore;

    /**
     * A key missing from the map is concatenated as the text "null". For example, af_status
     * "Organic" gives the line "Install Type: Organic".
     */
    public static void logConversionData(Map<String, Object> data) {

        if (logCount == 0) {

            String logOneObj = "Install Type: " + data.get("af_status") + "\n";
            String logTwoObj = "Media Source: " + data.get("media_source") + "\n";
            String logThreeObj = "Install Time(GMT): " + data.get("install_time") + "\n";
            String logFourObj = "Click Time(GMT): " + data.get("click_time") + "\n";
            String logFiveObj = "Is First Launch: " + data.get("is_first_launch") + "\n";

            conversionLog = conversionLog + logOneObj + logTwoObj + logThreeObj + logFourObj + logFiveObj;

            logCount++;
        }


    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Notifications that arrive while the app is in the foreground are shown as system
        // notifications, and the device is unsubscribed when the user turns notifications off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();


        AppsFlyerConversionListener conversionListener;
        conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {

                for (String attrName : conversionData.keySet()) {
                }

                Abanonya.logConversionData(conversionData);

                Objects.requireNonNull(conversionData.get("af_status")).toString().equals("Organic");

            }

            @Override
            public void onConversionDataFail(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        };
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        // init registers the conversion listener before start begins tracking, so the callbacks
        // above can reach it.
        appsFlyerLib.init("YOUR_APPSFLYER_DEV_KEY", conversionListener, this);
        appsFlyerLib.start(this);
        AppsFlyerLib.getInstance().setDebugLog(false);

    }
}
