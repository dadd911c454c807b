package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Abstract base class for rewarded-ad click handlers that send the user to the online store.
 *
 * Before the first online click is handled, the clicks that are not yet processed are
 * reported as one offline click. Subclasses complete the click by implementing [handleClick].
 */
internal abstract class OnlineStoreClickHandler(
    private val logger: Logger,
    private val repository: AdRepository2,
    private val ioDispatcher: CoroutineDispatcher,
) {
    /**
     * Set on the first call of [onlineAppStore], so the unprocessed clicks are reported
     * at most once per handler.
     */
    private var wasOnlineClickTracked = false

    protected var dismissed = false

    /**
     * Phase-specific click mechanics for [selection].
     */
    abstract suspend fun handleClick(selection: AdSelection, activity: Activity, callback: (AdEvent) -> Unit)

    /**
     * Reports the unprocessed clicks and then hands the current click to [handleClick].
     *
     * Three sequential steps:
     * 1. Takes the current click (always the last selection in [list]) and, on the first
     *    call only, the entries of [list] that are not [processed][AdSelection.isProcessed].
     * 2. If there are such entries, tracks them as one offline click using [repository]
     *    and processes them on [ioDispatcher].
     * 3. Delegates the current click to the abstract [handleClick].
     */
    suspend fun onlineAppStore(activity: Activity, action: ClickAction, list: List<AdSelection>, callback: (AdEvent) -> Unit) {
        logger.debug("onlineAppStore - wasOnlineClickTracked = $wasOnlineClickTracked")

        // Throws NoSuchElementException on an empty list, so callers must pass at least the
        // current click.
        val onlineSelection = list.last()

        if (!wasOnlineClickTracked) {
            // Set before any reporting, so if a later step throws, the next call still won't
            // report these clicks again.
            wasOnlineClickTracked = true

            // The current click is included here too when it is not processed.
            val previousOfflineSelections = list.filter { !it.isProcessed }
            if (previousOfflineSelections.isNotEmpty()) {
                logger.debug("onlineAppStore - sending previous offline clicks ${previousOfflineSelections.joinToString { it.id }}")
                // The last unprocessed entry supplies the event's context; the others are sent
                // only as ids. For unprocessed [a, b, c], c gives the context and event_object_ids
                // is [a, b].
                val lastOfflineSelection = previousOfflineSelections.last()
                val offlineEventObjectIds = previousOfflineSelections.dropLast(1).map { it.id }

                val analytics = repository.analytics
                val properties = mapOf("action" to action.value)
                // With a single unprocessed entry there are no extra ids, so the event_object_ids
                // map is left out.
                val event = if (offlineEventObjectIds.isNotEmpty()) {
                    AnalyticsEvent(
                        "cr_click",
                        properties,
                        mapOf("event_object_ids" to offlineEventObjectIds),
                        EventPriority.MEDIUM
                    )
                } else {
                    AnalyticsEvent(
                        "cr_click",
                        properties,
                        priority = EventPriority.MEDIUM
                    )
                }

                analytics.track(
                    event,
                    lastOfflineSelection.session,
                    lastOfflineSelection.ad,
                    lastOfflineSelection.id,
                    lastOfflineSelection.flowSource,
                    lastOfflineSelection.segmentState,
                    EventSource.OFFLINE,
                    lastOfflineSelection.extras
                )

                // The same last entry is also reported as a REWARD_CLICK segment event, again
                // marked OFFLINE.
                repository.segmentEvents.track(
                    EventType.REWARD_CLICK,
                    lastOfflineSelection.session,
                    lastOfflineSelection.ad,
                    lastOfflineSelection.id,
                    lastOfflineSelection.flowSource,
                    lastOfflineSelection.segmentState,
                    EventSource.OFFLINE,
                    lastOfflineSelection.extras
                )

                // withContext suspends until this block finishes on ioDispatcher, so handleClick
                // below runs only afterwards.
                withContext(ioDispatcher) {
                    OfflineClickCoroutine(previousOfflineSelections, this@OnlineStoreClickHandler)
                }
            }
        }

        // Runs on every call, whether or not offline clicks were reported.
        handleClick(onlineSelection, activity, callback)
    }
}
