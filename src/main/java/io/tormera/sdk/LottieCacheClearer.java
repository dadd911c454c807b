/*
 * Disposal hook for a Compose DisposableEffect that clears Lottie's composition cache for the
 * stored Context when the effect leaves composition.
 */
package io.tormera.sdk;

import android.content.Context;

import androidx.compose.runtime.DisposableEffectResult;

import com.airbnb.lottie.LottieCompositionFactory;

public final class LottieCacheClearer implements DisposableEffectResult {
    /**
     * Kept so that dispose can pass the same Context that was given when the effect was created.
     */
    public final Context context;

    public LottieCacheClearer(Context context) {
        this.context = context;
    }

    @Override // androidx.compose.runtime.DisposableEffectResult
    public void dispose() {
        LottieCompositionFactory.clearCache(this.context);
    }
}
