/*
 * Subscribes to the monitor when constructed, and when an app-origin state reports foreground
 * visibility with an active session it launches synchronize on the injected dispatcher.
 * synchronize reads the current config and returns early if sync is explicitly off. Otherwise it
 * queries purchases for each product type and tracks one highest-priority event per product of
 * each purchase. The started flag makes start and stop idempotent, and the syncing flag drops
 * overlapping runs. The subscription exists from construction until release, separately from start
 * and stop.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reports the user's active purchases to analytics each time the application comes back to the
 * foreground
 */
class DataSyncController internal constructor(
        private val monitor: AdMonitor,
        private val client: BillingManager,
        private val analytics: AnalyticsTracker,
        private val configProvider: ConfigProvider,
        private val logger: Logger,
        private val dispatcher: CoroutineDispatcher
) : DataSynchronizer {

    /* MARK: - State Tracking */

    private val started = AtomicBoolean(false)
    /**
     * Set while a synchronize run is in progress, so a second run that finds it set returns at
     * once rather than waiting, and concurrent runs never send duplicate events.
     */
    private val syncing = AtomicBoolean(false)

    /* MARK: - Observation */

    private val stateSubscription: ReconnectHandle = monitor.subscribe { state ->
        logger.breath { "breath - $state" }
        // Only app-origin foreground events with an active session trigger a sync; other origins,
        // background states and inactive sessions are only logged.
        if (state.origin == StateOrigin.APP &&
                state.appState.visibility == AppStateMonitor.AppState.Visibility.FOREGROUND) {
            if (state.session.isActive) {
                // A fresh scope is created for each event and no reference is kept, so the
                // launched job is not cancelled by stop or release.
                CoroutineScope(dispatcher).launch { synchronize() }
            }
        }
    }

    /**
     * Starts watching for monitor events
     */
    override fun start() {
        // Only the call that flips the flag from false to true starts the monitor, so repeated
        // start calls do nothing.
        if (started.getAndSet(true)) return
        monitor.start()
    }

    override fun stop() {
        // Only the call that flips the flag from true to false stops the monitor, so stop without
        // a prior start does nothing.
        if (!started.getAndSet(false)) return
        monitor.stop()
    }

    /**
     * Stops listening for app state changes
     */
    override fun release() {
        stateSubscription.dispose()
    }

    /* MARK: - Synchronization */

    /**
     * Synchronize active purchases
     */
    internal suspend fun synchronize() {
        // Synchronization is enabled unless the config explicitly disables it
        val config = configProvider.currentConfig()
        // This check comes before taking the syncing flag, so a disabled run never holds the flag.
        if (config?.isActivePurchasesSyncEnabled == false) {
            return
        }
        if (syncing.getAndSet(true)) {
            return
        }
        try {
            // Types are queried in turn, and the catch sits outside the loop, so a failure for one
            // type skips every remaining type in that run.
            for (type in ProductType.values()) {
                val purchases = client.queryPurchases(type).items
                for (purchase in purchases) {
                    for (product in purchase.products) {
                        // One event per product: a purchase listing two products yields two events
                        // that share the same order id and token.
                        analytics.track(AnalyticsEvent(
                                key = "active_purchase",
                                attributes = mapOf(
                                        "product" to product,
                                        "type" to type.value,
                                        "order_id" to (purchase.orderId
                                                ?: ""),
                                        "purchase_token" to purchase.purchaseToken,
                                        "purchase_timestamp" to purchase.purchaseTime.toString(),
                                        "state" to purchase.purchaseState.toString(),
                                        "quantity" to purchase.quantity.toString(),
                                ),
                                priority = EventPriority.HIGHEST
                        ))
                    }
                }
            }
        } catch (exception: Exception) {
            logger.asyncSynchronize { "asyncSynchronize - error = $exception" }
        } finally {
            // Clearing the flag in finally means a failed run still lets the next foreground event
            // sync again.
            syncing.set(false)
        }
    }

}
