package com.telneza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telneza.FootballManager.test.googlestart;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Launches the launcher activity as a phone would before each test, and reads what reached the
 * engine stand-in (tag "engine") and the other stand-ins through the device log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<googlestart> controller;
    protected googlestart activity;

    @Before
    public void launch() {
        ShadowLog.clear();
        controller = Robolectric.buildActivity(googlestart.class, launchIntent()).setup();
        activity = controller.get();
    }

    protected Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), googlestart.class.getName());
    }

    /** Runs what is posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages logged under tag, oldest first. */
    protected static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** The calls that reached the engine, such as "setAdLoaded(true)". */
    protected static List<String> engine() {
        return log("engine");
    }

    /**
     * Waits up to five seconds, running the main looper, until a message under tag starts with
     * prefix; for work done on the copy, GL, audio or analytics threads.
     */
    protected static boolean waitFor(String tag, String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            if (log(tag).stream().anyMatch(m -> m.startsWith(prefix))) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
