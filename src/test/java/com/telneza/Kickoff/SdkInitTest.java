package com.telneza.Kickoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.telneza.GameTestBase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

public class SdkInitTest extends GameTestBase {

    /** The step of each TA client_start event, such as "ump_init" or "text_editor_failed: reason". */
    private static List<String> startSteps() {
        return log("TA").stream().filter(m -> m.startsWith("client_start "))
                .map(m -> m.replaceAll(".*step=(\\w+).*", "$1")
                        + (m.contains("reason=") ? ": " + m.replaceAll(".*reason=([^,}]*).*", "$1") : ""))
                .collect(Collectors.toList());
    }

    @Test
    public void initSdkRunsEachStepOnTheUiThread() throws Exception {
        // The engine calls initSDK from its own thread; the steps run later on the UI thread.
        Thread engineThread = new Thread(() -> {
            for (int step = 0; step <= 9; step++) googlestart.initSDK(step);
        });
        engineThread.start();
        engineThread.join();
        assertTrue(startSteps().isEmpty());
        idle();
        assertEquals(List.of("ump_init", "facebook_sdk_init", "firebase_sdk_init", "adjust_sdk_init",
                "google_sdk_init", "billing_sdk_init", "text_editor_init"), startSteps());
        assertFalse(log("AdWords").isEmpty());
        assertFalse(log("Helpshift").isEmpty());

        // A step that throws is tracked with its reason: the activity went away before step 6 ran.
        ShadowLog.clear();
        engineThread = new Thread(() -> googlestart.initSDK(6));
        engineThread.start();
        engineThread.join();
        ContextManager.clearActivity();
        idle();
        assertEquals(List.of("text_editor_failed: No activity is registered in ContextManager"), startSteps());

        // Without a valid activity nothing is run.
        googlestart.initSDK(2);
        idle();
        assertTrue(log("Firebase").isEmpty());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void consentAllowsAdsOnlyAfterTheFormInTheEea() throws Exception {
        RewardVideoTest.freshProcess(activity, false);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c01d3e4b678");

        googlestart.initSDK(0);
        // Before consent the engine's ad calls do nothing.
        AdsAgent.initRewardVideo("ca-app-pub-1/2");
        assertEquals("", AdsAgent.getDeviceADID());
        assertFalse(GoogleSDK.umpPermit());
        assertTrue(log("Ads-AdMob").stream().noneMatch(m -> m.startsWith("mobile ads initialize")));
        assertTrue(log("AdMob").stream().noneMatch(m -> m.startsWith("AdvertisingIdClient")));

        idle();
        assertTrue(log("UMP").contains("consent form shown; consent obtained"));
        assertTrue(GoogleSDK.umpPermit());
        assertTrue(log("Firebase").contains("consent analytics_storage=granted ad_storage=granted"));
        // The listener set up rewarded video: an ad is loaded for the unit id the engine gave.
        assertTrue(waitFor("Ads-AdMob", "reward loaded from"));
        assertTrue(log("AdMob").stream().anyMatch(m -> m.startsWith("RewardedAd.load adUnitId=ca-app-pub-1/2 ")));
        assertTrue(engine().contains("setAdLoaded(true)"));
        // The ad id lookup ran off the main thread.
        assertTrue(waitFor("Ads-AdMob", "Request ad ID completed"));
        assertFalse(AdsAgent.getDeviceADID().isEmpty());
    }
}
