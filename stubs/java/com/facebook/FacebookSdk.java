/* Stand-in for the Facebook SDK entry point: not the vendor's code. Keeps the client token, the
 * application context and the initialized flags; logs each call under tag "Facebook". */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    static final String TAG = "Facebook";

    private static volatile String clientToken;
    private static volatile Context applicationContext;
    private static volatile boolean initialized;
    private static volatile boolean fullyInitialized;

    private FacebookSdk() {
    }

    public static void setClientToken(String token) {
        Log.i(TAG, "setClientToken " + token);
        clientToken = token;
    }

    /**
     * Marks the SDK initialized and keeps the application context that Graph requests use.
     */
    public static void sdkInitialize(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        initialized = true;
        Log.i(TAG, "sdkInitialize package=" + context.getPackageName() + " clientToken=" + clientToken);
    }

    public static void fullyInitialize() {
        Log.i(TAG, "fullyInitialize initialized=" + initialized);
        fullyInitialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** The context given to sdkInitialize, or null before it. */
    static Context getApplicationContext() {
        return applicationContext;
    }
}
