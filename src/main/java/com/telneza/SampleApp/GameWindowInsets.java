/*
 * Reports a view's safe-area insets to a listener as four ints each time the window applies
 * insets. On API 30+ it uses the combined system-bar and display-cutout insets. Older builds build
 * a rectangle from system-window insets, stable insets and the cutout, and on API 24+ can switch
 * to the root window's insets in multi-window mode. install also requests insets at once and on
 * every attach, so the listener gets a first value without waiting.
 */
package com.telneza.SampleApp;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public final class GameWindowInsets {
    public interface Listener {
        void onChanged(int left, int top, int right, int bottom);
    }

    private GameWindowInsets() {}

    /**
     * With no activity, multi-window mode is never detected on the pre-R path.
     */
    public static void install(View view, Listener listener) {
        install(view, listener, null);
    }

    public static void install(View view, Listener listener, Activity activity) {
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View host, WindowInsets insets) {
                int left;
                int top;
                int right;
                int bottom;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // One Insets value covers both system bars and cutout, so each side is the
                    // larger area the game must avoid.
                    Insets safeInsets = insets.getInsets(
                            WindowInsets.Type.systemBars()
                                    | WindowInsets.Type.displayCutout());
                    left = safeInsets.left;
                    top = safeInsets.top;
                    right = safeInsets.right;
                    bottom = safeInsets.bottom;
                } else {
                    // Multi-window is checked only when an activity was given and the build is API
                    // 24+.
                    boolean multiWindow = activity != null
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            && activity.isInMultiWindowMode();
                    Rect legacyInsets;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // API 23+ can read the root window insets, which legacyInsets prefers in
                        // multi-window mode.
                        legacyInsets = legacyInsets(insets, host.getRootWindowInsets(), multiWindow);
                    } else {
                        legacyInsets = legacyInsets(insets, multiWindow);
                    }
                    left = legacyInsets.left;
                    top = legacyInsets.top;
                    right = legacyInsets.right;
                    bottom = legacyInsets.bottom;
                }
                listener.onChanged(left, top, right, bottom);
                // The insets are returned unconsumed, so the view's normal inset handling still
                // runs.
                return insets;
            }
        });

        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {
                // Re-requesting on every attach makes the listener fire with the insets of the new
                // window.
                attached.requestApplyInsets();
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {
            }
        });
        view.requestApplyInsets();
    }

    static Rect legacyInsets(WindowInsets insets) {
        return legacyInsets(insets, false);
    }

    static Rect legacyInsets(WindowInsets insets, WindowInsets rootInsets, boolean multiWindow) {
        WindowInsets systemBarSource = insets;
        // In multi-window the root window's insets supply the system bars when they exist;
        // otherwise the view's own are used.
        if (multiWindow && rootInsets != null) {
            systemBarSource = rootInsets;
        }
        return legacyInsets(systemBarSource, multiWindow);
    }

    static Rect legacyInsets(WindowInsets insets, boolean multiWindow) {
        Rect rect = new Rect(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());
        // The bottom is capped at the stable value, so a larger system-window bottom, such as one
        // raised by the keyboard, is ignored. Example: 900 capped by a stable 132 gives 132.
        rect.bottom = Math.min(rect.bottom, insets.getStableInsetBottom());
        // In multi-window each side is raised to at least its stable inset. Example: a system
        // bottom of 0 stays 0 after the cap, then becomes 132 here.
        if (multiWindow) {
            rect.left = Math.max(rect.left, insets.getStableInsetLeft());
            rect.top = Math.max(rect.top, insets.getStableInsetTop());
            rect.right = Math.max(rect.right, insets.getStableInsetRight());
            rect.bottom = Math.max(rect.bottom, insets.getStableInsetBottom());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                // Each side is raised to at least the cutout's safe inset. Example: a top of 60
                // with a cutout safe top of 80 becomes 80.
                rect.left = Math.max(rect.left, cutout.getSafeInsetLeft());
                rect.top = Math.max(rect.top, cutout.getSafeInsetTop());
                rect.right = Math.max(rect.right, cutout.getSafeInsetRight());
                rect.bottom = Math.max(rect.bottom, cutout.getSafeInsetBottom());
            }
        }
        return rect;
    }
}
