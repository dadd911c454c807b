/*
 * Adapts a NetworkMonitor event callback to a NetworkObserver, passing on only the event's state.
 */
package io.tormera.sdk

internal class NetworkChangeForwarder(
    private val observer: NetworkObserver,
) : (NetworkMonitor.Event) -> Unit {
    override fun invoke(event: NetworkMonitor.Event) {
        observer.onNetworkChange(state = event.state)
    }
}
