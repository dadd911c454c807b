package com.telneza.Kickoff;

import android.util.Log;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

/**
 * Attribution through Adjust and AdWords. Adjust events go to the device log under the tag
 * "Adjust", which stands in for the Adjust SDK in this build.
 */
public class DataTracking {
    private static final String TAG = "Adjust";
    private static String s_channel = "";

    /**
     * channel overrides the default attribution channel when it is not empty.
     */
    public static void setupAdjust(String channel) {
        s_channel = channel;
        Log.i(TAG, "setup channel=" + (channel.isEmpty() ? "default" : channel));
    }

    public static void trackAdWordsStart() {
        AdWordsConversionReporter.reportWithConversionId(ContextManager.getApplication(),
                "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "start", false);
    }

    public static void trackAdjustRevenueEvent(String token, double revenue, String currency, String orderId) {
        Log.i(TAG, "revenue event token=" + token + " revenue=" + revenue + " currency=" + currency
                + " orderId=" + orderId + " channel=" + s_channel);
    }

    /**
     * eventId is the reward's currency id, such as "scout".
     */
    public static void trackAdjustGeneralEvent(String eventId) {
        Log.i(TAG, "event " + eventId + " channel=" + s_channel);
    }
}
