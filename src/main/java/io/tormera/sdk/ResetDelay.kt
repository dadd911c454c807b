/*
 * Clears the sink's pending flag after one second, then asks it to update.
 */
package io.tormera.sdk

import kotlinx.coroutines.delay

internal suspend fun resetDelay(state: ErrorSink) {
    delay(1000L)  // 1 sec
    state.isPending.value = false
    state.update()
}
