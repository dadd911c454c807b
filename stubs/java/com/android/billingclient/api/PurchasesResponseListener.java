/* Stand-in for the Play Billing client API (com.android.billingclient.api): written from the game's calls,
 * not the vendor's code. It never answers "paid" by itself. Log tag "Billing". */
package com.android.billingclient.api;

import java.util.List;

/** Receives the answer of BillingClient.queryPurchasesAsync (never null, maybe empty). */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
