/*
 * Runs the SDK's startup and teardown over collaborators that are set as lateinit properties after
 * construction, and forwards ad-flow display and banner-view creation. The suspend initialize runs
 * its steps in a fixed order and keeps a manifest-sync failure instead of throwing it. It ends by
 * passing onDone through an atomic slot. destroy empties that slot and shuts down the
 * synchronizer, rewards, banner, purchase and view-cache resources.
 */
package io.tormera.sdk

import android.app.Activity
import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class SdkController(
    private val networkMonitor: NetworkMonitor,
    private val repository: AdRepository2,
    private val logger: Logger,
) {
    private val pendingCallback = AtomicReference<(() -> Unit)?>(null)
    private val callbackPending = AtomicBoolean(false)

    suspend fun initialize(
        activity: Activity,
        onError: (Exception) -> Unit,
        onDone: () -> Unit,
    ) {
        repository.localStore().load()
        monotonicClock.synchronize()
        googlePlayInstallReferrerTracker.track()
        inAppPurchaseManager.startConnection()

        // A failed manifest sync does not stop the rest of initialization; it is reported to onError at the end
        var initException: Exception? = null
        try {
            manifestSynchronizer.synchronize()
        } catch (e: Exception) {
            initException = e
        }

        // Exceptions from this step and the later ones are not caught, so they leave initialize
        // before onError or onDone can run.
        activePurchasesSynchronizer.synchronize()
        rewardsManager.synchronize()
        synchronizer.start()
        purchaseReminder.attach(activity)

        if (initException != null) {
            onError(initException)
        }
        pendingCallback.set(onDone)
        callbackPending.set(true)
        // onDone runs last, with or without a sync error. getAndSet(null) takes it out,
        // so it runs at most once.
        if (callbackPending.getAndSet(false)) {
            pendingCallback.getAndSet(null)?.invoke()
        }
    }

    fun destroy() {
        // Clearing the slot and the flag means that an initialize on another thread that has not
        // yet reached getAndSet finds nothing to invoke.
        pendingCallback.set(null)
        callbackPending.set(false)
        synchronizer.stop()
        synchronizer.clear()
        // Because of the two safe calls, this does nothing when there is no disposable or it has
        // no onDispose handler.
        rewardsManager.disposable?.onDispose?.invoke()
        bannerAdRoller.destroy()
        inAppPurchaseManager.destroy()
        AdViewCache.clear()
    }

    fun show(adFlowSource: AdFlowSource): Boolean {
        return controller.showFlow.show(adFlowSource)
    }

    /**
     * Reading any of these before it is assigned throws UninitializedPropertyAccessException, so
     * all must be set before initialize, destroy, show or createAdView.
     */
    lateinit var monotonicClock: MonotonicClock
    lateinit var sdkSettings: SdkSettings
    lateinit var adSelector: AdSelector
    lateinit var adSelectorFallback: AdSelector
    lateinit var preloader: Preloader
    lateinit var tracker: Tracker
    lateinit var store: AppSheet
    lateinit var adAssetCacheCleaner: AdAssetCacheCleaner
    lateinit var initializer: Initializer
    lateinit var scheduler: Scheduler
    lateinit var appStateMonitor: AppStateMonitor
    lateinit var breathMonitor: AdMonitor
    lateinit var synchronizer: DataSynchronizer
    lateinit var controller: AdController
    lateinit var rewardsManager: RewardsManager
    lateinit var manifestSynchronizer: ManifestSynchronizer
    lateinit var activePurchasesSynchronizer: DataSyncController
    lateinit var bannerAdRoller: BannerAdRoller
    lateinit var inAppPurchaseManager: InAppPurchaseManager
    lateinit var googlePlayInstallReferrerTracker: InstallReferrerTracker
    lateinit var purchaseReminder: PurchaseReminder

    fun createAdView(
        activity: Activity,
        listener: AdViewListener,
    ): TormeraAdView {
        return bannerAdRoller.createAdView(activity, listener)
    }
}
