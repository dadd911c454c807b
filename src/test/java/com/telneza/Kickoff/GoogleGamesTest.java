/*
 * Drives GoogleSDK's achievement and leaderboard calls under Robolectric and checks what they
 * leave behind: screens started for a result, lines logged under the PlayGames, GoogleSDK and TA
 * tags, and setGoogleID calls reaching the engine. Most tests sign in first through
 * GoogleSignInTest.login(). The signed-out tests only let the launch's work run, so each action
 * has to go through the relogin check. idle() runs queued work before anything is read, and
 * started() empties the activity's queue as it reads it.
 */
package com.telneza.Kickoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.telneza.GameTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Achievements and leaderboards through GoogleSDK's entry points. */
public class GoogleGamesTest extends GameTestBase {
    /**
     * Intent actions that the achievement and leaderboard screens are started with; started()
     * matches on them.
     */
    private static final String ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    private static final String LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";

    /** The screens started for a result, by action (the launch's permission request left out). */
    private List<IntentForResult> started(String action) {
        List<IntentForResult> all = new ArrayList<>();
        // The shadow hands back the newest launch first, so adding at index 0 restores launch
        // order: in leaderboardScoreAndScreens, get(0) is board1, the first screen shown. Every
        // other entry, the permission request included, is consumed and dropped, so a second call
        // sees only later launches.
        for (IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(r.intent.getAction())) all.add(0, r);
        }
        return all;
    }

    @Test
    public void showAchievementsStartsItsScreen() {
        GoogleSignInTest.login();
        GoogleSDK.ShowGoogleAchievement();
        idle();
        // 9003 is the request code the achievements screen is started with.
        assertEquals(9003, started(ACHIEVEMENTS).get(0).requestCode);
    }

    @Test
    public void uploadAchievementSetsClampedStepsAndUnlocksAtTarget() {
        GoogleSignInTest.login();
        // Expected result, traced: 15 steps against a target of 10 is set as steps=10; -3 against
        // 10 logs no setSteps; the standard one logs nothing at 3 of 5 and unlocks std once at 7
        // of 5; a target of 0 logs nothing.
        GoogleSDK.uploadAchievement("inc", true, 15, 10);
        GoogleSDK.uploadAchievement("inc0", true, -3, 10);
        GoogleSDK.uploadAchievement("std", false, 3, 5);
        GoogleSDK.uploadAchievement("std", false, 7, 5);
        GoogleSDK.uploadAchievement("bad", false, 1, 0);
        idle();
        assertEquals("[setSteps id=inc steps=10, unlock id=std]", log("PlayGames").stream()
                .filter(m -> m.startsWith("setSteps") || m.startsWith("unlock")).collect(Collectors.toList()).toString());
    }

    @Test
    public void leaderboardScoreAndScreens() {
        GoogleSignInTest.login();
        GoogleSDK.submitScoreToGooglePlayWeeklyFansLeaderboard(1234L);
        idle();
        // The weekly fans board uses the fixed id CgkI2qLP4LYWEAIQCA, which appears again as the
        // extra of the second leaderboard screen.
        assertTrue(log("PlayGames").contains("submitScoreImmediate id=CgkI2qLP4LYWEAIQCA score=1234"));
        assertTrue(log("GoogleSDK").contains("Submit leaderboard score succeed : 1234"));

        GoogleSDK.showGooglePlayLeaderboard("board1");
        GoogleSDK.showGooglePlayWeeklyFansLeaderboard();
        idle();
        // Both screens share request code 9004 and differ only in their leaderboardId extra.
        List<IntentForResult> boards = started(LEADERBOARD);
        assertEquals(2, boards.size());
        assertEquals(9004, boards.get(0).requestCode);
        assertEquals("board1", boards.get(0).intent.getStringExtra("leaderboardId"));
        assertEquals(9004, boards.get(1).requestCode);
        assertEquals("CgkI2qLP4LYWEAIQCA", boards.get(1).intent.getStringExtra("leaderboardId"));
    }

    @Test
    public void signedOutReloginIsSilentAndDropsTheAction() {
        // There is no login() here: only the launch's silent probe has run, so the cached flag
        // says signed out and both actions go through relogin.
        idle();
        GoogleSDK.ShowGoogleAchievement();
        GoogleSDK.showGooglePlayWeeklyFansLeaderboard();
        idle();
        assertTrue(started(ACHIEVEMENTS).isEmpty());
        assertTrue(started(LEADERBOARD).isEmpty());
        // The relogin stays silent: no interactive signIn is logged, the failure is tracked, and
        // neither screen starts.
        assertFalse(log("PlayGames").stream().anyMatch(m -> m.startsWith("signIn ")));
        assertTrue(log("TA").stream().anyMatch(m -> m.contains("action=relogin_failed_not_authenticated,")));
    }

    @Test
    public void reloginProbeStillAnswersAfterItsActivityIsGone() {
        idle();
        // Another screen starts the relogin probe and is gone before the probe answers.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        ContextManager.setActivity(other.get());
        GoogleSDK.ShowGoogleAchievement();
        // Running one task lets the probe start against the other activity before that activity is
        // destroyed.
        shadowOf(Looper.getMainLooper()).runOneTask();
        other.pause().stop().destroy();
        ContextManager.setActivity(activity);
        idle();
        // Clearing the log means the tracked failure below comes from the second call alone, which
        // shows that a probe left behind by a destroyed activity does not block later ones.
        ShadowLog.clear();
        GoogleSDK.ShowGoogleAchievement();
        idle();
        assertTrue(log("TA").stream().anyMatch(m -> m.contains("action=relogin_failed_not_authenticated,")));
    }

    @Test
    public void reloginServesEveryWaitingAction() {
        idle();
        // The player gets signed in while the cached flag still says signed out.
        GoogleSDK.LoginGoogleGame();
        String signedIn = "signIn -> success AuthenticationResult{isAuthenticated=true}";
        // Runs up to 20 single tasks until sign-in succeeds, stopping before the rest of the queue
        // can refresh the cached flag.
        for (int i = 0; i < 20 && !log("PlayGames").contains(signedIn); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(log("PlayGames").contains(signedIn));
        GoogleSDK.ShowGoogleAchievement();
        GoogleSDK.uploadAchievement("std", false, 5, 5);
        GoogleSDK.submitScoreToGooglePlayWeeklyFansLeaderboard(77L);
        idle();
        // Three actions wait on one relogin: the platform check is logged once, and each action
        // then proceeds.
        assertEquals(1, log("GoogleSDK").stream().filter(m -> m.equals("relogin relogin: checking platform auth")).count());
        assertEquals(4, engine().stream().filter(s -> s.startsWith("setGoogleID(")).count()); // login + 3 relogins
        assertEquals(9003, started(ACHIEVEMENTS).get(0).requestCode);
        assertTrue(log("PlayGames").contains("unlock id=std"));
        assertTrue(log("PlayGames").contains("submitScoreImmediate -> success null"));
    }
}
