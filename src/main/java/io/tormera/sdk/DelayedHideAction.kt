package io.tormera.sdk

import androidx.compose.animation.core.MutableTransitionState
import kotlinx.coroutines.delay

class DelayedHideAction(
    private val visibilityState: MutableTransitionState<Boolean>,
    private val onHidden: () -> Unit,
) {

    /**
     * Hides assigned visibilityState, waits 250 ms,
     * then calls assigned onHidden callback.
     */
    suspend fun hide() {
        visibilityState.targetState = false
        delay(250)
        // Skipped if the coroutine is cancelled during the delay, since delay then throws.
        onHidden()
    }
}
