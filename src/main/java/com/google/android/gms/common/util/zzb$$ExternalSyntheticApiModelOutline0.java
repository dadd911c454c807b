/*
 * Static one-line helpers that build Android platform objects (a delegate-last class loader and
 * media metrics event builders) or set a window layout field; each call stands alone, with no
 * shared state.
 */
package com.google.android.gms.common.util;

import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.view.WindowManager;

import dalvik.system.DelegateLastClassLoader;

public final /* synthetic */ class zzb$$ExternalSyntheticApiModelOutline0 {
    /**
     * Passes the path string and parent loader straight to the constructor; the returned loader
     * searches its own path before asking the parent.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static /* synthetic */ void m_6() {
    }

    public static /* synthetic */ void m(WindowManager.LayoutParams layoutParams, int i) {
        // Mutates the caller's params object in place and returns nothing.
        layoutParams.layoutInDisplayCutoutMode = i;
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ NetworkEvent.Builder m() {
        // Each builder helper returns a fresh, unconfigured builder on every call.
        return new NetworkEvent.Builder();
    }

    public static /* synthetic */ PlaybackErrorEvent.Builder m_3() {
        return new PlaybackErrorEvent.Builder();
    }

    public static /* synthetic */ PlaybackMetrics.Builder m_4() {
        return new PlaybackMetrics.Builder();
    }

    public static /* synthetic */ PlaybackStateEvent.Builder m_5() {
        return new PlaybackStateEvent.Builder();
    }
}
