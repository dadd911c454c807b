/* Stand-in for the Google Mobile Ads entry point (MobileAds.initialize): not the vendor's code. It reports one
   stand-in mediation adapter, READY when the device has an active network and NOT_READY without one. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import standin.Network;

import java.util.HashMap;
import java.util.Map;

public class MobileAds {
    private static final String TAG = "AdMob";
    /** The one adapter this stand-in has; RewardedAd names the same class in its ResponseInfo. */
    private static final String STAND_IN_ADAPTER = "com.google.ads.mediation.standin.StandInRewardedAdapter";

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i(TAG, "MobileAds.initialize context=" + context + " listener=" + listener);
        final long start = SystemClock.elapsedRealtime();
        final boolean online = context != null && Network.isConnected(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            int latency = (int) (SystemClock.elapsedRealtime() - start);
            AdapterStatus status = online
                    ? new AdapterStatus(AdapterStatus.State.READY, latency, "Ready")
                    : new AdapterStatus(AdapterStatus.State.NOT_READY, latency, "No active network connection");
            Map<String, AdapterStatus> map = new HashMap<>();
            map.put(STAND_IN_ADAPTER, status);
            Log.i(TAG, "MobileAds.initialize complete " + map);
            if (listener != null) {
                listener.onInitializationComplete(new InitializationStatus(map));
            }
        });
    }
}
