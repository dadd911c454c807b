/* Stand-in for the AdMob rewarded ad: not the vendor's code; no ad server is reached. load() answers on the main
   thread: LoadAdError 2 (network error, with no ResponseInfo since no server answered) when the device has no
   active network, 3 (no fill) when the ad unit id is null or blank, else an ad whose ResponseInfo names a stand-in
   mediation adapter. show() reports the paid event (estimated 10000 micros USD) to the paid listener before it
   returns, then posts the reward (amount 1). */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

import standin.Network;

import java.util.UUID;

public class RewardedAd {
    private static final String TAG = "AdMob";
    // Same class name as the adapter MobileAds.initialize reports.
    private static final String STAND_IN_ADAPTER = "com.google.ads.mediation.standin.StandInRewardedAdapter";
    private static final String PAID_CURRENCY = "USD";
    private static final long PAID_VALUE_MICROS = 10000L;
    private static final int PRECISION_ESTIMATED = 1;
    private static final String REWARD_TYPE = "reward";
    private static final int REWARD_AMOUNT = 1;

    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown = false;

    private RewardedAd(String adUnitId, ResponseInfo responseInfo) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        Log.i(TAG, "RewardedAd.load adUnitId=" + adUnitId + " request=" + adRequest + " context=" + context);
        final boolean online = context != null && Network.isConnected(context);
        final String responseId = UUID.randomUUID().toString();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!online) {
                fail(callback, new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR,
                        "Network error: no active network connection", null));
            } else if (adUnitId == null || adUnitId.trim().isEmpty()) {
                fail(callback, new LoadAdError(AdRequest.ERROR_CODE_NO_FILL,
                        "No fill: the ad unit id is empty", new ResponseInfo(responseId, null)));
            } else {
                RewardedAd ad = new RewardedAd(adUnitId, new ResponseInfo(responseId, STAND_IN_ADAPTER));
                Log.i(TAG, "RewardedAd loaded " + ad);
                if (callback != null) {
                    callback.onAdLoaded(ad);
                }
            }
        });
    }

    private static void fail(RewardedAdLoadCallback callback, LoadAdError error) {
        Log.i(TAG, "RewardedAd failed to load " + error);
        if (callback != null) {
            callback.onAdFailedToLoad(error);
        }
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        Log.i(TAG, "RewardedAd.setOnPaidEventListener " + listener + " on " + this);
        onPaidEventListener = listener;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        Log.i(TAG, "RewardedAd.show activity=" + activity + " listener=" + listener + " ad=" + this);
        if (shown) {
            Log.w(TAG, "RewardedAd.show: this ad was already shown; nothing happens");
            return;
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "RewardedAd.show: no usable activity; the ad is not shown");
            return;
        }
        shown = true;

        // The impression happens now, so the paid event reaches its listener before show() returns.
        AdValue value = new AdValue(PAID_CURRENCY, PAID_VALUE_MICROS, PRECISION_ESTIMATED);
        OnPaidEventListener paidListener = onPaidEventListener;
        Log.i(TAG, "RewardedAd paid event " + value + (paidListener == null ? " (no listener)" : ""));
        if (paidListener != null) {
            paidListener.onPaidEvent(value);
        }

        // The user watches the ad to its end; the reward arrives later on the main thread.
        RewardItem reward = new RewardItem(REWARD_TYPE, REWARD_AMOUNT);
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i(TAG, "RewardedAd user earned " + reward + " from " + adUnitId);
            if (listener != null) {
                listener.onUserEarnedReward(reward);
            }
        });
    }

    @Override
    public String toString() {
        return "RewardedAd{adUnitId=" + adUnitId + ", responseInfo=" + responseInfo + "}";
    }
}
