/*
 * Exercises GoogleSDK's Play Games sign-in calls and checks what reaches the engine and the TA
 * log. login() and offline() are shared with the other Google tests: login() waits out the
 * launch's silent sign-in, calls LoginGoogleGame and returns the last setGoogleID call. The tests
 * cover one-time initialization, the one-shot Game Stats code, logout, silent sign-in tracking,
 * and the offline, background and finishing-activity failures.
 */
package com.telneza.Kickoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.telneza.GameTestBase;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

/** Play Games sign-in through GoogleSDK's entry points. */
public class GoogleSignInTest extends GameTestBase {

    /** LoginGoogleGame as the engine calls it; returns the setGoogleID call that reached the engine. */
    static String login() {
        idle(); // the launch's silentSignIn refreshes the cached flag for this (signed-out) app
        GoogleSDK.LoginGoogleGame();
        idle();
        // Keeps the last matching call, or "" when none was made, as happens when login fails.
        return engine().stream().filter(s -> s.startsWith("setGoogleID(")).reduce((a, b) -> b).orElse("");
    }

    static void offline(Context context) {
        // In these tests, a null active network means offline. A caller that wants the network
        // back must save it first, as silentSignInTracksTheAuthState does.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    private static boolean tracked(String action) {
        // The trailing comma stops one action from matching a longer action that starts with the
        // same text.
        return log("TA").stream().anyMatch(m -> m.startsWith("client_login") && m.contains("action=" + action + ","));
    }

    @Test
    public void initializeStepStartsPlayGamesOnce() throws Exception {
        Field f = GoogleSDK.class.getDeclaredField("sSdkInitialized");
        f.setAccessible(true);
        // Only the first of the two init calls starts Play Games, but both are tracked as the
        // google_sdk_init step.
        f.setBoolean(null, false); // as in a fresh process
        googlestart.initSDK(4);
        googlestart.initSDK(4);
        idle();
        assertEquals(1, log("PlayGames").stream().filter(m -> m.startsWith("initialize ")).count());
        assertEquals(2, log("TA").stream().filter(m -> m.contains("step=google_sdk_init")).count());
    }

    @Test
    public void loginSendsPlayerAndGameStatsCodeOnce() {
        String call = login();
        String session = call.substring("setGoogleID(".length(), call.indexOf(", "));
        assertTrue(call, call.matches("setGoogleID\\(\\S+, " + Pattern.quote(Build.MODEL)
                + " player, content://\\S+\\?sz=128, \\)"));
        // The Game Stats code is handed out once per session: a second take for the same session
        // returns "".
        String stats = GoogleSDK.takeGameStatsAuthCode(session);
        assertFalse(stats.isEmpty());
        assertNotEquals(session, stats);
        assertEquals("", GoogleSDK.takeGameStatsAuthCode(session));
    }

    @Test
    public void logoutAndNewLoginDropTheGameStatsCode() {
        String first = login();
        String session = first.substring("setGoogleID(".length(), first.indexOf(", "));
        GoogleSDK.LogoutGoogleGame();
        // Logout drops the pending code even though it was never taken.
        assertEquals("", GoogleSDK.takeGameStatsAuthCode(session));

        String second = login(); // signed in already: a new auth code and a new Game Stats code
        String session2 = second.substring("setGoogleID(".length(), second.indexOf(", "));
        assertNotEquals(session, session2);
        assertFalse(GoogleSDK.takeGameStatsAuthCode(session2).isEmpty());
    }

    @Test
    public void silentSignInTracksTheAuthState() {
        idle();
        assertTrue(tracked("silent_failed_not_authenticated")); // the launch's probe, signed out
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Saves the network so it can be restored; with no network, silentSignIn is tracked as an
        // ApiException failure.
        shadowOf(cm).setActiveNetworkInfo(null);
        GoogleSDK.silentSignIn();
        idle();
        assertTrue(tracked("silent_failed_ApiException"));

        shadowOf(cm).setActiveNetworkInfo(network);
        login();
        GoogleSDK.silentSignIn();
        idle();
        assertTrue(tracked("silent_success"));
    }

    @Test
    public void loginOfflineFails() {
        offline(activity);
        login();
        assertTrue(engine().contains("onGoogleLoginFailed()"));
        assertTrue(tracked("signIn_failed"));
        assertFalse(engine().stream().anyMatch(s -> s.startsWith("setGoogleID(")));
    }

    @Test
    public void loginInTheBackgroundIsCanceled() {
        idle();
        // Pausing puts the activity in the background before the login, and the engine receives
        // this as a cancel.
        controller.pause();
        GoogleSDK.LoginGoogleGame();
        idle();
        assertTrue(engine().contains("onGoogleLoginCanceled()"));
        assertTrue(tracked("canceled"));
    }

    @Test
    public void loginWithAFinishingActivityFails() {
        idle();
        activity.finish();
        GoogleSDK.LoginGoogleGame();
        idle();
        assertTrue(engine().contains("onGoogleLoginFailed()"));
        // A finishing activity fails the login before any interactive signIn is attempted.
        assertFalse(log("PlayGames").stream().anyMatch(m -> m.startsWith("signIn ")));
    }
}
