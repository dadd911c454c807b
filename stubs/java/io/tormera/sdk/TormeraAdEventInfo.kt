/* Stand-in for the Tormera ad SDK's ad event info: not the vendor's code. Plain data. */
package io.tormera.sdk

data class TormeraAdEventInfo(
    val adInfo: TormeraAdInfo,
    val event: String
)
