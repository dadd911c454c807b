/*
 * Keeps the SDK's ad manifest and the ad items derived from it in step with the server, and
 * reports each outcome as an analytics event. `initialise` either fetches and applies a manifest
 * before returning, or reuses the stored one and refreshes it in a background coroutine.
 * `syncManifest` does a foreground refresh. Both go through `fetchManifest` and then
 * `applyManifest`, which runs the caches, config and `downloadAssets` steps in a fixed order. The
 * item store and the asset cache cleaner are shared by every path. Removal either deletes items
 * and their files or only marks them removed and saves them.
 */
package io.tormera.sdk

import android.content.Context
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The manifest-ready and manifest-applied callbacks are supplied by the caller. All blocking work
 * is expected to run in suspend calls or on `ioDispatcher`.
 */
internal class AdSyncManager(
    private val context: Context,
    private val apiService: ApiService,
    private val repository: Repository,
    private val generalStorageCache: ThreadSafeStore,
    private val manifestStorage: SessionManager,
    private val manifestCacheUpdater: ManifestCacheUpdater,
    private val capabilitiesCacheUpdater: CapabilitiesCacheUpdater,
    private val bannerStorage: BannerStorage,
    private val adAssetCacheCleaner: AdAssetCacheCleaner,
    private val purchaseClient: BillingManager,
    private val activePurchasesCache: ActivePurchasesCache,
    private val appSheet: AppSheet,
    private val assetLoader: AssetLoader,
    private val itemProcessor: ItemProcessor,
    private val monotonicClock: MonotonicClock,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
    private val onManifestApplied: () -> Unit,
) {
    /**
     * Becomes true on the first `handleManifestChange` call for this instance and then stays true.
     * This forces the first apply to flush pending analytics events even when the priority is
     * unchanged.
     */
    private val manifestChangeSeen = AtomicBoolean(false)

    /**
     * Throws on the synchronous path when the fetch or apply fails, and on the cached path when
     * downloading the stored manifest's assets fails. `onManifestReady` runs once on each path,
     * whether the work succeeds or fails.
     */
    suspend fun initialise(onManifestReady: () -> Unit) {
        logger.dStart()

        // Purchases are refreshed first so every analytics event below can attach the current
        // purchased products.
        activePurchasesCache.refresh(purchaseClient)

        var currentTrigger = SyncTrigger.SYNCHRONOUS_INITIALIZATION
        val session = manifestStorage.session
        val storedManifest = session?.manifest
        // A stored manifest is reused unless its session reports `isValid == false`. A null
        // `isValid` counts as usable, and a missing session means there is no manifest.
        val previousManifest = storedManifest?.takeIf {
            session?.isValid != false
        }
        val wallSync = ElapsedTimer()
        val wallApply = ElapsedTimer()

        // Without a usable stored manifest the manifest is fetched and applied synchronously
        if (previousManifest == null) {
            try {
                wallSync.startTime = System.currentTimeMillis()
                val manifest = fetchManifest(currentTrigger, wallSync)
                wallApply.startTime = System.currentTimeMillis()
                // Passes `storedManifest`, not `previousManifest`, so an invalidated manifest
                // still drives the test-mode and priority comparisons.
                applyManifest(storedManifest, manifest, currentTrigger, wallApply)
            } catch (syncException: SyncException) {
                val activePurchases =
                    activePurchasesCache.getActivePurchases()?.toList()
                        ?: emptyList()

                AnalyticsTracker.track(
                    repository.analytics,
                    event = AnalyticsEvent(
                        name = "manifest_fetch_failed",
                        parameters = mapOf(
                            "trigger" to currentTrigger.value,
                            "reason" to syncException.reason.value,
                            "detailed_reason" to syncException.message,
                            "wall_time" to wallSync.elapsed().toString(),
                        ),
                        attachments = mapOf(
                            "purchased_products" to activePurchases,
                        ),
                    )
                )

                throw syncException
            } catch (exception: Exception) {
                val mappedException = SyncErrorMapper.map(exception)

                AnalyticsTracker.track(
                    repository.analytics,
                    event = AnalyticsEvent(
                        name = "manifest_data_sync_failed",
                        parameters = mapOf(
                            "trigger" to currentTrigger.value,
                            "reason" to mappedException.reason.value,
                            "detailed_reason" to mappedException.message,
                            "wall_time" to wallApply.elapsed().toString(),
                        ),
                    )
                )

                throw exception
            } finally {
                // Runs on success and on failure, so callers waiting for readiness are always
                // released.
                onManifestReady()
            }
            return
        }

        // Completed items are purged before the stored manifest's assets are downloaded again.
        cleanUpAds()

        // A failure here is held back instead of thrown so the background refresh below is still
        // launched.
        var syncError: Exception? = null
        try {
            wallApply.startTime = System.currentTimeMillis()
            downloadAssets(previousManifest)
            reportSyncSuccess(currentTrigger, wallApply)
        } catch (exception: Exception) {
            logger.dStart()

            val mappedException = SyncErrorMapper.map(exception)

            AnalyticsTracker.track(
                repository.analytics,
                event = AnalyticsEvent(
                    name = "manifest_data_sync_failed",
                    parameters = mapOf(
                        "trigger" to currentTrigger.value,
                        "reason" to mappedException.reason.value,
                        "detailed_reason" to mappedException.message,
                        "wall_time" to wallApply.elapsed().toString(),
                    ),
                )
            )

            syncError = exception
        }
        // The stored manifest is in use; a fresh one is fetched in the background
        CoroutineScope(ioDispatcher).launch {
            val asyncWallApply = ElapsedTimer()
            // Reassigns the captured `var`. Later reads in this method are already past, so only
            // the coroutine's events carry the asynchronous trigger.
            currentTrigger = SyncTrigger.ASYNCHRONOUS_INITIALIZATION
            try {
                logger.dStart()
                wallSync.startTime = System.currentTimeMillis()
                val manifest = fetchManifest(currentTrigger, wallSync)
                asyncWallApply.startTime = System.currentTimeMillis()
                // The stored manifest serves as the previous one, so dropping test mode or
                // changing priority is detected against it.
                applyManifest(previousManifest, manifest, currentTrigger, asyncWallApply)
            } catch (syncException: SyncException) {
                logger.dStart()

                val activePurchases =
                    activePurchasesCache.getActivePurchases()?.toList()
                        ?: emptyList()

                AnalyticsTracker.track(
                    repository.analytics,
                    event = AnalyticsEvent(
                        name = "manifest_fetch_failed",
                        parameters = mapOf(
                            "trigger" to currentTrigger.value,
                            "reason" to syncException.reason.value,
                            "detailed_reason" to syncException.message,
                            "wall_time" to wallSync.elapsed().toString(),
                        ),
                        attachments = mapOf(
                            "purchased_products" to activePurchases,
                        ),
                    )
                )
            } catch (exception: Exception) {
                logger.dStart()

                val mappedException = SyncErrorMapper.map(exception)

                AnalyticsTracker.track(
                    repository.analytics,
                    event = AnalyticsEvent(
                        name = "manifest_data_sync_failed",
                        parameters = mapOf(
                            "trigger" to currentTrigger.value,
                            "reason" to mappedException.reason.value,
                            "detailed_reason" to mappedException.message,
                            "wall_time" to asyncWallApply.elapsed().toString(),
                        ),
                    )
                )
            } finally {
                logger.dStart()
                onManifestReady()
            }
        }
        // Rethrown only after the refresh is launched. Callers see the stored-manifest failure
        // while the fetch continues.
        syncError?.let { thrownError -> throw thrownError }

        logger.dStart()
    }

    /**
     * Wipes the repository and cached assets. The item list is read before `reset` so the cleaner
     * still gets the ads held before the reset, besides the unused files found by `cleanUnused`.
     */
    suspend fun removeUnusedAssets() {
        val existingAds = repository.itemStore.getItems()
        logger.dStart()

        repository.reset()
        adAssetCacheCleaner.cleanUnused()
        adAssetCacheCleaner.clean(existingAds)
    }

    /**
     * Deletes items the store reports as completed, together with their cached assets. An empty
     * list returns early, so the cleaner is not called.
     */
    suspend fun cleanUpAds() {
        val items = repository.itemStore.getCompleted()

        logger.dStart()
        if (items.isEmpty()) return

        repository.itemStore.removeItems(items)
        adAssetCacheCleaner.clean(items)

        logger.dStart()
    }

    /**
     * Unlike `initialise`, takes the stored manifest even when its session is invalid, and
     * rethrows every failure after tracking it.
     */
    suspend fun syncManifest(trigger: SyncTrigger) {
        logger.dStart()

        activePurchasesCache.refresh(purchaseClient)

        val wallSync = ElapsedTimer()
        val wallApply = ElapsedTimer()

        try {
            val previousManifest = manifestStorage.session?.manifest
            wallSync.startTime = System.currentTimeMillis()
            val manifest = fetchManifest(trigger, wallSync)

            wallApply.startTime = System.currentTimeMillis()
            applyManifest(previousManifest, manifest, trigger, wallApply)
        } catch (exception: SyncException) {
            logger.dStart()

            val activePurchases =
                activePurchasesCache.getActivePurchases()?.toList()
                    ?: emptyList()

            AnalyticsTracker.track(
                repository.analytics,
                event = AnalyticsEvent(
                    name = "manifest_fetch_failed",
                    parameters = mapOf(
                        "trigger" to trigger.value,
                        "reason" to exception.reason.value,
                        "detailed_reason" to exception.message,
                        "wall_time" to wallSync.elapsed().toString(),
                    ),
                    attachments = mapOf(
                        "purchased_products" to activePurchases,
                    ),
                )
            )

            throw exception
        } catch (exception: Exception) {
            logger.dStart()

            val mappedException = SyncErrorMapper.map(exception)

            AnalyticsTracker.track(
                repository.analytics,
                event = AnalyticsEvent(
                    name = "manifest_data_sync_failed",
                    parameters = mapOf(
                        "trigger" to trigger.value,
                        "reason" to mappedException.reason.value,
                        "detailed_reason" to mappedException.message,
                        "wall_time" to wallApply.elapsed().toString(),
                    ),
                )
            )

            throw exception
        }
    }

    /**
     * Throws only `SyncException` for request failures. Any exception from `getManifest`, or from
     * the asset wipe on 204, is mapped by type.
     */
    private suspend fun fetchManifest(
        trigger: SyncTrigger,
        wallSync: ElapsedTimer,
    ): Manifest {
        logger.dStart()

        // No request is made until the monotonic clock reports ready.
        monotonicClock.waitUntilReady()

        val response = try {
            apiService.getManifest(context).also { resolvedResponse ->
                if (resolvedResponse.responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    // An HTTP 204 response wipes the repository and cached assets. It runs inside
                    // the try, so a failure here is also mapped to a `SyncException`.
                    removeUnusedAssets()
                }
            }
        } catch (exception: Exception) {
            // For example, a `ResponseCodeException` whose message is "409" becomes
            // `API_KEY_MISMATCH`, "500" becomes `UNACCEPTABLE_STATUS_CODE`, and an unlisted
            // exception type becomes `INTERNAL_NETWORK_ERROR`.
            throw when (exception) {
                is MalformedURLException -> SyncException(
                    reason = SyncException.Reason.MALFORMED_URL,
                    description = exception.message,
                )
                is RequestException.MessageException -> SyncException(
                    reason = SyncException.Reason.INTERNAL_NETWORK_ERROR,
                    description = exception.message,
                )
                is RequestException.FailureReasonException -> SyncException(
                    reason = SyncException.Reason.RESPONSE_SERIALIZATION,
                    description = exception.message,
                )
                is RequestException.ResponseCodeException -> SyncException(
                    reason =
                    if (exception.message == "409") {
                        SyncException.Reason.API_KEY_MISMATCH
                    } else {
                        SyncException.Reason.UNACCEPTABLE_STATUS_CODE
                    },
                    description = exception.message,
                )
                else -> SyncException(
                    reason = SyncException.Reason.INTERNAL_NETWORK_ERROR,
                    description = exception.message,
                )
            }
        }

        val manifest = response.manifest

        val activePurchases =
            activePurchasesCache.getActivePurchases()?.toList()
                ?: emptyList()

        AnalyticsTracker.track(
            repository.analytics,
            event = AnalyticsEvent(
                name = "manifest_fetch_success",
                parameters = mapOf(
                    "trigger" to trigger.value,
                    "wall_time" to wallSync.elapsed().toString(),
                ),
                attachments = mapOf(
                    "purchased_products" to activePurchases,
                ),
            )
        )

        logger.dStart()

        return manifest
    }

    /**
     * The order matters. Caches and config are updated before assets are downloaded, refreshed
     * again afterwards, and success is reported only after the banner storage is cleared. A throw
     * at any step skips every later one, including `onManifestApplied`.
     */
    private suspend fun applyManifest(
        previousManifest: Manifest?,
        manifest: Manifest,
        trigger: SyncTrigger,
        wallApply: ElapsedTimer,
    ) {
        logger.dStart()

        // A missing previous manifest or flag counts as false. So previous true with new null
        // triggers the wipe, while previous null with new true does not.
        val previousTestModeEnabled = previousManifest?.meta?.testModeEnabled ?: false
        val currentTestModeEnabled = manifest.meta.testModeEnabled ?: false

        if (previousTestModeEnabled && !currentTestModeEnabled) {
            removeUnusedAssets()
        }

        logger.dStart()

        manifestCacheUpdater.update(manifest)
        // `attachConfig` here is paired with `detachConfig` below. A throw in between skips the
        // detach.
        manifestStorage.attachConfig(manifest)

        handleManifestChange(previousManifest, manifest)
        downloadAssets(manifest)

        manifestCacheUpdater.update(manifest)
        capabilitiesCacheUpdater.update(manifest)
        manifestStorage.detachConfig(manifest)
        bannerStorage.clear()

        reportSyncSuccess(trigger, wallApply)

        try {
            // Callback failures are only logged, so they cannot turn a finished apply into a sync
            // failure.
            onManifestApplied()
        } catch (exception: Exception) {
            logger.dStart()
        }

        logger.dStart()
    }

    private suspend fun handleManifestChange(
        previousManifest: Manifest?,
        newManifest: Manifest,
    ) {
        // With no previous manifest, this compares null with the new priority, so it is true only
        // when the new priority is also null.
        val samePriority =
            previousManifest?.meta?.eventsPriority == newManifest.meta.eventsPriority

        // `compareAndSet` succeeds only once per instance, making `firstChange` true only on the
        // first call.
        val firstChange = manifestChangeSeen.compareAndSet(false, true)
        if (samePriority && !firstChange) {
            logger.dStart()
            return
        }

        try {
            // Failures while awaiting pending events are logged and not propagated, so the apply
            // continues.
            repository.analytics.awaitPendingEvents()
        } catch (exception: Exception) {
            logger.dStart()
        }
    }

    /**
     * Items the new manifest lacks are not deleted here. `removeAds` marks them removed and saves
     * them back.
     */
    private suspend fun downloadAssets(manifest: Manifest) {
        logger.dStart()

        val newItems = AssetExtractor.extract(manifest).toMutableList()

        logger.dStart()

        val existingAds = repository.itemStore.getItems()

        logger.dStart()

        if (newItems.isEmpty()) {
            // With nothing extracted, every existing ad is obsolete and is marked removed.
            removeAds(existingAds, newItems)
            return
        }

        val loadedItems = assetLoader.load(newItems)

        val videoItems = loadedItems.filter { ad ->
            ad.creativeKind is Ad.CreativeKind.VideoKind
        }

        // The download fails when no loaded item is video-kind, even if other items loaded. The
        // store and app sheet are then left untouched.
        val hasVideoAssets = videoItems.isNotEmpty()
        if (!hasVideoAssets) {
            throw SyncError(
                reason = SyncError.Reason.ASSETS_FAILED_TO_LOAD,
                description = "No assets loaded",
            )
        }

        val processedItems = itemProcessor.process(loadedItems)

        // Receives every extracted item, including those the loader did not return.
        appSheet.prepare(newItems)

        repository.itemStore.saveItems(processedItems)

        // Compares against `newItems`, not the loaded ones, so an item that failed to load keeps
        // its previous stored copy.
        removeAds(existingAds, newItems)
    }

    /**
     * Compares ids only. For example, existing ids [a, b, c] against new [b, d] leaves a and c
     * obsolete.
     */
    private suspend fun removeAds(existingAds: List<Ad>, newItems: List<Ad>) {
        val obsoleteAds = existingAds.filter { existingAd ->
            newItems.none { newAd -> existingAd.id == newAd.id }
        }

        logger.dStart()

        if (obsoleteAds.isEmpty()) {
            return
        }

        obsoleteAds.forEach { ad ->
            ad.markRemoved(true)
        }

        // Only the obsolete ads are saved again, now carrying the removed flag.
        repository.itemStore.saveItems(obsoleteAds)
    }

    /**
     * Swaps the stored last-change timestamp for now under the store's lock and saves it, so two
     * concurrent reports cannot read the same previous value.
     */
    private fun reportSyncSuccess(trigger: SyncTrigger, wallApply: ElapsedTimer) {
        val now = System.currentTimeMillis()
        val lastChangeDate =
            generalStorageCache.withLock {
                val currentLastChange: Long? = get()
                set(now)
                save()
                currentLastChange
            }

        // A missing previous timestamp yields 0. With a previous value of 1_000 and now at 61_000,
        // it yields 60_000.
        val timeSinceLastChange = now - (lastChangeDate ?: now)

        // The item list is read after the save, so it reflects what the sync stored.
        val nonOutdatedAds = repository.itemStore.getItems()

        val wallTime = wallApply.elapsed()
        AnalyticsTracker.track(
            repository.analytics,
            event = AnalyticsEvent(
                name = "manifest_data_sync_success",
                parameters = mapOf(
                    "trigger" to trigger.value,
                    "time_since_last_change" to timeSinceLastChange.toString(),
                    "wall_time" to wallTime.toString(),
                ),
                attachments = mapOf(
                    "ads" to nonOutdatedAds.map { it.id },
                    "asset_states" to nonOutdatedAds.map {
                        // The three attachment lists are built from the same item list in the same
                        // order, so entries line up by index.
                        if (it.creativeKind is Ad.CreativeKind.VideoKind) {
                            "loaded"
                        } else {
                            "failed"
                        }
                    },
                    "ad_campaigns" to nonOutdatedAds.map { it.campaignId ?: "unknown" },
                ),
            ),
        )
    }
}
