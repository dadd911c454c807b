/* Stand-in for the Tapjoy offerwall SDK entry point: not the vendor's code. It connects when it has a key and a
 * network, hands out placements and logs each call under tag "Tapjoy". Listeners are answered on the main thread. */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import standin.Network;

import java.util.Hashtable;
import java.util.TreeMap;

public final class Tapjoy {
    static final String TAG = "Tapjoy";

    /** Error codes of this stand-in (onConnectFailure, and TJError of a failed placement request). */
    static final int ERROR_NO_SDK_KEY = 1;
    static final int ERROR_NO_NETWORK = 2;
    static final int ERROR_NOT_CONNECTED = 3;

    private static volatile Context s_context = null;
    private static volatile boolean s_connected = false;

    private Tapjoy() {
    }

    /**
     * Checks the key and the network now and answers the listener later on the main thread. Returns whether the
     * connection attempt was made (false when the key is missing).
     */
    public static boolean connect(Context context, String sdkKey, Hashtable<String, Object> flags,
                                  TJConnectListener listener) {
        Log.i(TAG, "connect sdkKey=" + sdkKey + " flags=" + (flags == null ? null : new TreeMap<>(flags))
                + " context=" + (context == null ? null : context.getPackageName()));
        s_context = context == null ? null : context.getApplicationContext();

        final boolean hasKey = sdkKey != null && !sdkKey.trim().isEmpty();
        final boolean online = s_context != null && Network.isConnected(s_context);
        postToMain(() -> {
            s_connected = hasKey && online;
            if (listener == null) {
                return;
            }
            if (!hasKey) {
                listener.onConnectFailure(ERROR_NO_SDK_KEY, "SDK key is missing");
            } else if (!online) {
                listener.onConnectFailure(ERROR_NO_NETWORK, "No network connection");
            } else {
                listener.onConnectSuccess();
            }
        });
        return hasKey;
    }

    public static void setDebugEnabled(boolean enabled) {
        Log.i(TAG, "setDebugEnabled " + enabled);
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        Log.i(TAG, "getPlacement " + placementName);
        return new TJPlacement(placementName, listener);
    }

    public static void onActivityStart(Activity activity) {
        Log.i(TAG, "onActivityStart " + (activity == null ? null : activity.getClass().getName()));
    }

    public static void onActivityStop(Activity activity) {
        Log.i(TAG, "onActivityStop " + (activity == null ? null : activity.getClass().getName()));
    }

    /** True once a connect has reported success (and until a later connect fails). */
    static boolean isConnected() {
        return s_connected;
    }

    /** The context of the last connect, or null. */
    static Context context() {
        return s_context;
    }

    static void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
