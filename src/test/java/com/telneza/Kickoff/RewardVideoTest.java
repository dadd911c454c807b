/*
 * Follows the rewarded-video path from consent to reward through AdsAgent, AdMobSDK and Tormera,
 * with the network switched on and off. Each test resets the ad statics with freshProcess, lets
 * googlestart.initSDK(0) obtain consent, then has the engine set up rewarded video and waits for a
 * load. show() clears the log before each showing, so engine() and count() see only what that show
 * caused. Retry delays are checked by advancing the main looper's clock, and wakeLoadThread ends
 * the waits of the load thread.
 */
package com.telneza.Kickoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telneza.GameTestBase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class RewardVideoTest extends GameTestBase {
    private static final String UNIT = "ca-app-pub-3940256099942544/5224354917";
    /**
     * The adapter name that rewards served by AdMob carry in onAdmobVideoAdRewarded; Tormera
     * rewards carry tormera_google-rewarded instead.
     */
    private static final String ADMOB = "admob-standin.StandInRewardedAdapter";

    /**
     * The ad state of a newly started process (Robolectric keeps statics between tests): no ad id,
     * rewarded video not set up, Tormera not initialized; and the player's A/B group for Tormera.
     */
    static void freshProcess(Activity activity, boolean inGroup) throws Exception {
        // Each row is a private static field name and the value that reflection gives it.
        for (Object[] f : new Object[][]{{"inited", false}, {"m_adid", ""}, {"s_tormeraInitialized", false}}) {
            Field field = AdMobSDK.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(null, f[1]);
        }
        // commit writes synchronously, so the group is stored before initSDK reads it.
        activity.getSharedPreferences("TormeraRemoteConfig", Context.MODE_PRIVATE).edit()
                .putBoolean("in_group", inGroup).commit();
    }

    /** Consent (not required outside the EEA), then the engine sets up rewarded video and an ad loads. */
    private void consentAndLoad(boolean inGroup) throws Exception {
        freshProcess(activity, inGroup);
        googlestart.initSDK(0);
        idle();
        AdsAgent.initRewardVideo(UNIT);
        assertTrue(waitFor("Ads-AdMob", "reward loaded from"));
    }

    private NetworkInfo network;

    private void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first network seen is kept so that online(true) can restore it after online(false)
        // has set it to null.
        if (network == null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    private static void show() {
        // Clearing the log first means engine() and each tag's log list only the calls this show
        // caused.
        ShadowLog.clear();
        AdsAgent.showRewardVideo("gold", 5);
        idle();
    }

    private static String reward(String channel) {
        return "onAdmobVideoAdRewarded(true, gold, 5, " + channel + ")";
    }

    /**
     * Matches by substring rather than exactly, because these lines also carry ids and JSON.
     */
    private static long count(String tag, String part) {
        return log(tag).stream().filter(m -> m.contains(part)).count();
    }

    @Test
    public void admobAdLoadsShowsRewardsAndTheNextLoads() throws Exception {
        consentAndLoad(false);
        assertTrue(engine().contains("setAdLoaded(true)"));

        show();
        assertTrue(waitFor("Ads-AdMob", "reward loaded from"));
        // For one show, the engine calls come in this order: revenue is reported, the loaded flag
        // is cleared, the AdMob reward is given, the ad closes, and the next ad loads.
        assertEquals(List.of("StatisticalAdRevenue(10000, USD)", "setAdLoaded(false)", reward(ADMOB),
                "setAdClosed(true)", "setAdLoaded(true)"), engine());
        // Keeps only the step value of each TA client_ads line, for example reward_clicked.
        List<String> steps = log("TA").stream().filter(m -> m.startsWith("client_ads"))
                .map(m -> m.replaceAll(".*step=(\\w+).*", "$1")).collect(Collectors.toList());
        assertEquals(List.of("reward_clicked", "reward_played", "reward_earned", "reward_loaded",
                "reward_ad_loaded"), steps);
    }

    @Test
    public void failedLoadsRetryWithBackoffAndAShowWithoutAdFails() throws Exception {
        consentAndLoad(false);
        online(false);
        show();                                            // the next load fails: network error
        assertTrue(waitFor("AdMob", "RewardedAd failed to load {\"Code\":2"));
        ShadowLog.clear();
        // A network error is retried after 10 s of looper time: at 9 s no load has started, and at
        // 10 s exactly one has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(0, count("AdMob", "RewardedAd.load"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, count("AdMob", "RewardedAd.load"));

        show();                                            // nothing loaded
        // With no ad loaded, the show only clears the loaded flag and tracks ad_null once.
        assertEquals(List.of("setAdLoaded(false)"), engine());
        assertEquals(1, count("TA", "ads_reward=ad_null"));

        // No fill (blank unit id) waits three times longer.
        online(true);
        // A blank unit id makes the load end with no fill (code 3), and its retry waits 30 s,
        // three times the network-error wait.
        AdsAgent.initRewardVideo(" ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, count("AdMob", "RewardedAd failed to load {\"Code\":3"));
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(0, count("AdMob", "RewardedAd.load"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, count("AdMob", "RewardedAd.load"));
    }

    /** requestLoadVideoAd waits on a thread of its own; it is woken so its load starts within this test. */
    private static void wakeLoadThread() throws InterruptedException {
        // Polls up to 50 times, 10 ms apart, for another thread running inside an AdMobSDK inner
        // class; if none is found, it only idles the looper.
        for (int i = 0; i < 50; i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t != Thread.currentThread() && Arrays.stream(t.getStackTrace())
                        .anyMatch(e -> e.getClassName().startsWith(AdMobSDK.class.getName() + "$"))) {
                    // The interrupt ends the thread's wait, and join ensures the thread has
                    // finished before idle runs whatever it posted.
                    t.interrupt();
                    t.join();
                    idle();
                    return;
                }
            }
            Thread.sleep(10);
        }
        idle();
    }

    @Test
    public void loadDelayGrowsToTheCapAndResetsOnlyThere() throws Exception {
        consentAndLoad(false);                             // a loaded ad restarts the count
        online(false);
        ShadowLog.clear();
        for (int i = 0; i < 8; i++) {
            // The reset at i == 2 leaves the delay growing; only the one at i == 7, after the
            // capped attempt, sets it back to 0s.
            if (i == 2 || i == 7) activity.resetAdmobRetryTimes();
            AdsAgent.requestRewardVideo();
            wakeLoadThread();
        }
        // Each delay is twice the previous one plus 10 s, which gives 10·(2^n − 1) for attempt n:
        // n = 3 gives 70 s and n = 6 gives 630 s, the last before the cap.
        assertEquals(List.of("0s", "10s", "30s", "70s", "150s", "310s", "630s", "0s"),
                log("Ads-AdMob").stream().filter(m -> m.startsWith("Attempt loadVideoAd in "))
                        .map(m -> m.substring(23)).collect(Collectors.toList()));
        // Reaching the cap of six retries is tracked exactly once.
        assertEquals(1, count("TA", "ads_reward=Max retry times: 6"));
    }

    @Test
    public void tormeraTakesTheWeeklyProbeAndFailedAdMobLoads() throws Exception {
        // in_group true puts the player in the Tormera group, so the first show takes the weekly
        // probe.
        consentAndLoad(true);
        show();                                            // this week's probe is due
        assertTrue(engine().contains(reward("tormera_google-rewarded")));
        // The probe stores its week key, and the next show that week goes to AdMob.
        assertTrue(activity.getSharedPreferences("tormera_week_pref", Context.MODE_PRIVATE)
                .contains("tormera_week_key"));

        online(false);
        show();                                            // probe done, AdMob has an ad
        assertTrue(engine().contains(reward(ADMOB)));
        assertTrue(waitFor("AdMob", "RewardedAd failed to load"));

        show();                                            // the last load failed: Tormera, which fails offline
        assertTrue(log("Tormera").stream().anyMatch(m -> m.startsWith("show failed")));
        // When neither source can reward, this line is logged and the engine receives no reward
        // call.
        assertTrue(log("Ads-AdMob").contains("no reward ad now !!!!!!!!"));
        assertTrue(engine().stream().noneMatch(m -> m.startsWith("onAdmobVideoAdRewarded")));

        online(true);
        show();
        // Back online, the show goes to Tormera again, which now gives the reward.
        assertTrue(engine().contains(reward("tormera_google-rewarded")));
    }

    /** An application whose tormera_api_key is empty. */
    public static class NoTormeraKeyApp extends Application {
        @Override
        public Resources getResources() {
            // Wraps the base resources so that only tormera_api_key reads as empty, while every
            // other string id resolves as before.
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == R.string.tormera_api_key ? "" : super.getString(id);
                }
            };
        }
    }

    @Test
    @Config(application = NoTormeraKeyApp.class)
    public void anEmptyTormeraKeySkipsTormera() throws Exception {
        consentAndLoad(true);
        // With an empty key, Tormera logs nothing and the reward comes from AdMob even though
        // in_group is true.
        assertTrue(log("Tormera").isEmpty());
        show();
        assertTrue(engine().contains(reward(ADMOB)));
    }
}
