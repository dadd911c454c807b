package com.telneza.Kickoff;

import android.util.Log;

/**
 * The Firebase wrapper. Events go to the device log under the tag "Firebase", which stands in for
 * Firebase Analytics in this build.
 */
public class FirebaseSDK {
    private static final String TAG = "Firebase";
    private static boolean s_consentGranted = false;

    public static void initialize() {
        Log.i(TAG, "initialize consent=" + (s_consentGranted ? "granted" : "default"));
    }

    /**
     * Called once consent allows ads: analytics and ad storage are granted from then on.
     */
    public static void setFirebaseConsentEEA() {
        s_consentGranted = true;
        Log.i(TAG, "consent analytics_storage=granted ad_storage=granted");
    }

    public static void logPushEvent(String eventName, String pushMsgId) {
        Log.i(TAG, "event " + eventName + " push_msg_id=" + pushMsgId);
    }

    public static void logFirebaseVideoPaidEvent(int precisionType, long valueMicros, String currencyCode) {
        // The revenue is logged in whole units, as ad_impression's value parameter.
        Log.i(TAG, "event ad_impression value=" + valueMicros / 1000000.0 + " currency=" + currencyCode
                + " precision=" + precisionType + " consent=" + (s_consentGranted ? "granted" : "default"));
    }
}
