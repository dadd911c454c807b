/*
 * Stand-in for Play Games Services v2 start-up. Not the vendor's code; no Games service is reached.
 * initialize() records the call and watches the app's activities (so do the PlayGames client
 * getters) so that a sign-in screen asked for while the game is in the background is reported as
 * canceled (see GamesSignInClient).
 * Also holds the helpers shared by this package's stand-ins. Logs under tag "PlayGames".
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public final class PlayGamesSdk {

    static final String TAG = "PlayGames";

    // Status codes of the ApiExceptions these stand-ins fail with.
    static final int SIGN_IN_REQUIRED = 4;
    static final int NETWORK_ERROR = 7;
    static final int DEVELOPER_ERROR = 10;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Activities seen paused and not resumed since.
    private static final Set<Activity> sInBackground =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static Application sWatched;

    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        Log.i(TAG, "initialize context=" + context.getClass().getName()
                + " package=" + context.getPackageName());
        watch(context);
    }

    /** Starts watching the app's activities (once per Application); the clients call it too. */
    static synchronized void watch(Context context) {
        Context ctx = context.getApplicationContext();
        if (!(ctx instanceof Application)) {
            return;
        }
        Application app = (Application) ctx;
        if (sWatched == app) {
            return;
        }
        sWatched = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { sInBackground.remove(a); }
            @Override public void onActivityPaused(Activity a) { sInBackground.add(a); }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { sInBackground.remove(a); }
        });
    }

    /** True when a screen could be shown over this activity: not finishing, destroyed or paused. */
    static boolean canShowScreenOver(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed()
                && !sInBackground.contains(activity);
    }

    /** A Task that the given work finishes later on the main thread. */
    static <T> Task<T> later(Consumer<Task<T>> work) {
        final Task<T> task = new Task<>();
        MAIN.post(() -> work.accept(task));
        return task;
    }
}
