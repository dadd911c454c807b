/*
 * Tracks a RewardState whose segment state follows which ready ads the current config request
 * holds. refreshState and getRewardStateFor recompute it from checkCreativeReadiness. markExecuted
 * moves APPLIED to EXECUTED for preload flows, and getRewardState hands out copies. Every write
 * runs on the IO dispatcher under the mutex and is skipped while the network monitor reports
 * offline.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class RewardStateManager(
    private val networkMonitor: NetworkMonitor,
    private val configRequestProvider: () -> ConfigRequest?,
    private val ioDispatcher: CoroutineDispatcher
) : AdDataListener, CapabilitiesCacheUpdater, TriggerResultProvider {

    private val mutex = Mutex()
    /**
     * Starts with shown false and NOT_NEEDED; each update below copies it and replaces only state.
     */
    private var rewardState = RewardState(false, SegmentControlState.NOT_NEEDED)

    override fun onAdData(data: Manifest) {
        // Runs on a new IO scope, so onAdData returns before the handler is built.
        CoroutineScope(ioDispatcher).launch {
            AdDataHandler(this@RewardStateManager, data)
        }
    }

    override suspend fun refreshState(flow: AdFlowSource) {
        if (flow is AdFlowSource.AdFlowNamed) return

        withContext(ioDispatcher) {
            if (!networkMonitor.getStatus().isOnline) return@withContext

            mutex.withLock {
                rewardState = rewardState.copy(
                    state = when (checkCreativeReadiness()) {
                        FITTING_VIDEO_READY -> SegmentControlState.APPLIED
                        ONLY_OTHER_ADS_READY -> SegmentControlState.NOT_READY

                        else ->
                            if (rewardState.shown) {
                                SegmentControlState.EXECUTED
                            } else {
                                SegmentControlState.NOT_NEEDED
                            }
                    }
                )
            }
        }
    }

    override suspend fun markExecuted(flow: AdFlowSource) {
        // Only preload flows mark execution; show and named flows leave the state untouched.
        if (flow !is AdFlowSource.PreloadFlow) return

        withContext(ioDispatcher) {
            if (!networkMonitor.getStatus().isOnline) return@withContext

            mutex.withLock {
                rewardState = rewardState.copy(
                    state = if (rewardState.state == SegmentControlState.APPLIED) {
                        SegmentControlState.EXECUTED
                    } else {
                        SegmentControlState.NOT_NEEDED
                    }
                )
            }
        }
    }

    override suspend fun getRewardStateFor(flow: AdFlowSource): RewardState? {
        if (flow is AdFlowSource.AdFlowNamed) return null

        return when (flow) {
            is AdFlowSource.ShowFlow -> getRewardState()

            else -> {
                withContext(ioDispatcher) {
                    // Offline there is no recompute, and getRewardState reports NOT_NEEDED.
                    if (!networkMonitor.getStatus().isOnline) return@withContext getRewardState()

                    mutex.withLock {
                        // Same mapping as in refreshState; the fresh result is then returned
                        // through getRewardState.
                        rewardState = rewardState.copy(
                            state = when (checkCreativeReadiness()) {
                                FITTING_VIDEO_READY -> SegmentControlState.APPLIED
                                ONLY_OTHER_ADS_READY -> SegmentControlState.NOT_READY
                                else ->
                                    if (rewardState.shown) {
                                        SegmentControlState.EXECUTED
                                    } else {
                                        SegmentControlState.NOT_NEEDED
                                    }
                            }
                        )
                    }
                    getRewardState()
                }
            }
        }
    }

    fun getRewardState(): RewardState {
        // Offline readers see NOT_NEEDED, but the stored state is kept, so it shows again once the
        // network is back.
        return if (!networkMonitor.getStatus().isOnline) {
            rewardState.copy(state = SegmentControlState.NOT_NEEDED)
        } else {
            // Callers get a separate instance, not the stored one.
            rewardState.copy()
        }
    }

    // Looks at the ready ads: one with a video creative and a fitting placement, only others, or none.
    private fun checkCreativeReadiness(): Int {
        // A missing config request counts the same as no ready ad.
        val configRequest = configRequestProvider() ?: return NO_AD_READY
        val ads = configRequest.getAds().filter { it.isReady() }

        return when {
            ads.isEmpty() -> NO_AD_READY
            // One fitting ad is enough: it needs a creative URL, the video kind, and either no
            // placement or an IdentifiedAdData placement.
            ads.any { ad ->
                ad.getCreativeUrl() != null &&
                    ad.getKind() is Ad.CreativeKind.VideoKind &&
                    (ad.getPlacement() == null || ad.getPlacement() is Placement.IdentifiedAdData)
            } -> FITTING_VIDEO_READY
            else -> ONLY_OTHER_ADS_READY
        }
    }

    companion object {
        private const val FITTING_VIDEO_READY = 1
        private const val ONLY_OTHER_ADS_READY = 2
        private const val NO_AD_READY = 3
    }
}
