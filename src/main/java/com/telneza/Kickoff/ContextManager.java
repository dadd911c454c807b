package com.telneza.Kickoff;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.telneza.SampleApp.GL2JNIActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the current activity and posts work to the UI, GL and analytics threads. Every method is
 * static and may be called from any thread.
 */
public class ContextManager {
    private static volatile Activity s_activity;
    /**
     * Kept after clearActivity, because the audio and copy threads still need a context.
     */
    private static volatile Application s_application;
    private static ExecutorService s_analyticsExecutor;

    public static void setActivity(Activity activity) {
        s_activity = activity;
        if (activity != null) {
            s_application = activity.getApplication();
        }
    }

    public static void clearActivity() {
        s_activity = null;
    }

    public static Activity getActivity() {
        return s_activity;
    }

    /**
     * Throws IllegalStateException when no activity is registered, instead of returning null.
     */
    public static Activity getActivityNonNull() {
        Activity activity = s_activity;
        if (activity == null) {
            throw new IllegalStateException("No activity is registered in ContextManager");
        }
        return activity;
    }

    /**
     * A finishing or destroyed activity is not valid.
     */
    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static Application getApplication() {
        return s_application;
    }

    /**
     * Queues r, in order, on the GL thread of the registered activity. Nothing runs without an
     * activity, or while it has no view.
     */
    public static void runOnGLThreadWithActivity(Runnable r) {
        Activity activity = s_activity;
        if (activity instanceof GL2JNIActivity) {
            ((GL2JNIActivity) activity).queueGLViewEvent(r);
        }
    }

    /**
     * Posts r to the main thread. The caller checks the activity itself.
     */
    public static void runOnUiThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Runs r on the UI thread of the registered activity, or drops it when there is no valid one.
     */
    public static void runOnUiThreadWithActivity(Runnable r) {
        Activity activity = s_activity;
        if (isActivityValid(activity)) {
            activity.runOnUiThread(r);
        }
    }

    /**
     * Runs r later on the one analytics thread, in the order posted.
     */
    public static synchronized void runOnAnalyticsThread(Runnable r) {
        if (s_analyticsExecutor == null) {
            s_analyticsExecutor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "Analytics"));
        }
        s_analyticsExecutor.execute(r);
    }
}
