package io.tormera.sdk

import kotlinx.coroutines.Dispatchers

/**
 * Picks one ad per placement and remembers picked ids, so repeated picks rotate through candidates
 * before any is picked again.
 */
internal class AdSelector(
    private val adType: AdPlacement,
    private val configProvider: ConfigProvider,
    private val storage: AdStorage,
    private val rootPath: RootPath,
    private val logger: Logger
) {
    /**
     * Thrown only by findMatch to stop selection outright; selectAd turns it into null without
     * trying pickBest.
     */
    private class NoFillException : Exception()

    /**
     * Loaded once at construction. After that it changes only under lock and is saved back after
     * every recorded pick.
     */
    private val selectedIds = storage.loadSelection(adType)
    private val lock = Any()

    /**
     * Selects the best ad for the given [adFlowSource] from [ads].
     *
     * Returns null if no candidate can be picked, or if a named [AdFlowSource.AdFlowNamed]
     * selection finds no matching ad and the config does not allow falling back (which is
     * also the case when no config is available).
     *
     * For [AdFlowSource.AdFlowFallback] the highest-bid fallback-eligible ad is picked and
     * the selection is not recorded.
     */
    fun selectAd(ads: List<Ad>, adFlowSource: AdFlowSource): AdCandidate? {
        /**
         * Only ads that get a renderer become candidates, so an ad without displayType or type can
         * never be matched or picked.
         */
        val candidates = filterEligible(ads).toCandidates()
        logger.debug("AdSelector.selectAd: $adType candidates=[${candidates.joinToString { it.ad.id }}]")
        return try {
            findMatch(adFlowSource, candidates) ?: pickBest(
                candidates = candidates,
                allowResetSelection = true,
                adFlowSource = adFlowSource
            )
        } catch (_: NoFillException) {
            null
        }
    }

    /**
     * Ads with no adData are kept. Any AdData subtype other than IdentifiedAdData is dropped.
     */
    private fun filterEligible(ads: List<Ad>): List<Ad> = ads.filter {
        it.adData == null || it.adData is AdData.IdentifiedAdData
    }

    /**
     * Returns null on an empty list. On equal bids, maxByOrNull keeps the first candidate in list
     * order.
     */
    private fun List<AdCandidate>.highestBid(): AdCandidate? = maxByOrNull { it.ad.pricing.bid }

    private fun pickBest(candidates: List<AdCandidate>, allowResetSelection: Boolean, adFlowSource: AdFlowSource): AdCandidate? {
        logger.debug("pickBest: $adType candidates=${candidates.size} flow=$adFlowSource allowReset=$allowResetSelection")

        // The fallback path neither takes the lock nor reads or records the selection history.
        if (adFlowSource is AdFlowSource.AdFlowFallback) {
            val fallbackCandidates = candidates.filter { it.ad.isFallbackEligible }
            return fallbackCandidates.highestBid()
        }

        return synchronized(lock) {
            // Prefer ids not picked yet. If all were picked, the history is cleared and every
            // candidate competes again: with A and B both seen, the history empties, the higher
            // bid A wins and the history becomes {A}.
            val preferred = candidates.filter { it.ad.id !in selectedIds.ids }
            val eligible = preferred.ifEmpty {
                logger.debug("pickBest: $adType all seen, cycling")
                if (allowResetSelection) selectedIds.ids.clear()
                candidates
            }
            // The pick is recorded and saved even when it is null.
            eligible.highestBid().also { if (allowResetSelection) recordSelection(it) }
        }
    }

    private fun findMatch(adFlowSource: AdFlowSource, candidates: List<AdCandidate>): AdCandidate? {
        // Flows that are not named return null here, so pickBest decides.
        val name = (adFlowSource as? AdFlowSource.AdFlowNamed)?.name ?: return null
        val selection = candidates.find { it.ad.adData?.name == name }
        if (selection != null) {
            logger.debug("findMatch: $adType found named '$name'")
            return selection
        }

        // Without a config a missing named ad fails the selection
        val throwOnError = configProvider.currentConfig?.failOnMissingNamedAd ?: true
        if (throwOnError) {
            logger.debug("findMatch: $adType named '$name' not found, throwing")
            throw NoFillException()
        } else {
            logger.debug("findMatch: $adType named '$name' not found, falling back")
            return null
        }
    }

    private fun recordSelection(selectedCandidate: AdCandidate?) {
        val id = selectedCandidate?.ad?.id
        if (id != null) {
            logger.debug("updateSelected - picked $id")
            selectedIds.ids += id
        }
        storage.saveSelection(adType, selectedIds)
    }

    private fun List<Ad>.toCandidates() =
        map { ad ->
            val renderer = ad.displayType?.let { type ->
                val adType = ad.type ?: return@let null
                // This adType is the ad's own type and shadows the selector's placement; the path
                // is rootPath.path, a slash, then that type.
                val fullPath = "${rootPath.path}/$adType"
                when (type) {
                    AdDisplayType.NATIVE_FULL_SCREEN -> NativeAdRenderer(fullPath, TaggedLogger(ClassNameHelper.nameOf(NativeAdRenderer::class.java)), Dispatchers.Main)
                    AdDisplayType.HTML_FULL_SCREEN -> WebAdRenderer(fullPath, TaggedLogger(ClassNameHelper.nameOf(WebAdRenderer::class.java)))
                }
            }
            // Candidates whose renderer is null are removed just below.
            AdCandidate(ad, renderer)
        }.filter { it.renderer != null }
}
