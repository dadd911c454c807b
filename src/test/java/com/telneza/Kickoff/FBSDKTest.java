/*
 * Drives FBSDK's public static methods on a launched activity and checks what they produce through
 * the device log: calls that reach the engine, TA tracking lines, and AppEvents and AdWords lines.
 * Login, share and friend-finder screens are found among the intents the activity started for a
 * result and answered with Robolectric's receiveResult. Each test starts logged out with start-up
 * step 1 run and ends by logging out, so no test sees another's access token.
 */
package com.telneza.Kickoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.telneza.GameTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Collections;
import java.util.List;

/** Facebook login, friends, share and app events, from FBSDK's entry points. */
public class FBSDKTest extends GameTestBase {
    @Before
    public void setUpSdk() {
        FBSDK.LogoutFacebook(); // a token left by another test class
        idle();
        googlestart.initSDK(1);
        // idle runs the posted step work; the loop below then drains every intent the launch
        // started for a result, so started() later sees only this test's intents.
        idle();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ; // the launch's permission request
    }

    @After
    public void logOut() {
        // Logging out after each test leaves AccessToken empty for the next one.
        FBSDK.LogoutFacebook();
        idle();
    }

    /** The intent the last call started for a result, checked for its request code. */
    private Intent started(int requestCode) {
        // Each call consumes one queued intent, so two calls in a row look at two different
        // launches.
        IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        return r.intent;
    }

    /** Logs in through the login screen, answered with resultCode and data. */
    private void answerLogin(int resultCode, Intent data) {
        // The login screen must be the next intent started for a result, under request code 64272.
        Intent login = started(64272);
        assertEquals("com.facebook.login.LOGIN", login.getAction());
        // The result goes to the activity's onActivityResult; idle then runs whatever it posts to
        // the main thread.
        shadowOf(activity).receiveResult(login, resultCode, data);
        idle();
    }

    private static List<String> ta() {
        return log("TA");
    }

    @Test
    public void loginSendsIdThenEmail() {
        FBSDK.LoginFacebook();
        // With no token stored, the get_token step is logged before any screen is answered.
        assertTrue(ta().toString().contains("action=get_token"));
        answerLogin(Activity.RESULT_OK, new Intent());

        AccessToken token = AccessToken.getCurrentAccessToken();
        String id = token.getUserId();
        // Name and photo are built from the user id: for an id ending in 1234 the name is "Player
        // 1234".
        String name = "Player " + id.substring(id.length() - 4);
        String photo = "https://graph.facebook.com/" + id + "/picture?width=128&height=128";
        // Exactly one setFacebookID must arrive, with id, name, token and photo in that order.
        assertEquals(Collections.singletonList("setFacebookID(" + id + ", " + name + ", " + token.getToken() + ", " + photo + ")"),
                engine().stream().filter(c -> c.startsWith("setFacebookID")).toList());
        assertTrue(engine().contains("setFacebookEmail(" + id + ", user" + id + "@example.com)"));
    }

    @Test
    public void storedTokenSendsIdAtOnceAndLogoutClearsIt() {
        FBSDK.LoginFacebook();
        answerLogin(Activity.RESULT_OK, new Intent());
        String id = AccessToken.getCurrentAccessToken().getUserId();

        // With a stored token, a second login starts no screen and sends setFacebookID again, so
        // two calls for this id are counted.
        FBSDK.LoginFacebook();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(2, engine().stream().filter(c -> c.startsWith("setFacebookID(" + id + ", ")).count());
        assertTrue(ta().toString().contains("action=token_exist"));

        FBSDK.LogoutFacebook();
        idle();
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void loginErrorAndCancelReachTheEngine() {
        FBSDK.LoginFacebook();
        // An error extra turns an OK result into a failure, and its text is echoed in TA's action.
        answerLogin(Activity.RESULT_OK, new Intent().putExtra("error", "server down"));
        assertTrue(engine().contains("onFacebookLoginFailed()"));
        assertTrue(ta().toString().contains("action=error:server down"));

        FBSDK.LoginFacebook();
        // A cancel carries no data at all.
        answerLogin(Activity.RESULT_CANCELED, null);
        assertTrue(engine().contains("onFacebookLoginCanceled()"));
        assertTrue(ta().toString().contains("action=canceled"));
        assertNull(AccessToken.getCurrentAccessToken());
        // Neither the failure nor the cancel sends any setFacebook call.
        assertFalse(engine().stream().anyMatch(c -> c.startsWith("setFacebook")));
    }

    @Test
    public void deniedEmailSendsEmptyEmail() {
        FBSDK.LoginFacebook();
        // A denied email permission still sends setFacebookEmail, with an empty email after the
        // comma.
        answerLogin(Activity.RESULT_OK, new Intent().putExtra("denied_permissions", "email"));
        String id = AccessToken.getCurrentAccessToken().getUserId();
        assertTrue(engine().contains("setFacebookEmail(" + id + ", )"));
    }

    @Test
    public void friendListSendsIdNamePairs() {
        // Without a token nothing is sent, and logging in alone sends no friend list either.
        FBSDK.loadFBFriendList(); // without a token: nothing
        idle();
        FBSDK.LoginFacebook();
        answerLogin(Activity.RESULT_OK, new Intent());
        assertFalse(engine().stream().anyMatch(c -> c.startsWith("setFacebookFriends")));

        FBSDK.loadFBFriendList();
        idle();
        List<String> sent = engine().stream().filter(c -> c.startsWith("setFacebookFriends")).toList();
        assertEquals(1, sent.size());
        // Exactly two entries, each a 15-digit id, a colon and "Friend" with four digits, joined
        // by a comma, as in "123456789012345:Friend 0042,123456789012346:Friend 0107".
        assertTrue(sent.get(0), sent.get(0).matches("setFacebookFriends\\(\\d{15}:Friend \\d{4},\\d{15}:Friend \\d{4}\\)"));
    }

    @Test
    public void friendFinderLogsInFirstWithoutToken() {
        FBSDK.ShowFaceBookGameGameInvit();
        idle();
        // Without a token the invite opens the login first; once that is answered, the friend
        // finder follows under request code 64274.
        answerLogin(Activity.RESULT_OK, new Intent());
        String id = AccessToken.getCurrentAccessToken().getUserId();
        assertEquals("com.facebook.gamingservices.FRIEND_FINDER", started(64274).getAction());

        FBSDK.ShowFaceBookGameGameInvit(); // with the token: at once
        idle();
        // With a token, the friend finder opens at once and carries the logged-in user's id.
        assertEquals(id, started(64274).getStringExtra("user_id"));
    }

    @Test
    public void shareShowsTheLink() {
        FBSDK.showShared("title", "https://example.com/club", "https://example.com/i.png");
        // Only the link is checked, sent as EXTRA_TEXT of an ACTION_SEND intent under request code
        // 64273.
        Intent share = started(64273);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://example.com/club", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void eventsReachAppEventsOnTheAnalyticsThread() throws InterruptedException {
        FBSDK.trackAppActivated();
        // Activation is asserted without waiting, so it must be logged on the calling thread.
        assertTrue(log("AppEvents").stream().anyMatch(m -> m.startsWith("activateApp name=fb_mobile_activate_app")));

        FBSDK.FBLogEvent("match_won");
        FBSDK.FBRevenueLogEvent("coins_100", 0.99);
        FBSDK.logAchieveLevelEvent("5");
        FBSDK.logAdImpressionEvent("rewarded");
        FBSDK.logAdClickEvent("rewarded");
        FBSDK.logCompleteTutorialEvent("intro", "t1", true);
        FBSDK.logRateEvent("app", "store", "r1", 5, 4.0);
        FBSDK.logSubscribeEvent("o1", "EUR", 9.5);
        FBSDK.logUnlockAchievementEvent("first goal");
        FBSDK.logInitiateCheckoutEvent("coins", "c1", "iap", 2, false, "GBP", 1.5);
        // The remaining events run in order on the single analytics thread, so once the last one,
        // the checkout, is logged, all earlier ones are too.
        assertTrue(waitFor("AppEvents", "logEvent name=fb_mobile_initiated_checkout"));

        // Every AppEvents line ends with the app's package name.
        String pkg = " package=" + activity.getPackageName();
        // A revenue call yields three lines: a USD purchase, buy_coin with the value, and an event
        // named after the product id. Booleans appear as 1 or 0, and params are listed in key
        // order.
        List<String> expected = List.of(
                "logEvent name=match_won params={}",
                "logPurchase name=fb_mobile_purchase value=0.99 currency=USD params={fb_content_type=coins_100, fb_currency=USD}",
                "logEvent name=buy_coin value=0.99 params={}",
                "logEvent name=coins_100 params={}",
                "logEvent name=fb_mobile_level_achieved params={fb_level=5}",
                "logEvent name=AdImpression params={ad_type=rewarded}",
                "logEvent name=AdClick params={ad_type=rewarded}",
                "logEvent name=fb_mobile_tutorial_completion params={fb_content=intro, fb_content_id=t1, fb_success=1}",
                "logEvent name=fb_mobile_rate value=4.0 params={fb_content=store, fb_content_id=r1, fb_content_type=app, fb_max_rating_value=5}",
                "logEvent name=Subscribe value=9.5 params={fb_currency=EUR, fb_order_id=o1}",
                "logEvent name=fb_mobile_achievement_unlocked params={fb_description=first goal}",
                "logEvent name=fb_mobile_initiated_checkout value=1.5 params={fb_content=coins, fb_content_id=c1, fb_content_type=iap, fb_currency=GBP, fb_num_items=2, fb_payment_info_available=0}");
        // The filter keeps only lines starting with "log", which leaves out the activateApp line.
        assertEquals(expected.stream().map(e -> e + pkg).toList(),
                log("AppEvents").stream().filter(m -> m.startsWith("log")).toList());
        // FBLogEvent also reports to AdWords, with the event name as value and isRepeatable true;
        // only the first AdWords line is checked.
        assertTrue(log("AdWords").get(0).startsWith("reportWithConversionId conversionId=YOUR_CONVERSION_ID"
                + " label=YOUR_CONVERSION_LABEL value=match_won isRepeatable=true"));
    }

    @Test
    public void logEventNeedsAValidActivity() throws InterruptedException {
        // Finishing makes the activity invalid; a full destroy would also shut audio down for
        // the later tests in this process.
        activity.finish();
        // With the activity finishing, this event is dropped.
        FBSDK.FBLogEvent("after_destroy");
        FBSDK.logAdClickEvent("banner"); // queued after it on the one analytics thread
        // Seeing the later AdClick shows the earlier event already had its turn on the analytics
        // thread.
        assertTrue(waitFor("AppEvents", "logEvent name=AdClick"));
        assertFalse(log("AppEvents").stream().anyMatch(m -> m.contains("after_destroy")));
        // The dropped event does not reach AdWords either.
        assertTrue(log("AdWords").isEmpty());
    }
}
