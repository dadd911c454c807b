package io.tormera.sdk

/**
 * Product type of a purchase, with its raw billing type value.
 */
enum class TormeraProductType(val raw: String) {
    /**
     * These raw strings are the Play Billing product type values.
     */
    CONSUMABLE("inapp"),
    AUTO_RENEWABLE("subs")
}
