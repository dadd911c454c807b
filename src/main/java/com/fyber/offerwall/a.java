/*
 * Holds one configuration instance: a static default built by the no-argument constructor, or one
 * built from an app id and a context. The second constructor creates fresh settings, an f executor
 * and a v only when e0.a() returns true. Either way, f starts as the shared placeholder c.a, and g
 * is prepared as a c.Builder for later use.
 */
package com.fyber.offerwall;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;

import com.fyber.Fyber;
import com.fyber.requesters.RequestError;
import com.fyber.utils.FyberLogger;

public class a {

    public static a a = new a();

    public c f;

    public c a() {
        return f;
    }

    public boolean b() {
        // This compares references, not contents, so any other c instance counts as set, even one
        // with the same empty fields.
        return this.f != c.a;
    }

    public final e0 d;
    public final Fyber.Settings settings;

    public final f e;
    /**
     * This is created when the class loads and posts to the main thread's looper.
     */
    public static final Handler b = new Handler(Looper.getMainLooper());

    public v h;

    public c.Builder g;

    public a() {
        this.settings = Fyber.Settings.a;
        this.d =  null;
        this.e = null;
        this.f = c.a;
    }

    public a(@NonNull String appId, @NonNull Context context) {

        // If e0.a() is false, settings uses the shared Fyber.Settings.a, e stays null and h is
        // never assigned.
        if (e0.a()) {

            if (g0.a(Build.VERSION_CODES.LOLLIPOP)) {
                CookieSyncManager.createInstance(context);
            }

            this.settings = new Fyber.Settings();
            this.e = new f();
            this.h = new v();
        } else {
            FyberLogger.outputLogInfoMessage("Configurations", RequestError.DEVICE_NOT_SUPPORTED.getDescription());
            this.settings = Fyber.Settings.a;
            this.e = null;
        }

        this.f = c.a;
        // The Builder trims appId, and a(...) stores the result of n0.a(context) as the builder's
        // user id field.
        this.g = new c.Builder(
                appId
        ).a(
                n0.a(context)
        );
        this.d = e0.h(context);
    }
}
