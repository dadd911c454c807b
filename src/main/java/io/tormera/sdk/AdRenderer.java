/*
 * Contract for an ad renderer. initialize suspends with a Context and PurchaseParams until a
 * PurchaseInfo is ready, composeContent draws from a RenderConfig and reports ClickAction and
 * RenderEvent values through its two callbacks, and getState exposes the current PurchaseInfo.
 */
package io.tormera.sdk;

import android.content.Context;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public interface AdRenderer {

    PurchaseInfo getState();

    /**
     * Returns Object because a Kotlin suspend function seen from Java yields either its result or
     * a suspension marker.
     */
    Object initialize(Context context, PurchaseParams purchaseParams,
            Continuation<? super PurchaseInfo> continuation);

    void composeContent(RenderConfig renderConfig,
            Function1<? super ClickAction, Unit> onAction,
            Function1<? super RenderEvent, Unit> onRenderEvent,
            Composer composer, int changed);

    void release();
}
