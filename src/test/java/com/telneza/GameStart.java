package com.telneza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telneza.FootballManager.test.googlestart;
import com.telneza.SampleApp.GL2JNILib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as a phone would: the launcher intent creates the activity, then the engine makes
 * its start-up calls. The device log, with the engine stand-in's lines, is printed as it goes.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), googlestart.class.getName());
        googlestart activity = Robolectric.buildActivity(googlestart.class, launch).setup().get();

        GL2JNILib.setupPaths();
        GL2JNILib.createView();
        GL2JNILib.copyResourceFiles();
        for (int step = 0; step <= 8; step++) {
            com.telneza.Kickoff.googlestart.initSDK(step);
        }
        // The SDK steps and their answers run on the main looper; the copy and the engine's
        // onCopyResourceSuccess run on their own threads.
        for (int i = 0; i < 50 && !logged("onCopyResourceSuccess"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(activity.getLocalClassName() + " started: " + logged("onCopyResourceSuccess"));
    }

    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("engine").stream().anyMatch(l -> l.msg.startsWith(msg));
    }
}
