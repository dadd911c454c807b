/*
 * Drives the two offer-wall SDK wrappers, TapjoySDK and FyberAdSDK, against the started
 * googlestart activity and checks what each one logs or starts. The Tapjoy tests call initialize,
 * wait for the asynchronous connect to request the wall, then call showOfferWall and step the main
 * looper to see the show, the dismissal and the re-request in order. The Fyber test reads the
 * activity that was started for result. goOffline clears the active network, so later requests
 * fail with "No network connection".
 */
package com.telneza.Kickoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.telneza.GameTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

public class OfferWallTest extends GameTestBase {
    private static final String WALL = "requestContent TapOffWall";

    /**
     * Counts only the log lines under tag that equal msg exactly, so a line with any extra text is
     * not counted.
     */
    private static long count(String tag, String msg) {
        return log(tag).stream().filter(msg::equals).count();
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The wrappers read a null active network as offline, and it stays that way for the rest
        // of the test.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Connect with the user id, request the wall, show it, request again after dismissal. */
    @Test
    public void tapjoyConnectsShowsAndReloadsTheOfferWall() throws Exception {
        assertTrue(log("Tapjoy").contains("onActivityStart com.telneza.FootballManager.test.googlestart"));
        // The user id is set before initialize because the connect call reads it into
        // TJC_OPTION_USER_ID.
        googlestart.setUserId("player-7");
        TapjoySDK.initialize();
        assertTrue(waitFor("Tapjoy", WALL));
        // Runs the queued main-looper tasks so the placement fetch appears in the log.
        idle();
        assertTrue(log("Tapjoy").contains("connect sdkKey=YOUR_TAPJOY_SDK_KEY flags={TJC_OPTION_ENABLE_LOGGING=false,"
                + " TJC_OPTION_USER_ID=player-7} context=com.telneza.football"));
        assertTrue(log("Tapjoy").contains("getPlacement TapOffWall"));

        TapjoySDK.showOfferWall();
        assertTrue(log("Tapjoy").contains("showContent TapOffWall ready=true"));
        assertEquals(1, count("Tapjoy", WALL));
        idle(); // show, then dismiss: the wall is requested again
        assertEquals(2, count("Tapjoy", WALL));

        controller.stop();
        assertTrue(log("Tapjoy").contains("onActivityStop com.telneza.FootballManager.test.googlestart"));
    }

    /** Offer wall branches: content not ready or not available is requested instead of shown; a failed connect is logged. */
    @Test
    public void tapjoyRequestsInsteadOfShowingUnreadyContent() throws Exception {
        TapjoySDK.initialize();
        assertTrue(waitFor("Tapjoy", WALL));
        idle();
        TapjoySDK.showOfferWall();
        // Running one task at a time stops the looper after the request that follows dismissal,
        // before its content is ready, so the second showOfferWall finds unready content.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.runOneTask(); // shown
        main.runOneTask(); // dismissed: requested again
        main.runOneTask(); // request succeeded, content not ready yet
        TapjoySDK.showOfferWall();
        // The count of 3 is the request on connect, the one after dismissal, and the one this
        // unready show made instead of showing.
        assertEquals(3, count("Tapjoy", WALL));
        idle();

        goOffline();
        TapjoySDK.showOfferWall(); // shown; the request after dismissal fails
        idle();
        TapjoySDK.showOfferWall();
        idle();
        // Offline, the request after the second dismissal is number 4, and the request the last
        // show made when no content was available is number 5; only two showContent lines were
        // logged in all.
        assertEquals(5, count("Tapjoy", WALL));
        assertEquals(2, log("Tapjoy").stream().filter(m -> m.startsWith("showContent")).count());

        TapjoySDK.initialize();
        // A second initialize while offline makes connect fail, and the failure is logged under
        // Ads-Tapjoy with code 2.
        assertTrue(waitFor("Ads-Tapjoy", "TimeTrack Tapjoy connect call failed, code: 2 msg: No network connection"));
    }

    /** Fyber starts with the user id; an available wall is started for result 8795; offline is logged. */
    @Test
    public void fyberStartsAndOpensTheOfferWall() {
        googlestart.setUserId("player-8");
        FyberAdSDK.initialize();
        assertTrue(log("Fyber").contains("start appId=YOUR_FYBER_APP_ID userId=player-8"
                + " securityToken=YOUR_FYBER_SECURITY_TOKEN activity=com.telneza.FootballManager.test.googlestart"));

        FyberAdSDK.showOfferWall();
        idle();
        IntentForResult wall = shadowOf(activity).getNextStartedActivityForResult();
        // The wall is started for result with request code 8795 and is asked to close on redirect.
        assertEquals(8795, wall.requestCode);
        assertEquals("com.fyber.ads.OFFER_WALL", wall.intent.getAction());
        assertTrue(wall.intent.getBooleanExtra("close_on_redirect", false));

        goOffline();
        FyberAdSDK.showOfferWall();
        idle();
        // The offline failure is logged under the Firebase tag, leading space included.
        assertTrue(log("Firebase").contains(
                " =========== Something went wrong with the Ad request: No network connection"));
    }
}
