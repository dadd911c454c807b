/*
 * Immutable value holding the segment control state as a raw string.
 */
package io.tormera.sdk

data class TormeraCapabilities(
    val segmentControlState: String
)
