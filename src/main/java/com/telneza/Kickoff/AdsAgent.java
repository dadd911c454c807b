/*
 * A thin facade over AdMobSDK in which each method forwards one call; initRewardVideo stores the
 * unit id before starting setup, which would otherwise return early.
 */
package com.telneza.Kickoff;

public class AdsAgent {

    private static final String TAG = "Ads-agent";
    /**
     * Created lazily by getInstance; resetRetryTimes is the only method that needs an instance.
     */
    private static AdsAgent instance;

    public static AdsAgent getInstance()
    {
        if (instance == null ){
            instance = new AdsAgent();
        }
        return instance;
    }
    public static void initRewardVideo(String unitId){
        AdMobSDK.initialize(unitId);
        AdMobSDK.setupRewardVideo();
    }

    public static String getDeviceADID()
    {
        return AdMobSDK.getDeviceADID();
    }

    public void resetRetryTimes(){
        AdMobSDK.resetRetryTimes();
    }

    /**
     * Without initRewardVideo, this starts loading only if AdMobSDK.initialize has already stored
     * a unit id.
     */
    public static void setupRewardVideo(){
        AdMobSDK.setupRewardVideo();
    }

    /**
     * Schedules a load through the retry backoff, so it may wait up to 630s depending on the
     * current count.
     */
    public static void requestRewardVideo(){
        AdMobSDK.loadRewardVideo();
    }

    /**
     * Goes through Tormera selection, which falls back to AdMob when Tormera is not chosen.
     */
    public static void showRewardVideo(String currencyId, int amount){
        AdMobSDK.showRewardVideoWithTormera(currencyId, amount);
    }
}
