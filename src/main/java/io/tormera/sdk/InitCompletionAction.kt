/*
 * Finishes an initialization attempt by tracking success, flagged when a failure came first. Under
 * the shared state lock it installs this attempt's controller and moves to IDLE, but only if its
 * generation still matches the current one. A stale attempt destroys its own controller instead. A
 * current attempt hands the pending network observers to a notifier on the main thread.
 */
package io.tormera.sdk

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class InitCompletionAction(
    private val hasFailed: AtomicBoolean,
    private val eventTracker: AnalyticsTracker,
    private val controller: TormeraSdkCore,
    private val generation: Ref.IntRef,
    private val listener: InitializationListener,
    private val connectivity: NetworkMonitor,
) : () -> Unit {
    override fun invoke() {
        if (hasFailed.get()) {
            eventTracker.track(event = AnalyticsEventFactory.initializedAfterFailure)
        } else {
            eventTracker.track(event = AnalyticsEventFactory.initialized)
        }
        val observers: List<NetworkObserver>?
        synchronized(lock = TormeraAds.stateLock) {
            // Only the latest initialization attempt may install its controller.
            if (generation.element != TormeraAds.generation) {
                observers = null
            } else {
                TormeraAds.sdk = controller
                TormeraAds.state = AdState.IDLE
                // The list is copied and cleared inside the lock, so each pending observer is
                // handed off exactly once and notified outside the lock.
                observers = TormeraAds.networkObservers.toList()
                TormeraAds.networkObservers.clear()
            }
        }
        if (observers == null) {
            controller.destroy()
        } else {
            CoroutineScope(Dispatchers.Main).launch(block = InitSuccessNotifier(listener = listener, observers = observers, connectivity = connectivity)::invoke)
        }
    }
}
