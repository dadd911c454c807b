package com.telneza.Kickoff;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * The two remote-config values that AdMobSDK reads for Tormera.
 */
public class TormeraRemoteConfig {
    private static final String PREFS = "TormeraRemoteConfig";
    private static final String KEY_IN_GROUP = "in_group";

    /**
     * On by default when a Tormera API key is set.
     */
    public static boolean isEnabled() {
        return !ContextManager.getApplication().getString(R.string.tormera_api_key).isEmpty();
    }

    /**
     * The A/B group is drawn once per install and kept. activity may be null.
     */
    public static synchronized boolean isInGroup(Activity activity) {
        Context context = activity != null ? activity : ContextManager.getApplication();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains(KEY_IN_GROUP)) {
            prefs.edit().putBoolean(KEY_IN_GROUP, new Random().nextBoolean()).apply();
        }
        return prefs.getBoolean(KEY_IN_GROUP, false);
    }
}
