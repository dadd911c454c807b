/*
 * Turns the config meta flag into a list of payload filters and drops each payload entry that any
 * filter flags. Filters are rebuilt on every call, and a missing meta or flag adds none, so every
 * entry is kept.
 */
package io.tormera.sdk

class EventPayloadFilter(val configProvider: ConfigProvider) {
    fun createFilters(): List<PayloadFilter> {
        val filters = mutableListOf<PayloadFilter>()

        val isEventDetailedReasonEnable = configProvider.meta()?.isEventDetailedReasonEnabled ?: true
        if (!isEventDetailedReasonEnable) {
            filters.add(DisabledFilter())
        }
        return filters
    }

    fun filterPayload(payload: Map<String, String>): Map<String, String> {
        val filters = this.createFilters()
        return payload.filter { (key, value) ->
            filters.none { filter ->
                filter.shouldRemove(key, value)
            }
        }
    }
}
