/*
 * Handles a failed initialization attempt by marking the failure flag. Under the state lock, it
 * installs the controller in MANIFEST_PENDING state only if this attempt is still the current
 * generation.
 */
package io.tormera.sdk

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class InitFailureHandler(
    private val hasFailed: AtomicBoolean,
    private val onFailure: (Throwable) -> Unit,
    private val controller: TormeraSdkCore,
    private val generation: Ref.IntRef,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        hasFailed.set(true)
        val shouldNotify: Boolean
        synchronized(lock = TormeraAds.stateLock) {
            // Only the latest initialization attempt may install its controller.
            if (generation.element != TormeraAds.generation) {
                shouldNotify = false
            } else {
                TormeraAds.sdk = controller
                TormeraAds.state = AdState.MANIFEST_PENDING
                shouldNotify = true
            }
        }
        // A superseded attempt skips the callback and destroys its own controller, which leaves
        // the newer attempt's installed state untouched.
        if (shouldNotify) {
            onFailure(error)
        } else {
            controller.destroy()
        }
    }
}
