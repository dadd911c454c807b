/*
 * Coroutine exception handler for initialization. Any uncaught exception first resets the shared
 * state to IDLE under the state lock, then goes to the supplied error callback.
 */
package io.tormera.sdk

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class InitExceptionHandler(
    private val onError: (Throwable) -> Unit,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        synchronized(lock = TormeraAds.stateLock) { TormeraAds.state = AdState.IDLE }
        onError(exception)
    }
}
