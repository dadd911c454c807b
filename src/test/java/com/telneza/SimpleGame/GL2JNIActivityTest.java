/*
 * Checks how the activity forwards lifecycle changes, window insets, back gestures and keys, and
 * mouse scrolling to the engine, and how Escape behaves when a text field has focus. Engine calls
 * pass through the GL view's event queue. Each test therefore creates the view first and calls
 * drainGL before reading engine(), which only then holds everything sent so far.
 */
package com.telneza.SimpleGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.os.Looper;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.window.OnBackInvokedCallback;

import com.telneza.GameTestBase;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class GL2JNIActivityTest extends GameTestBase {
    @Test
    public void lifecycleReachesTheEngineAndStopEndsVibration() throws Exception {
        com.telneza.SampleApp.GL2JNILib.createView();
        // Started so that the stop below has a vibration to cancel.
        GL2JNIActivity.startVibrate();
        controller.pause().stop();
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isCancelled());
        controller.restart().resume();
        // pause() and stop() yield two onActivityPause calls, and restart() with resume() yields
        // onActivityResume(false) followed by onActivityResume(true).
        drainGL();
        assertEquals("[onActivityPause(), onActivityPause(), onActivityResume(false), onActivityResume(true)]",
                engine("onActivity"));
    }

    @Test
    public void multiWindowKeepsRenderingWhilePaused() throws Exception {
        com.telneza.SampleApp.GL2JNILib.createView();
        // Both the shadow's flag and the callback are set, so the activity sees multi-window mode
        // whichever one it checks.
        shadowOf(activity).setInMultiWindowMode(true);
        activity.onMultiWindowModeChanged(true, activity.getResources().getConfiguration());
        controller.pause();
        drainGL();
        // In multi-window mode pause sends onActivityResume(false) rather than onActivityPause;
        // only the stop below sends the pause.
        assertEquals("[onActivityResume(false)]", engine("onActivity"));
        controller.stop();
        assertEquals("[onActivityResume(false), onActivityPause()]", engine("onActivity"));
    }

    @Test
    public void insetsReachTheEngine() throws Exception {
        com.telneza.SampleApp.GL2JNILib.createView();
        // Insets.of takes left, top, right, bottom. Left 30 comes from the cutout, top 24 from the
        // status bar and bottom 48 from the navigation bar, while right stays 0, giving
        // setWindowInsets(30, 24, 0, 48).
        activity.getGL2JNIView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0)).build());
        drainGL();
        assertTrue(engine().contains("setWindowInsets(30, 24, 0, 48)"));
    }

    @Test
    public void backGestureBackPressAndEscapeReachTheEngine() throws Exception {
        com.telneza.SampleApp.GL2JNILib.createView();
        idle();
        // The system back gesture. The game's own callback is honoured only when the manifest opts
        // in; otherwise the window's top callback sends KEYCODE_BACK on to onBackPressed.
        Object dispatcher = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView(), "getViewRootImpl"),
                "getOnBackInvokedDispatcher");
        ((OnBackInvokedCallback) ReflectionHelpers.callInstanceMethod(dispatcher, "getTopCallback")).onBackInvoked();
        // Second route, the onBackPressed call itself.
        activity.onBackPressed();
        // Third route, Escape; true means the key was consumed.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE)));
        drainGL();
        assertEquals("[onBackPressed(), onBackPressed(), onBackPressed()]", engine("onBack"));
        // None of the three routes finishes the activity; each only reaches the engine.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void escapeInAFocusedFieldFinishesTheInputInsteadOfGoingBack() throws Exception {
        com.telneza.SampleApp.GL2JNILib.createView();
        TextEditAgent.clearEditTextContainer();
        // A single-line, non-password field at the top left; h is its handle.
        int h = TextEditAgent.createText(0, 0, 200, 40, 0, false, "", false, 0, false, 0, false);
        TextEditAgent.showEdit(h, true);
        // Focus is requested after a delay, so the looper is run 500 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View focused = activity.getWindow().getDecorView().findFocus();
        assertTrue(focused instanceof EditText);
        // Robolectric's getCurrentFocus reports only what is set on its shadow.
        shadowOf(activity).setCurrentFocus(focused);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE)));
        drainGL();
        // Putting onBack in the filter shows that Escape sent no onBackPressed here.
        assertEquals("[onInputFinished(" + h + "), onKeyboardClose(" + h + ")]", engine("onInput", "onKeyboard", "onBack"));
    }

    @Test
    public void pointerScrollReachesTheEngineAndAZeroScrollFallsThrough() throws Exception {
        com.telneza.SampleApp.GL2JNILib.createView();
        idle();
        // A non-zero scroll is consumed. The all-zero one returns false, so other handlers may
        // take it, and it sends nothing to the engine.
        assertTrue(activity.dispatchGenericMotionEvent(scroll(0.5f, -1f)));
        assertFalse(activity.dispatchGenericMotionEvent(scroll(0f, 0f)));
        drainGL();
        // Arguments are the horizontal 0.5 and vertical -1 amounts, then the pointer position 50,
        // 60 that scroll() sets.
        assertEquals("[onScrollEvent(0.5, -1, 50, 60)]", engine("onScroll"));
    }

    private static MotionEvent scroll(float h, float v) {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 50;
        coords.y = 60;
        coords.setAxisValue(MotionEvent.AXIS_HSCROLL, h);
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, v);
        // One mouse pointer from a mouse source at time 0; the scroll amounts travel as axis
        // values, not as coordinates.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[]{props},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }

    /** The engine calls starting with one of the prefixes, oldest first. */
    private static String engine(String... prefixes) {
        return engine().stream().filter(m -> Arrays.stream(prefixes).anyMatch(m::startsWith))
                .collect(Collectors.toList()).toString();
    }

    /** Waits until everything queued on the GL thread so far has run (the queue is in order). */
    private void drainGL() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Runs only if a view exists, since each test creates one first. The latch counts down
        // when this runnable runs after every earlier one, and the wait fails after five seconds.
        activity.queueGLViewEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
