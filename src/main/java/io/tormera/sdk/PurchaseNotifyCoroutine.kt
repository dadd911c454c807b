/*
 * Delivers one list of purchased products to every registered purchase observer, in the
 * collection's iteration order.
 */
package io.tormera.sdk

internal class PurchaseNotifyCoroutine(
    private val products: List<TormeraPurchasedProduct>,
) {
    fun run() {
        val iterator = TormeraAds.purchaseObservers.iterator()
        while (iterator.hasNext()) {
            val observer = iterator.next()
            observer.onUserPurchasedProducts(products)
        }
    }
}
