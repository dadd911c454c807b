/* Stand-in for the Tormera ad SDK's ad info: not the vendor's code. Plain data. */
package io.tormera.sdk

data class TormeraAdInfo(
    val adId: String,
    val format: String,
    val variant: Char?
)
