/*
 * Checks the GL view that GL2JNILib.createView installs. It becomes the activity's content,
 * reports its view settings and EGL config, and turns touches into one engine call per pointer. It
 * runs queued events in order on its render thread, and it hands the same retained EGL context to
 * the view of a recreated activity. Every test calls createView first, since the other calls act
 * on that view; engine() is read as the ordered list of calls that reached the engine.
 */
package com.telneza.SampleApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.telneza.GameTestBase;

import org.junit.Test;

import javax.microedition.khronos.egl.EGL10;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class GL2JNIViewTest extends GameTestBase {
    @Test
    public void createViewMakesTheGLViewTheContentAndRunsQueuedEventsInOrderOnItsThread() throws Exception {
        GL2JNILib.createView();
        GL2JNIView view = activity.getGL2JNIView();
        // The GL view sits directly in the android.R.id.content container as its first child, not
        // wrapped in another layout.
        assertSame(view, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(engine().contains("getViewSettings()"));
        // No extra EGL context exists before the surface does.
        assertFalse(GL2JNILib.setCurrentContext(0));

        // The list is written from the GL thread and read here, so it is synchronized; the latch's
        // countDown and await also make those writes visible to this thread.
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            // The lambda needs an effectively final copy of the loop index.
            int n = i;
            activity.queueGLViewEvent(() -> {
                // Index and thread check go into one string, so the final assertion checks order
                // and thread together: "[0 true, 1 true, 2 true]" fails if any event ran elsewhere
                // or out of order.
                ran.add(n + " " + Thread.currentThread().getName().startsWith("GLThread"));
                done.countDown();
            });
        }
        // Fails after five seconds if any of the three events never ran.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[0 true, 1 true, 2 true]", ran.toString());
    }

    @Test
    public void viewSettingsChooseTheEglConfig() {
        GL2JNILib.createView();
        GL2JNIView view = activity.getGL2JNIView();
        // A 32-bit colour setting gives 8 bits each for red, green and blue, and 24 and 8 become
        // the depth and stencil sizes; every spec asks for renderable type 4.
        GL2JNILib.setViewSettings(32, 24, 8, 4, 1);
        assertArrayEquals(new int[]{EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, 4,
                0x30E0, 1, 0x30E1, 4, 0x30E2, 0x30E3, EGL10.EGL_NONE}, view.configSpec());
        // A 16-bit colour setting gives 5-6-5 bits. With the other settings at zero the array
        // keeps its nineteen slots, but the entry after 0x30E2 turns from 0x30E3 to EGL_NONE.
        GL2JNILib.setViewSettings(16, 16, 0, 0, 0);
        assertArrayEquals(new int[]{EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_RENDERABLE_TYPE, 4,
                0x30E0, 0, 0x30E1, 0, 0x30E2, EGL10.EGL_NONE, EGL10.EGL_NONE}, view.configSpec());
    }

    @Test
    public void touchesOnTheViewReachTheEngineAsIdXYAction() {
        GL2JNILib.createView();
        idle();
        long t = SystemClock.uptimeMillis();
        // All events share t as both down time and event time; only the action and pointers vary.
        activity.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 0, 10, 20));
        // A second finger (pointer id 3) goes down, then both move.
        activity.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 10, 20, 3, 30, 40));
        activity.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 0, 11, 21, 3, 31, 41));
        activity.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 0, 12, 22));
        // The pointer-down carries masked action 5 with index 1, so only the pointer at index 1
        // (id 3) is reported, with action 5. The move reports every pointer with action 2, and the
        // final up, here with one pointer, gives action 1.
        assertEquals("[onTouchEvent(0, 10, 20, 0), onTouchEvent(3, 30, 40, 5), onTouchEvent(0, 11, 21, 2),"
                        + " onTouchEvent(3, 31, 41, 2), onTouchEvent(0, 12, 22, 1)]",
                engine().stream().filter(m -> m.startsWith("onTouchEvent")).collect(Collectors.toList()).toString());
    }

    @Test
    public void theEglContextIsRetainedAcrossRecreation() {
        GL2JNILib.createView();
        GL2JNIView first = activity.getGL2JNIView();
        // The engine makes the view while the activity is created, the only time the retained
        // context can be read back.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostCreated(Activity a, Bundle b) { GL2JNILib.createView(); }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
        controller.recreate();
        // assertSame requires the recreated view to return the very object the first view
        // returned, not an equal copy.
        assertSame(first.retainEGLContextOnRecreation(), controller.get().getGL2JNIView().retainEGLContextOnRecreation());
    }

    /** A touch with pointers given as (id, x, y) triples. */
    private static MotionEvent touch(long t, int action, int... pointers) {
        // Integer division, so elements past the last full triple are ignored.
        int n = pointers.length / 3;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = pointers[3 * i];
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[3 * i + 1];
            coords[i].y = pointers[3 * i + 2];
        }
        // Uses the same t for down and event time, precision 1 for x and y, no meta or button
        // state, no device id or edge flags, a touchscreen source and no flags.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
