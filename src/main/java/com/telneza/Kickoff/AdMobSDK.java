/*
 * Runs rewarded video for the app. setupRewardVideo starts Mobile Ads on a background thread, then
 * keeps one RewardedAd loaded, with retry delays that grow after each failure. A show plays either
 * the held AdMob ad or a Tormera ad; showRewardVideoWithTormera picks Tormera from remote config,
 * group membership, the last load result and a weekly probe stored in SharedPreferences. All state
 * sits in static fields shared by the load callbacks, the show path and the Tormera listeners, and
 * each change in readiness is passed to googleJNILib.setAdLoaded through
 * refreshRewardVideoAvailability. initialize must run before setupRewardVideo, because setup does
 * nothing while the unit id is empty.
 */
package com.telneza.Kickoff;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.tormera.sdk.InitError;
import io.tormera.sdk.InitializationListener;
import io.tormera.sdk.TormeraAdEventInfo;
import io.tormera.sdk.TormeraAdInfo;
import io.tormera.sdk.TormeraAds;
import io.tormera.sdk.TormeraReward;
import io.tormera.sdk.ShowError;
import io.tormera.sdk.ShowListener;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Rewarded-ad controller: AdMob is the default source, and Tormera is tried only when AdMob's last
 * load failed or the weekly probe is due. State is all static and shared by every caller.
 */
public class AdMobSDK {

    private static final String TAG = "Ads-AdMob";
    private static final String TORMERA_CHANNEL = "tormera_google";
    private static final String TORMERA_SOURCE = "rewarded";
    private static final String TAG_TORMERA = "Ads-Tormera";
    private static final long TORMERA_INIT_RETRY_DELAY_MS = 30000;
    private static final String TORMERA_WEEK_PREF = "tormera_week_pref";
    private static final String TORMERA_WEEK_KEY = "tormera_week_key";
    /**
     * Set by a failed AdMob load or by a show with no held ad, and cleared by a successful load or
     * a Tormera impression; it steers the next show toward Tormera.
     */
    private static volatile boolean s_lastAdLoadFailed = false;
    /**
     * Keeps at most one Tormera init retry pending on mainHandler at a time.
     */
    private static volatile boolean s_tormeraInitRetryScheduled = false;

    /**
     * Cached advertising id; it stays empty until a background lookup in getDeviceADID succeeds.
     */
    private static String m_adid = "";
    /**
     * Guards setupRewardVideo so Mobile Ads initialization starts once; it is reset only when no
     * activity was available.
     */
    private static volatile boolean inited = false;

    /**
     * NO_FILL_DELAY_SEC / BASE_DELAY_SEC is the factor of three applied to no-fill retry delays.
     */
    private static final int NO_FILL_DELAY_SEC = 30; //30s
    private static final int BASE_DELAY_SEC = 10; //10s
    private static final int SCOUT_REWARD_AMOUNT = 10;
    /**
     * Caps the exponent in calculateDelay, so the longest delay is (2^6 - 1) * 10 = 630s.
     */
    private static final int MAX_RETRIES = 6;
    /**
     * Counts scheduled load attempts since the last successful load or init; it drives
     * calculateDelay and is reset to 0 by setCurrRewardAd.
     */
    private static int retried = 0;
    private static String s_rewardUnitId;
    /**
     * s_currencyId and s_amount hold the values of the latest show call and are read when a reward
     * arrives, whichever source pays it.
     */
    private static String s_currencyId = "random";
    private static int s_amount = 1;
    /**
     * Fixed channel for AdMob; s_source holds the mediation adapter name that parseSource
     * extracts.
     */
    private static String s_channel = "admob";
    private static String s_source = "";
    /**
     * The one loaded AdMob ad, with isAdLoaded mirroring whether it is present; both are cleared
     * on show and on the ad's paid event.
     */
    private static RewardedAd mRewardedVideoAd;
    private static boolean isAdLoaded = false;
    private static volatile boolean s_tormeraInitialized = false; // Track tormera initialization status
    /**
     * Bound to the main looper, so retry runnables posted here run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only stores the id; setupRewardVideo must be called afterwards to start loading.
     */
    public static void initialize(String unitId){
        Log.i(TAG, "initialize " + unitId);
        s_rewardUnitId = unitId;
    }

    public static String getDeviceADID()
    {
        // Returns the cached value at once; the lookup thread fills m_adid only for later calls,
        // so each call made while it is still empty and umpPermit allows it starts another lookup.
        if( m_adid.isEmpty() && GoogleSDK.umpPermit() )
        {
            new Thread(() -> {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    Activity activity = ContextManager.getActivity();
                    if(ContextManager.isActivityValid(activity)){
                        // getAdvertisingIdInfo is a blocking call that must not run on the main
                        // thread, so it runs on this worker thread.
                        idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    }
                } catch (IOException | GooglePlayServicesRepairableException |
                         GooglePlayServicesNotAvailableException | IllegalStateException e) {
                    Log.e(TAG, "getDeviceADID: ", e);
                }
                if (idInfo != null) {
                    AdMobSDK.m_adid = idInfo.getId();
                    Log.i(TAG, "Request ad ID completed, ad ID = " + m_adid);
                }
            }).start();
        }
        Log.i(TAG, "get ad ID = " + m_adid);
        return m_adid;
    }

    public synchronized static void setupRewardVideo(){
        // Nothing happens while GoogleSDK.umpPermit() is false; a later call can still initialize
        // once it turns true.
        if (!GoogleSDK.umpPermit())
            return;

        if(isUnitIdEmpty())
        {
            return;
        }

        // The synchronized method plus this flag make repeated or concurrent calls start only one
        // initialization.
        if(inited)return;
        inited = true;
        Log.i(TAG, "mobile ads initialize " + s_rewardUnitId);
        new Thread(() -> {
            Activity activity = ContextManager.getActivity();
            if(activity == null){
                // Clearing the flag lets a later setupRewardVideo try again once an activity
                // exists.
                inited = false;
                return;
            }

            // Tormera initialization is started before MobileAds, so it can finish while AdMob is
            // still loading.
            if (isTormeraEnabled())
                initializeTormera(activity);

            Log.i(TAG, "calling MobileAds.initialize isMainThread " + (Looper.myLooper() == Looper.getMainLooper()));
            MobileAds.initialize(activity, initializationStatus -> {
                Log.i(TAG, "onInitializationComplete " + initializationStatus.getAdapterStatusMap() + "isMainThread " + (Looper.myLooper() == Looper.getMainLooper()));
                for (Map.Entry<String, AdapterStatus> entry : initializationStatus.getAdapterStatusMap().entrySet()) {
                    String adapter = entry.getKey();
                    AdapterStatus status = entry.getValue();
                    trackTA("initializeComplete", "status: " + status.getInitializationState() + " Latency: " + status.getLatency() + " Description: " + status.getDescription(),
                            adapter, "");
                }
                // Restarts the load chain: with retried at 0, the first load is scheduled with a
                // 0s delay.
                retried = 0;
                requestLoadVideoAd();
            });
        }).start();
    }

    public static void loadRewardVideo(){
        requestLoadVideoAd();
    }

    public static void showRewardVideo(String currencyId, int amount){
        Log.i(TAG, "showRewardVideo " + currencyId);
        s_currencyId = currencyId;
        s_amount = amount;

        // The click is tracked under the AdMob channel before it is known whether an ad is held.
        trackTA("reward_clicked", currencyId, s_channel, s_source);
        try {
            // Any exception thrown while posting to the UI thread is swallowed; the click is still
            // tracked, but no show or reward follows.
            ContextManager.runOnUiThread(AdMobSDK::consumeCurrRewardAd);
        } catch (Exception ignored) {}
    }

    public static void showRewardVideoWithTormera(String currencyId, int amount){
        Log.i(TAG_TORMERA, "showRewardVideoWithTormera " + currencyId);
        Activity activity = ContextManager.getActivity();
        if(!isTormeraEnabled() || !isTormeraInGroup(activity) || !ContextManager.isActivityValid(activity)){
            //If tormera is disabled or not in the group or activity is invalid, fallback to Admob
            showRewardVideo(currencyId, amount);
            return;
        }

        boolean isWeeklyProbeDue = isWeeklyTormeraProbeDue(activity);
        // Tormera is considered only if the last AdMob load failed or this week's probe has not
        // run yet. Otherwise AdMob is used.
        boolean tormeraSelected = s_lastAdLoadFailed || isWeeklyProbeDue;
        Log.i(TAG_TORMERA, "inited: " + s_tormeraInitialized + ", lastAdLoadFailed: " + s_lastAdLoadFailed
                + ", weeklyProbeDue: " + isWeeklyProbeDue);
        // Even when Tormera is selected, it is skipped until onInitialized has set
        // s_tormeraInitialized.
        if(!tormeraSelected || !s_tormeraInitialized){
            Log.i(TAG_TORMERA, "fallback to Admob Ads.");
            showRewardVideo(currencyId, amount);
            return;
        }
        Log.i(TAG_TORMERA, "segmentControlState: " + TormeraAds.Companion.getCapabilities(activity).getSegmentControlState());
        if(!TormeraAds.Companion.isAdReady(null, Collections.emptyMap())){
            //If tormera ad is not ready, fallback to Admob
            Log.i(TAG_TORMERA, "Tormera ad is not ready, fallback to Admob Ads.");
            showRewardVideo(currencyId, amount);
            return;
        }

        // The probe is marked done only after a Tormera ad is confirmed ready, so a fallback does
        // not use up this week's probe.
        if(isWeeklyProbeDue){
            markWeeklyTormeraProbeDone(activity);
        }
        // Saved only once Tormera is committed, because each AdMob fallback above stores the same
        // values itself.
        s_currencyId = currencyId;
        s_amount = amount;
        trackTA("reward_clicked", currencyId, TORMERA_CHANNEL, TORMERA_SOURCE);
        // The callbacks feed the shared state. The impression clears s_lastAdLoadFailed,
        // completion reports the close and recomputes readiness, and the reward goes through
        // notifyRewardEarned as AdMob's does.
        TormeraAds.Companion.showRewarded(activity, new ShowListener() {
            @Override
            @MainThread
            public void onShowFailed(@NonNull TormeraAdInfo tormeraAdInfo, @NonNull ShowError showError) {
                Log.e(TAG_TORMERA, "Show failed - " + showError + ", tormeraAdInfo " + tormeraAdInfo);
                trackTA("reward_show_fail", showError.toString(), TORMERA_CHANNEL, TORMERA_SOURCE);
                // Same currency and amount, so a failed Tormera show still gives the player an
                // AdMob attempt.
                showRewardVideo(currencyId, amount);
            }

            @Override
            @MainThread
            public void onShowImpression(@NonNull TormeraAdInfo tormeraAdInfo) {
                // A Tormera impression counts as a success, so the next show goes back to AdMob
                // unless the weekly probe is due or AdMob fails again.
                s_lastAdLoadFailed = false;
                Log.i(TAG_TORMERA, "Show impression, tormeraAdInfo " + tormeraAdInfo);
            }

            @Override
            public void onShowCompleted(@NonNull TormeraAdInfo tormeraAdInfo) {
                Log.i(TAG_TORMERA, "The video ad was closed, tormeraAdInfo " + tormeraAdInfo);
                googleJNILib.setAdClosed(true);
                refreshRewardVideoAvailability();
            }

            @Override
            public void onUserEarnedReward(@NonNull TormeraAdInfo tormeraAdInfo, @NonNull TormeraReward reward) {
                Log.i(TAG_TORMERA, "User earned tormera reward, tormeraAdInfo " + tormeraAdInfo);
                notifyRewardEarned(TORMERA_CHANNEL, TORMERA_SOURCE);
            }

            @Override
            public void onShowPlaybackEvent(@NonNull TormeraAdEventInfo tormeraAdEventInfo) {
                Log.i(TAG_TORMERA, "Show playback event - " + tormeraAdEventInfo);
            }

            @Override
            @MainThread
            public void onShowAction(@NonNull TormeraAdEventInfo tormeraAdEventInfo) {
                Log.i(TAG_TORMERA, "Show action - " + tormeraAdEventInfo);
            }
        }, Collections.emptyMap());
    }

    private static boolean isUnitIdEmpty(){
        // Null means initialize was never called; getUnitId then falls back to the resource id.
        return s_rewardUnitId == null || s_rewardUnitId.isEmpty();
    }

    private static void refreshRewardVideoAvailability(){
        Activity activity = ContextManager.getActivity();
        // These are the same conditions showRewardVideoWithTormera uses to pick Tormera, so the
        // flag given to the native side matches what a show could play.
        boolean isTormeraAdReady = isTormeraEnabled() && isTormeraInGroup(ContextManager.getActivity()) && s_tormeraInitialized &&  ContextManager.isActivityValid(activity) &&
                               (s_lastAdLoadFailed || isWeeklyTormeraProbeDue(activity)) &&
                               TormeraAds.Companion.isAdReady(null, Collections.emptyMap());
        // True when either source can play; for example, with no AdMob ad but a ready Tormera ad,
        // it still reports loaded.
        googleJNILib.setAdLoaded(isAdLoaded || isTormeraAdReady);
    }

    /**
     * Runs on the UI thread, posted from requestLoadVideoAd or mainHandler. Without a valid
     * activity it returns without starting a load, so no callback schedules another retry.
     */
    private static void doLoadRewardVideo(){
        Log.i(TAG, "do load reward video");

        Activity activity = ContextManager.getActivity();
        if(!ContextManager.isActivityValid(activity)){
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(activity, getUnitId(), adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                Log.i(TAG, "reward ad loaded successfully !!!!!!!!!!");
                // A success clears the failure flag before setCurrRewardAd recomputes readiness.
                s_lastAdLoadFailed = false;
                setCurrRewardAd(rewardedAd);
                trackTA("reward_ad_loaded", rewardedAd.toString(), "", "");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i(TAG, "Failed to load reward ad !!!!!!!!!!" + loadAdError.toString());
                s_lastAdLoadFailed = true;
                // Readiness is recomputed right away, so a ready Tormera ad can still be reported
                // while AdMob retries.
                refreshRewardVideoAvailability();
                trackTA("reward_load_fail",
                        "errMessage: " + loadAdError.getMessage() + " errCode: " + loadAdError.getCode(),
                        loadAdError.getDomain(), "responseInfo: " + loadAdError.getResponseInfo());
                // No fill waits three times longer. With retried = 1, no fill waits 30 * 10 / 10 = 30s
                // and other errors wait 10s. retried is not advanced on this path, so repeated failures
                // reuse the same delay.
                if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                    scheduleRetryWithDelay(NO_FILL_DELAY_SEC * calculateDelay(retried) / BASE_DELAY_SEC);
                } else {
                    scheduleRetryWithDelay(calculateDelay(retried));
                }
            }
        });
    }

    private static void requestLoadVideoAd()
    {
        // The activity is captured here and used again after the sleep, so the load is posted
        // through this activity.
        Activity activity = ContextManager.getActivity();
        if(!ContextManager.isActivityValid(activity)){
            return;
        }

        // Only the attempt where retried equals MAX_RETRIES is tracked; later attempts keep
        // counting and keep the capped 630s delay.
        if (retried == MAX_RETRIES)
        {
            trackTA("adLoadRetryMax", "Max retry times: " + MAX_RETRIES, "", "");
        }

        // The delay uses the count before the increment: attempts 0, 1 and 2 wait 0s, 10s and 30s.
        int delay = calculateDelay(retried);
        retried++;

        Log.i(TAG, "Attempt loadVideoAd in " + delay + "s");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt cuts the wait short, and the load still goes ahead.
                    Thread.sleep(delay * 1000);
                } catch (InterruptedException e) {
                }
                //Call load again
                try {
                    activity.runOnUiThread(AdMobSDK::doLoadRewardVideo);
                }catch (Exception ignored){}
            }
        }).start();
    }

    /**
     * Only an exhausted counter is reset; a count still below the cap keeps its growing delays.
     */
    public static void resetRetryTimes(){
        if(retried >= MAX_RETRIES){
            retried = 0;
        }
    }

    private static int calculateDelay(int retryNum) {
        // Computes (2^n - 1) * 10 seconds: n = 0 gives 0, n = 3 gives 70, and n = 6 or more gives
        // 630.
        double power = Math.pow(2, Math.min(retryNum, MAX_RETRIES));
        return (int) ((power - 1) * BASE_DELAY_SEC);
    }

    private static void scheduleRetryWithDelay(int delayInSeconds) {
        mainHandler.postDelayed(() -> {
            // If a load succeeded while this retry was pending, the retry does nothing.
            if (!isAdLoaded) {
                doLoadRewardVideo();
            }
        }, delayInSeconds * 1000L);
    }

    private static void consumeCurrRewardAd(){
        // With no held ad the show fails at once, and no load is requested on this path.
        if(mRewardedVideoAd == null){
            Log.i(TAG, "no reward ad now !!!!!!!!");
            // Marking the load as failed makes the next showRewardVideoWithTormera prefer Tormera.
            s_lastAdLoadFailed = true;//force to use tormera
            refreshRewardVideoAvailability();
            trackTA("reward_show_fail", "ad_null", s_channel, s_source);
            return;
        }

        Activity activity = ContextManager.getActivity();
        // Returning here leaves the held ad in place for the next show.
        if(activity == null) {
            Log.i(TAG, "Activity is null!");
            return;
        }

        Log.i(TAG, "show reward ad now !!!!!!!!");
        // The paid event may clear mRewardedVideoAd during show, so the shown ad is kept here.
        RewardedAd shownAd = mRewardedVideoAd;
        // userEarnedReward is the reward callback, so the grant uses the s_currencyId and s_amount
        // set by showRewardVideo.
        shownAd.show(activity, AdMobSDK::userEarnedReward);

        //force clear ad
        shownAd.setOnPaidEventListener(null);
        // The ad is cleared right after show, so a second tap finds no ad instead of the same one.
        mRewardedVideoAd = null;
        isAdLoaded = false;//set false, so we can load next ad
        trackTA("reward_played", s_currencyId, s_channel, s_source);

        googleJNILib.setAdLoaded(false);

        //prepare next.
        requestLoadVideoAd();
    }

    private static void setCurrRewardAd(RewardedAd rewardedAd) {
        // A null ad leaves the current ad and its listener untouched.
        if (rewardedAd == null)
            return;
        // Detaching the old ad's listener stops its later paid event from clearing the new ad.
        if (mRewardedVideoAd != null)
            mRewardedVideoAd.setOnPaidEventListener(null);

        mRewardedVideoAd = rewardedAd;////ad keep in the variable
        isAdLoaded = true;
        // A success restarts the backoff, so the load requested after the next show waits 0s.
        retried = 0;//reset the retry counter

        mRewardedVideoAd.setOnPaidEventListener(adValue -> {
            // The paid event reports revenue and drops the ad, so the next show finds no ad unless
            // a new load finishes first.
            handlePaidEvent(adValue);

            //force clear ad
            mRewardedVideoAd = null;
            isAdLoaded = false;
        });

        // Must follow the assignment above, because parseSource reads mRewardedVideoAd.
        parseSource();
        trackTA("reward_loaded", null, s_channel, s_source);

        refreshRewardVideoAvailability();
        Log.i(TAG, "reward loaded from " + s_source);
    }

    private static void parseSource()
    {
        try{
            ResponseInfo responseInfo = mRewardedVideoAd.getResponseInfo();
            String adapterClassName = responseInfo.getMediationAdapterClassName();
            // The prefix is 25 characters, so "com.google.ads.mediation.foo.FooAdapter" becomes
            // "foo.FooAdapter" and other names are kept whole; a null name throws inside the try
            // and leaves s_source unchanged.
            s_source = 0 == adapterClassName.indexOf("com.google.ads.mediation.")
                    ? adapterClassName.substring(25) : adapterClassName;
        }catch(Exception ignore) {
        }
    }

    private static void handlePaidEvent(AdValue adValue)
    {
        String currencyId = adValue.getCurrencyCode();
        long valueInMicros = adValue.getValueMicros();
        int precisionType = adValue.getPrecisionType();
        // The logged value is truncated to whole units, e.g. 1500000 micros logs as 1; the full
        // micros are what gets reported.
        Log.i(TAG,"handlePaidEvent currencyId = " + currencyId + "==" + (long) (valueInMicros * 0.000001) + "==" + precisionType);
        googleJNILib.StatisticalAdRevenue(valueInMicros,currencyId);
        FirebaseSDK.logFirebaseVideoPaidEvent(precisionType,valueInMicros,currencyId);
    }

    private static void userEarnedReward(RewardItem rewardItem)
    {
        int rewardAmount = rewardItem.getAmount();
        Log.i(TAG,"TimeTrack AD earned reward currencyId = " + s_currencyId + " " + rewardAmount);
        if(s_currencyId.equals("scout")){
            Log.i(TAG, "currencyId == scout************");
        }
        notifyRewardEarned(s_channel, s_source);
    }

    /**
     * Checks if Tormera integration is enabled by the remote config.
     */
    private static boolean isTormeraEnabled() {
        return TormeraRemoteConfig.isEnabled();
    }

    /**
     * Checks if the current user is in the AB test group for Tormera.
     */
    private static boolean isTormeraInGroup(Activity activity) {
        return TormeraRemoteConfig.isInGroup(activity);
    }

    private static void initializeTormera(Activity activity) {
        String apiKey = activity.getString(R.string.tormera_api_key);
        if(apiKey.isEmpty()){
            Log.i(TAG_TORMERA, "tormera_api_key is empty, skip Tormera initialization");
            return;
        }
        // Sets variant 'b' for users in the group and 'a' for others, before initialize is called.
        TormeraAds.Companion.getSettings().getSdk().setVariant(isTormeraInGroup(activity) ? 'b' : 'a');
        TormeraAds.Companion.initialize(activity, apiKey, new InitializationListener() {
            @Override
            public void onInitializationError(@NonNull InitError initError) {
                // Mark tormera as not initialized so that we do not call its 'isAdReady' until reinitialization happens.
                if(isTormeraInGroup(activity)) {
                    s_tormeraInitialized = false;
                    refreshRewardVideoAvailability();
                    scheduleTormeraInitializationRetry();
                }
                Log.i(TAG_TORMERA, "Tormera initialization failed - " + initError.getType().description(activity));
            }

            @Override
            public void onInitialized() {
                if(isTormeraInGroup(activity)) {
                    // Mark tormera as initialized so that we can safely call its API later.
                    s_tormeraInitialized = true;
                    refreshRewardVideoAvailability();
                }
                Log.i(TAG_TORMERA, "Tormera initialization completed");
            }
        }, () -> isTormeraInGroup(activity));
    }

    private static synchronized void scheduleTormeraInitializationRetry() {
        // While a retry is already pending, further init errors do not schedule another.
        if (s_tormeraInitRetryScheduled) {
            return;
        }
        s_tormeraInitRetryScheduled = true;
        mainHandler.postDelayed(() -> {
            // Cleared before running, so the reschedule below or a new init error can post again.
            s_tormeraInitRetryScheduled = false;
            Activity activity = ContextManager.getActivity();
            if (ContextManager.isActivityValid(activity)) {
                initializeTormera(activity);
            } else {
                // Without a valid activity, it tries again every 30s.
                scheduleTormeraInitializationRetry();
            }
        }, TORMERA_INIT_RETRY_DELAY_MS);
    }

    private static int getCurrentWeekKey() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // Computes year * 100 + week number, so week 7 of year Y gives Y * 100 + 7; the key
        // changes at each week boundary under the default locale's calendar rules.
        return calendar.get(java.util.Calendar.YEAR) * 100 + calendar.get(java.util.Calendar.WEEK_OF_YEAR);
    }

    private static boolean isWeeklyTormeraProbeDue(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(TORMERA_WEEK_PREF, Context.MODE_PRIVATE);
        // The default -1 never matches a key, so the probe is due on first use and again whenever
        // the stored week differs from the current one.
        int savedWeek = prefs.getInt(TORMERA_WEEK_KEY, -1);
        return savedWeek != getCurrentWeekKey();
    }

    private static void markWeeklyTormeraProbeDone(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(TORMERA_WEEK_PREF, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the in-memory preferences return the new
        // value at once, so the next check sees the probe as done.
        prefs.edit().putInt(TORMERA_WEEK_KEY, getCurrentWeekKey()).apply();
    }

    private static void notifyRewardEarned(String channel, String source) {
        // Uses s_currencyId from the latest show call, whichever source paid the reward.
        DataTracking.trackAdjustGeneralEvent(s_currencyId);

        // For example "tormera_google-rewarded" for Tormera, or "admob-" followed by the adapter
        // name for AdMob.
        String channelSource = channel + "-" + source;

        googleJNILib.onAdmobVideoAdRewarded(true, s_currencyId, s_amount, channelSource);
        googleJNILib.setAdClosed(true);
        trackTA("reward_earned", s_currencyId, channel, source);
    }

    private static String getUnitId(){
        // Falls back to the resource unit id only when none was set and an activity is valid;
        // otherwise it returns s_rewardUnitId, which may still be null or empty.
        return isUnitIdEmpty() && ContextManager.isActivityValid(ContextManager.getActivity()) ? ContextManager.getActivity().getString(R.string.admob_rewared_video_ad_unit_id) : s_rewardUnitId;
    }

    private static void trackTA(String step)
    {
        // Events are built only when TASDK's level is above zero.
        if(TASDK.getLevel() > 0)
        {
            Map<String, String> properties = new ArrayMap<>();
            properties.put("step", step);
            trackTA(properties);
        }
    }

    private static void trackTA(String step, String adsReward, String adsAgent, String adsSource)
    {
        if(TASDK.getLevel() > 0)
        {
            Map<String, String> properties = new ArrayMap<>();
            properties.put("step", step);

            // Null or empty values are left out rather than sent as empty properties.
            if (adsReward != null && adsReward.length() > 0)
                properties.put("ads_reward", adsReward);
            if (adsAgent != null && adsAgent.length() > 0)
                properties.put("ads_agent", adsAgent);
            if (adsSource != null && adsSource.length() > 0)
                properties.put("ads_source",adsSource);

            trackTA(properties);
        }
    }

    private static void trackTA(Map<String, String> properties)
    {
        // Every event carries the unit id that getUnitId resolves at send time.
        properties.put("unit_id", getUnitId());
        TASDK.trackEvent("client_ads", properties);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;

        // On API 23 and up, only Wi-Fi, cellular or Ethernet transports count; any other active
        // transport gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null)
                return false;
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            return capabilities != null && (
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            );
        } else {
            // Backward compatibility for API < 23
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }
}
