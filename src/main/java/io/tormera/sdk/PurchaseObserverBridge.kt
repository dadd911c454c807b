/*
 * A purchase observer that relays each purchase callback to the main thread, where
 * PurchaseNotifyCoroutine fans it out to the registered observers.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PurchaseObserverBridge : PurchaseObserver {
    override fun onUserPurchasedProducts(products: List<TormeraPurchasedProduct>) {
        CoroutineScope(Dispatchers.Main).launch { PurchaseNotifyCoroutine(products = products).run() }
    }
}
