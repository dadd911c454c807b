package com.telneza.Kickoff;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

/**
 * The "TA" analytics wrapper. Events go to the device log under the tag "TA", which stands in for
 * the analytics service in this build.
 */
public class TASDK {
    private static final String TAG = "TA";
    private static final String PREFS = "TASDK";
    private static final String KEY_OPENED = "opened";
    private static final String KEY_LEVEL = "level";
    private static String s_firstOpen;

    public static void trackStartStep(String step) {
        trackStartStep(step, null);
    }

    public static void trackStartStep(String step, String reason) {
        Log.i(TAG, "start_step " + step + (reason != null ? " reason=" + reason : ""));
    }

    /**
     * Property values may be null, such as an exception message.
     */
    public static void trackEvent(String event, Map<String, String> props) {
        Log.i(TAG, event + " " + props);
    }

    /**
     * The tracking level setting; tracking is on (1) unless the setting says otherwise.
     */
    public static int getLevel() {
        return prefs().getInt(KEY_LEVEL, 1);
    }

    /**
     * "true" when this run is the first open of the app, "false" otherwise. It is decided once per
     * process, on the first call.
     */
    public static synchronized String getFirstOpen() {
        if (s_firstOpen == null) {
            SharedPreferences prefs = prefs();
            s_firstOpen = String.valueOf(!prefs.getBoolean(KEY_OPENED, false));
            prefs.edit().putBoolean(KEY_OPENED, true).apply();
        }
        return s_firstOpen;
    }

    private static SharedPreferences prefs() {
        return ContextManager.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
