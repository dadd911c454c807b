/*
 * Checks GoogleSDK.review() end to end: whether the in-app review card is shown or the Play Store
 * page is opened instead, and what the engine receives through onCompeleteGoogleReview. Before
 * each test, device() resets the lazily made review manager and registers an app for market links.
 * The tests then vary Play services, the installer package, the network and the activity state.
 * The expected engine value is 0 when the card is shown and 1 whenever the store page is opened.
 */
package com.telneza.Kickoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.telneza.GameTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** In-app review through GoogleSDK.review(). */
public class GoogleReviewTest extends GameTestBase {
    private static final String STORE_PAGE = "market://details?id=com.telneza.football";
    private PackageManager pm;

    @Before
    public void device() throws Exception {
        // As in a fresh process: the review manager is made on first use (a static of GoogleSDK).
        Field f = GoogleSDK.class.getDeclaredField("reviewManager");
        f.setAccessible(true);
        // Nulling the static makes review() create a new manager instead of reusing one from an
        // earlier test.
        f.set(null, null);
        pm = activity.getPackageManager();
        // The Play Store app opens market:// links.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        // Registers the store app for the exact market link that the fallback opens.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), store);
        idle();
    }

    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // This only makes the package present; it does not make this app Play-installed, which
        // tests set separately with setInstallerPackageName.
        shadowOf(pm).installPackage(gms);
    }

    /** The links opened, as their data uris. */
    private List<String> opened() {
        List<String> all = new ArrayList<>();
        // Newest launches come first, so inserting at index 0 gives launch order. The queue is
        // emptied, so each stage of a test sees only the links opened since the previous call.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) all.add(0, String.valueOf(i.getData()));
        }
        return all;
    }

    private static String reviews() {
        return engine().stream().filter(s -> s.startsWith("onCompeleteGoogleReview")).collect(Collectors.toList()).toString();
    }

    @Test
    public void reviewCompletesInTheAppWhenInstalledByPlay() {
        installPlayServices();
        // With Play services present and the app installed by the Play Store, the flow shows and
        // closes the card, so the result is 0 and no link is opened.
        pm.setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        GoogleSDK.review();
        idle();
        assertTrue(log("PlayReview").contains("launchReviewFlow: review card shown and closed"));
        assertEquals("[onCompeleteGoogleReview(0)]", reviews());
        assertTrue(opened().isEmpty());
    }

    @Test
    public void reviewFallsBackToTheStorePage() {
        GoogleSDK.review(); // no Play services
        idle();
        assertEquals("[onCompeleteGoogleReview(1)]", reviews());
        assertEquals("[" + STORE_PAGE + "]", opened().toString());
        // Without Play services, no review request is made at all.
        assertFalse(log("PlayReview").stream().anyMatch(m -> m.startsWith("requestReviewFlow")));

        installPlayServices(); // not installed by Play: the flow is a no-op
        ShadowLog.clear();
        GoogleSDK.review();
        idle();
        assertTrue(log("PlayReview").contains("launchReviewFlow: no-op, nothing shown"));
        assertEquals("[onCompeleteGoogleReview(1)]", reviews());
        assertEquals("[" + STORE_PAGE + "]", opened().toString());

        // Offline, the request itself fails with code 7, and the store page is still the fallback.
        GoogleSignInTest.offline(activity);
        ShadowLog.clear();
        GoogleSDK.review();
        idle();
        assertTrue(log("PlayReview").contains("requestReviewFlow -> failed 7: network unavailable"));
        assertEquals("[onCompeleteGoogleReview(1)]", reviews());
        assertEquals("[" + STORE_PAGE + "]", opened().toString());
    }

    @Test
    public void aFailedLaunchIsReportedOnce() {
        installPlayServices();
        pm.setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        GoogleSDK.review();
        // The request answers and the flow is launched; the activity finishes before the flow runs.
        while (log("PlayReview").stream().noneMatch(m -> m.startsWith("launchReviewFlow activity"))) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        activity.finish();
        idle();
        assertTrue(log("PlayReview").contains("launchReviewFlow -> failed activity cannot show the review flow"));
        // The failure yields exactly one result of 1 and one store link.
        assertEquals("[onCompeleteGoogleReview(1)]", reviews());
        assertEquals("[" + STORE_PAGE + "]", opened().toString());
    }
}
