package io.tormera.sdk

import java.util.HashMap

class TormeraAnalytics {
    companion object {
        private val logger = SdkLogger(TormeraAnalytics::class)

        fun sendEvent(eventName: String, payload: HashMap<String, String> = HashMap()) {
            val event = AnalyticsEvent(
                eventName,
                payload,
                priority = AnalyticsEvent.priorities[eventName] ?: EventPriority.LOWEST
            )

            val configProvider = TormeraServiceLocator.configProvider
            val allowEvents = configProvider?.analyticsEventNames ?: listOf()
            // With no config provider, external analytics is off; with one but no meta flag, it
            // is on.
            val allowExternal = configProvider?.meta?.isExternalAnalyticsEnabled ?: (configProvider != null)

            // An event goes out only if it is also in the allowed name list; an empty list blocks
            // every event.
            if (allowExternal && allowEvents.contains(eventName)) {
                logger.d { "Allowed events: $allowEvents" }
                logger.d { "Sending event $eventName with payload $payload" }

                // If there is no database or event tracker, the event is dropped without any
                // further log.
                TormeraServiceLocator.database?.eventTracker?.sendEvent(event)
            } else {
                logger.d { "Allowed events: $allowEvents" }
                logger.w { "Event $eventName is not allowed to be sent, payload $payload" }
            }
        }

        /**
         * Tracks a game progression event.
         * @param name The name of the event.
         * @param payloadJson A JSON object string with the payload of the event; values are stored as strings.
         */
        fun sendGameEvent(name: String, payloadJson: String) {
            val payload = HashMap<String, String>()
            try {
                // Invalid JSON leaves the payload empty, and the event is still tracked.
                val jsonObj = org.json.JSONObject(payloadJson)
                jsonObj.keys().forEach { k ->
                    val value = jsonObj.get(k)
                    // Ensure value is string
                    payload[k] = value.toString()
                }
            } catch (e: Exception) {
                // ignore invalid json, we'll still send event
            }
            TormeraAds.track(GameProgressionEvent.Raw(name, payload))
        }
    }
}
