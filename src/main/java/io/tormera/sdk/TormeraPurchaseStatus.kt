package io.tormera.sdk

/** Represents the status of a purchase. */
enum class TormeraPurchaseStatus {
    PURCHASED,
    PENDING,
    /**
     * TormeraPurchasedProduct falls back to UNKNOWN when no status is given.
     */
    UNSPECIFIED,
    UNKNOWN
}
