/*
 * Records analytics events into a local event store and keeps the stored rows in line with the
 * current priority rules. saveEvent runs in a new coroutine on analyticsDispatcher. It resolves
 * the priority, merges enricher params, device ids, event params, timing and extras into one
 * filtered payload, serializes it with Gson and inserts it on ioDispatcher. dispatchPendingEvents
 * rereads every stored row, deletes rows whose resolved priority is IGNORE and rewrites rows whose
 * priority level drops. Rows stored at LOWEST get their missing device ids added when they are
 * rewritten. Install info is emitted once, guarded by a flag read and written under
 * generalStorageCache.lock, and usageStatCache counters feed the attempt events.
 */
package io.tormera.sdk

import android.content.Context
import android.content.pm.InstallSourceInfo
import android.os.Build
import android.os.SystemClock
import com.google.gson.reflect.TypeToken
import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * initTimestampMillis is subtracted from SystemClock.elapsedRealtime() to give time_since_init, so
 * it must come from that same clock. Reads cast database to AnalyticEventDao, so the store passed
 * in must also be one.
 */
class TormeraEventTracker(
    private val initTimestampMillis: Long,
    private val context: Context,
    private val database: EventStore<StorableAnalyticEvent>,
    private val idProvider: DeviceIdProvider,
    private val payloadFieldFilterer: EventPayloadFilter,
    private val payloadEnricher: EventParamsBuilder,
    private val sessionDepthCache: SessionDepthCache,
    private val usageStatCache: UsageStatCache,
    private val generalStorageCache: ThreadSafeStore,
    private val eventsPriorityProvider: Resolver,
    private val logger: Logger,
    private val analyticsDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher
) : EventTracker {
    companion object {
        /**
         * Gson type used to turn a stored JSON payload back into a map of String to nullable
         * value, so device ids can be merged into it.
         */
        private val MAP_TYPE = object : TypeToken<Map<String, Any?>>() {}.type
    }

    /**
     * Hands the callback straight to the store for StorableAnalyticEvent changes and returns the
     * store's Subscription as is.
     */
    override fun observeEvents(changed: () -> Unit): Subscription {
        logger.d { "observeEvents" }
        return database.observe(
            entityClass = StorableAnalyticEvent::class.java,
            onDatabaseChanged = changed
        )
    }

    /**
     * This first check under the lock is only a cheap early exit. The flag is checked again and
     * set at the second lock, so two concurrent callers may both query the package manager, but
     * only one of them emits install_info.
     */
    override fun saveInstallInfoIfNeeded(context: Context) {
        val alreadyTracked = synchronized(generalStorageCache.lock) {
            generalStorageCache.store.isInstallInfoTracked()
        }
        if (alreadyTracked) {
            logger.d { "saveInstallInfoIfNeeded - already tracked" }
            return
        }

        try {
            val firstInstallTime = context.packageManager
                .getPackageInfo(context.packageName, 0)
                .firstInstallTime

            // The source lookup has its own try, so a failure there gives null and the event is
            // still saved with install_timestamp alone.
            val installSourceDetails = try {
                val packageManager = context.packageManager
                val packageName = context.packageName
                // On API 30 and later the source comes from getInstallSourceInfo, and below that
                // from the deprecated installer name. packageSource is store 1, local file 2,
                // unspecified 3, any other value 4, and 5 when the platform cannot report a source
                // (API below 33 or below 30).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val sourceInfo = packageManager.getInstallSourceInfo(packageName)
                    InstallSourceDetails(
                        installingPackageName = sourceInfo.installingPackageName ?: "unknown",
                        initiatingPackageName = sourceInfo.initiatingPackageName,
                        packageSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            when (sourceInfo.packageSource) {
                                InstallSourceInfo.PACKAGE_SOURCE_LOCAL_FILE -> 2
                                InstallSourceInfo.PACKAGE_SOURCE_UNSPECIFIED -> 3
                                InstallSourceInfo.PACKAGE_SOURCE_STORE -> 1
                                else -> 4
                            }
                        } else {
                            5
                        }
                    )
                } else {
                    InstallSourceDetails(
                        installingPackageName = @Suppress("DEPRECATION") (packageManager.getInstallerPackageName(packageName)
                            ?: "unknown"),
                        initiatingPackageName = null,
                        packageSource = 5
                    )
                }
            } catch (e: Exception) {
                logger.e(e) { "saveInstallInfoIfNeeded - failed to get install source info" }
                null
            }

            // The check and the set happen in one locked block, and the change is persisted with
            // storage.update inside it, so only the caller that flips the flag goes on. The flag
            // is set before the event is queued, so a later failure in saving does not clear it.
            val didMarkTracked = synchronized(generalStorageCache.lock) {
                if (generalStorageCache.store.isInstallInfoTracked()) {
                    false
                } else {
                    generalStorageCache.store.setInstallInfoTracked(true)
                    generalStorageCache.storage.update(generalStorageCache.store)
                    true
                }
            }

            if (!didMarkTracked) {
                logger.d { "saveInstallInfoIfNeeded - already tracked" }
                return
            }

            // A null installSourceDetails leaves only install_timestamp. initiating_package_name
            // may be stored as null, since pre-R devices and some installs give none.
            val params = buildMap {
                put("install_timestamp", firstInstallTime.toString())
                installSourceDetails?.let { details ->
                    put("installing_package_name", details.installingPackageName)
                    put("initiating_package_name", details.initiatingPackageName)
                    put(
                        "package_source",
                        // 0 stands for an absent source
                        if (details.packageSource == 0) {
                            null
                        } else {
                            // Locale.ROOT keeps the lowercased name the same whatever the device
                            // locale is.
                            SourceTypeNames.toSourceName(details.packageSource).lowercase(Locale.ROOT)
                        }
                    )
                }
            }

            // This goes through trackEvent and saveEvent, so the priority resolver can still
            // replace HIGHEST or drop the event as IGNORE.
            trackEvent(
                AnalyticsEvent(
                    name = "install_info",
                    params = params,
                    priority = EventPriority.HIGHEST,
                )
            )

            logger.d { "saveInstallInfoIfNeeded - tracked, firstInstallTime=$firstInstallTime" }
        } catch (e: Exception) {
            logger.e(e) { "saveInstallInfoIfNeeded - failed" }
        }
    }

    /**
     * Fire and forget: a new scope is made on each call and the method returns before trimming
     * starts.
     */
    override fun trimOldEvents() {
        logger.d { "trimOldEvents" }
        CoroutineScope(ioDispatcher).launch {
            logger.d { "trimOldEvents - trimming" }
            database.trimOldEvents()
        }
    }

    /**
     * A null from resolveName leaves that row untouched. A row is rewritten only when the new
     * level is numerically lower. For example, a stored level 3 resolved to level 1 is updated,
     * while one resolved to level 4 stays as it is.
     */
    override suspend fun dispatchPendingEvents() {
        logger.d { "dispatchPendingEvents" }
        // If the read fails, the method returns without deleting or updating anything.
        val storedEvents = try {
            (database as AnalyticEventDao).getAll()
        } catch (e: Exception) {
            logger.e(e) { "dispatchPendingEvents - cannot read database" }
            return
        }

        val toIgnore = ArrayList<String>()
        val toUpdate = ArrayList<Pair<StorableAnalyticEvent, EventPriority>>()

        for (event in storedEvents) {
            val newPriority = eventsPriorityProvider.resolveName(event.name) ?: continue
            if (newPriority == EventPriority.IGNORE) {
                toIgnore.add(event.id)
                continue
            }
            if (newPriority.level < event.priority.level) {
                toUpdate.add(event to newPriority)
            }
        }

        // With nothing to change, it returns before switching to ioDispatcher.
        if (toIgnore.isEmpty() && toUpdate.isEmpty()) {
            logger.d { "dispatchPendingEvents - nothing to change" }
            return
        }

        // Deletions run before updates, and both run on ioDispatcher.
        withContext(ioDispatcher) {
            if (toIgnore.isNotEmpty()) {
                logger.d { "dispatchPendingEvents - ignoring events ids=[${toIgnore.joinToString()}]" }
                database.deleteByIds(toIgnore)
            }
            if (toUpdate.isEmpty()) return@withContext

            logger.d {
                "dispatchPendingEvents - resynchronizing events names=[${
                    toUpdate.joinToString { (event, priority) -> "${event.name}:$priority" }
                }]"
            }


            // The lazy block is computed at most once, and only if a LOWEST row reaches the
            // payload merge. Null values are removed before the non-null assertion, and a failure
            // gives an empty map, so the payload is reserialized without new keys.
            val deviceIds by lazy {
                try {
                    val deviceIdParams = payloadFieldFilterer
                        .filterPayload(payloadEnricher.getDeviceIds())
                        .filterValues { it != null }
                    deviceIdParams.mapValues { (_, value) -> value!! }
                } catch (e: Exception) {
                    logger.e(e) { "dispatchPendingEvents - failed to collect device ids" }
                    emptyMap()
                }
            }

            // Updates are written in batches of 200. For example, 450 rows give three update calls
            // of 200, 200 and 50.
            for (chunk in toUpdate.chunked(200)) {
                val updatedEvents = chunk.map { (event, priority) ->
                    val payload = if (event.priority == EventPriority.LOWEST) {
                        try {
                            val map: MutableMap<String, Any?> =
                                ComponentProvider.gson.fromJson(event.payload, MAP_TYPE) ?: mutableMapOf()
                            map.putAll(deviceIds)
                            ComponentProvider.gson.toJson(map)
                        } catch (e: Exception) {
                            logger.e(e) { "dispatchPendingEvents - failed to parse stored payload for ${event.name}" }
                            event.payload
                        }
                    } else {
                        event.payload
                    }
                    // The row keeps its id, name, timestamp, session id and cookie id, so the
                    // update replaces it in place with only payload and priority changed.
                    StorableAnalyticEvent(
                        id = event.id,
                        name = event.name,
                        timestamp = event.timestamp,
                        sessionId = event.sessionId,
                        cookieId = event.cookieId,
                        payload = payload,
                        priority = priority
                    )
                }.toTypedArray()
                database.update(*updatedEvents)
            }
            logger.d { "dispatchPendingEvents - events resynchronized" }
        }
    }


    /**
     * This returns at once. All work, including priority resolution and the insert, happens later
     * in a new coroutine on analyticsDispatcher.
     */
    override fun saveEvent(
        event: AnalyticsEvent,
        adType: AdType?,
        ad: Ad?,
        placement: String?,
        adFlowSource: AdFlowSource?,
        segmentControlState: SegmentControlState?,
        source: EventSource?,
        clickSource: ClickSource?,
        extraParams: Map<String, Any>?,
    ) {
        logger.d { "${event.name} saved into database" }
        logger.d { "$event $adType" }
        CoroutineScope(analyticsDispatcher).launch {
            // The resolver's answer overrides event.priority, and a null answer falls back to it.
            // IGNORE ends the coroutine with nothing stored.
            val resolvedPriority = eventsPriorityProvider.resolveEvent(event) ?: event.priority
            if (resolvedPriority == EventPriority.IGNORE) return@launch

            val currentTimestamp = Date()
            val elapsedRealtimeMillis = SystemClock.elapsedRealtime()
            // Uptime difference in milliseconds: init at 10000 and now at 25500 gives "15500".
            val timeSinceInit = elapsedRealtimeMillis - initTimestampMillis
            val sessionId = idProvider.sessionId().value
            val cookieId = idProvider.cookieId().value
            // Extra values are stored as their toString() text, and a null map becomes empty.
            val normalizedExtras = extraParams?.mapValues { (_, value) ->
                value.toString()
            }.orEmpty()
            val syntheticParams = hashMapOf(
                "time_since_init" to timeSinceInit.toString(),
            )

            val generatedParams = payloadEnricher.buildEventParams(
                context = context,
                adType = adType,
                ad = ad,
                eventObjectId = placement,
                adFlowSource = adFlowSource,
                segmentControlState = segmentControlState,
                eventSource = source,
                clickSource = clickSource,
                timestamp = TimestampFormatter.format(currentTimestamp)
            )
            // Map plus keeps the right side on duplicate keys, so precedence rises from enricher
            // params through device ids, event.params and time_since_init to extras. A "count" in
            // extras beats one in event.params. LOWEST events skip device ids until
            // dispatchPendingEvents raises them.
            val fullPayload =
                (generatedParams +
                        (if (resolvedPriority == EventPriority.LOWEST) emptyMap() else payloadEnricher.getDeviceIds()) +
                        event.params +
                syntheticParams + normalizedExtras).let { params ->
                    payloadFieldFilterer.filterPayload(params)
                }
            // event.payload is filtered entry by entry against the same filters and added last, so
            // its surviving entries override everything in fullPayload.
            val filters = payloadFieldFilterer.createFilters()
            val filteredEventPayload = event.payload.filterNot { (k, v) ->
                filters.any { it.matches(k, v) }
            }
            val updatedPayload = fullPayload + filteredEventPayload
            // update session depth cache
            sessionDepthCache.update(SessionDepthUpdate(event.name, updatedPayload))
            val newEvent =
                StorableAnalyticEvent(
                    id = UuidGenerator.generate().toString(),
                    name = event.name,
                    timestamp = currentTimestamp.time,
                    sessionId = sessionId,
                    cookieId = cookieId,
                    payload = ComponentProvider.gson.toJson(updatedPayload),
                    priority = resolvedPriority,
                )

            logger.d { "Inserting new event: $event" }
            // Only the insert moves to ioDispatcher. Building the payload and updating the session
            // depth cache happen on analyticsDispatcher.
            withContext(ioDispatcher) {
                database.insert(newEvent)
            }
        }
    }

    /**
     * The ad, placement, flow, segment and click fields are passed as null, so the payload carries
     * only what the enricher builds from adType and source.
     */
    override fun trackEvent(
        event: AnalyticsEvent,
        adType: AdType?,
        source: EventSource?
    ) {
        saveEvent(event, adType, null, null, null, null, source, null)
    }

    /**
     * A read failure returns an empty list, which cannot be told apart from an empty store.
     * Timestamps are formatted from the stored millis.
     */
    override suspend fun getStoredEvents(): List<StoredAnalyticEvent> {
        logger.d { "fetchStoredEvents" }
        val storedEvents = try {
            (database as AnalyticEventDao).getAll()
        } catch (_: Exception) {
            emptyList()
        }
        return storedEvents.map { event ->
            StoredAnalyticEvent(
                id = event.id,
                name = event.name,
                timestamp = TimestampFormatter.format(Date(event.timestamp)),
                payload = event.payload,
                sessionId = event.sessionId,
                cookieId = event.cookieId,
                priority = event.priority,
            )
        }
    }

    /**
     * This runs on the caller's dispatcher, unlike the other store writes here, which switch to
     * ioDispatcher.
     */
    override suspend fun deleteEvents(eventIds: List<String>) {
        logger.d { "deleteEvents - ids = $eventIds" }
        database.deleteByIds(eventIds)
    }

    override fun trackInitializeAttempt() {
        // The counter is increased synchronously before the event is queued, so it counts attempts
        // even when the resolver ignores the event.
        val nextCount = usageStatCache.incrementInitializeAttempts()
        trackEvent(
            AnalyticsEvent(
                name = "initialize_attempt",
                params = mapOf("count" to nextCount.toString()),
                priority = EventPriority.HIGHEST
            )
        )
    }

    override fun trackShowAttempt(
        adType: AdType,
        adFlowSource: AdFlowSource
    ) {
        // The count is kept per adType. The adFlowSource params are added after "count" and would
        // replace it if they hold the same key.
        val count = usageStatCache.incrementShowAttempts(adType)
        trackEvent(
            AnalyticsEvent(
                name = "show_attempt",
                params = mapOf("count" to count.toString()) + adFlowSource.eventParams(),
            ),
            adType = adType
        )
    }

    override fun trackHideAttempt(
        adType: AdType
    ) {
        val count = usageStatCache.incrementHideAttempts(adType)
        trackEvent(
            AnalyticsEvent(
                name = "hide_attempt",
                params = mapOf("count" to count.toString()),
            ),
            adType = adType
        )
    }

    override fun trackEventWithContext(
        event: AnalyticsEvent,
        adSession: AdSession?,
        source: EventSource?,
        clickSource: ClickSource?
    ) {
        // A null adSession gives null for every ad field and null extras, so only source and
        // clickSource are passed through.
        saveEvent(
            event = event,
            adType = adSession?.adType,
            ad = adSession?.ad,
            placement = adSession?.placement,
            adFlowSource = adSession?.adFlowSource,
            segmentControlState = adSession?.segmentControlState,
            source = source,
            clickSource = clickSource,
            extraParams = adSession?.extras
        )
    }

}
