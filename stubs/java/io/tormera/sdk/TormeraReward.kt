/* Stand-in for the Tormera ad SDK's reward: not the vendor's code. Plain data. */
package io.tormera.sdk

data class TormeraReward(
    val type: String,
    val amount: Int
)
