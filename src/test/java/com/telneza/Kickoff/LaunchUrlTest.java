package com.telneza.Kickoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telneza.GameTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The activity is launched from a notification (extras app_url and push_msg_id). */
public class LaunchUrlTest extends GameTestBase {
    /** A new id for each launch, since push_open is logged once per id for the whole process. */
    private final String pushId = "msg-" + System.nanoTime();

    @Override
    protected Intent launchIntent() {
        return super.launchIntent().putExtra("app_url", "tfm://match/42").putExtra("push_msg_id", pushId);
    }

    private static long pushOpens(String id) {
        return log("Firebase").stream().filter(("event push_open push_msg_id=" + id)::equals).count();
    }

    @Test
    public void notificationLaunchSetsTheUrlAndLogsPushOpenOnce() {
        assertEquals("tfm://match/42", googlestart.s_app_url);
        assertEquals(1, pushOpens(pushId));

        // A later start re-reads the intent; the same id is not logged again, a new one is.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, pushOpens(pushId));
        activity.setIntent(launchIntent().putExtra("push_msg_id", pushId + "b"));
        controller.pause().stop().restart().start().resume();
        assertEquals(1, pushOpens(pushId + "b"));

        // An icon launch leaves no URL and logs nothing.
        Robolectric.buildActivity(com.telneza.FootballManager.test.googlestart.class, super.launchIntent()).setup();
        assertEquals("", googlestart.s_app_url);
        assertEquals(2, log("Firebase").stream().filter(m -> m.startsWith("event push_open")).count());
    }
}
