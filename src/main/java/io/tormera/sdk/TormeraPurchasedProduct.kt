package io.tormera.sdk

/**
 * Metadata for a completed purchase.
 *
 * @param id Product ID (SKU).
 * @param orderId Order identifier of the purchase.
 * @param purchaseToken Purchase token.
 * @param quantity Purchased quantity.
 * @param purchaseTime Time of the purchase.
 * @param status Purchase status; defaults to [TormeraPurchaseStatus.UNKNOWN].
 * @param type Product type.
 * @param price Raw product price.
 * @param currencyCode Raw price currency code.
 * @param billingCountryCode Billing country.
 * @param isAcknowledged Whether the purchase has been acknowledged.
 * @param signature Purchase signature.
 */
data class TormeraPurchasedProduct(
    val id: String,
    val orderId: String?,
    val purchaseToken: String,
    val quantity: Int,
    val purchaseTime: Long? = null,
    val status: TormeraPurchaseStatus = TormeraPurchaseStatus.UNKNOWN,
    val type: TormeraProductType? = null,
    val price: Double? = null,
    val currencyCode: String? = null,
    val billingCountryCode: String? = null,
    val isAcknowledged: Boolean? = null,
    val signature: String? = null
)
