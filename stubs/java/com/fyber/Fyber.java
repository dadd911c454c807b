/* Stand-in for the Fyber offerwall SDK entry point: not the vendor's code. with(...).start() checks the app id,
 * logs the setup under tag "Fyber" and remembers that Fyber was started, for OfferWallRequester. */
package com.fyber;

import android.app.Activity;
import android.util.Log;

public class Fyber {
    static final String TAG = "Fyber";

    private static volatile boolean s_started = false;

    private final String appId;
    private final Activity activity;
    private String userId = null;
    private String securityToken = null;

    private Fyber(String appId, Activity activity) {
        this.appId = appId;
        this.activity = activity;
    }

    /** Throws IllegalArgumentException for a missing app id or activity. */
    public static Fyber with(String appId, Activity activity) {
        Log.i(TAG, "with appId=" + appId + " activity=" + (activity == null ? null : activity.getClass().getName()));
        if (appId == null || appId.trim().isEmpty()) {
            throw new IllegalArgumentException("Fyber: the app id must not be empty");
        }
        if (activity == null) {
            throw new IllegalArgumentException("Fyber: the activity must not be null");
        }
        return new Fyber(appId.trim(), activity);
    }

    public Fyber withUserId(String userId) {
        Log.i(TAG, "withUserId " + userId);
        this.userId = userId;
        return this;
    }

    public Fyber withSecurityToken(String securityToken) {
        Log.i(TAG, "withSecurityToken " + securityToken);
        this.securityToken = securityToken;
        return this;
    }

    public void start() {
        Log.i(TAG, "start appId=" + appId + " userId=" + userId + " securityToken=" + securityToken
                + " activity=" + activity.getClass().getName());
        s_started = true;
    }

    /** Stand-in only: whether start() has run in this process (read by OfferWallRequester). */
    public static boolean isStarted() {
        return s_started;
    }

    /** Stand-in for Fyber's settings holder; it holds no options. */
    public static class Settings {
        public static final Settings a = new Settings();

        public Settings() {
        }
    }
}
