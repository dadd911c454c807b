/*
 * Robolectric tests that call the static GL2JNIActivity.startVibrate and check the activity's
 * Vibrator through its ShadowVibrator, using the activity and controller inherited from
 * GameTestBase.
 */
package com.telneza.SimpleGame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Vibrator;

import com.telneza.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

/** startVibrate waits 50 ms, buzzes 50 ms, once; onStop cancels it. */
public class VibrateTest extends GameTestBase {
    @Test
    public void startVibrateBuzzesOnce() {
        GL2JNIActivity.startVibrate();
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        // The pattern {50, 50} means 50 ms off and then 50 ms on, and a repeat index of -1 plays
        // it once.
        assertArrayEquals(new long[] {50, 50}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
        assertTrue(vibrator.isVibrating());
        // Advancing the main looper 100 ms covers the whole 50 + 50 ms pattern, so the buzz must
        // be over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void stopCancelsTheVibration() {
        GL2JNIActivity.startVibrate();
        controller.pause().stop();
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        assertTrue(vibrator.isCancelled());
        assertFalse(vibrator.isVibrating());
    }
}
