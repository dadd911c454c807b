/* Stand-in for the Play Billing client API (com.android.billingclient.api): written from the game's calls,
 * not the vendor's code. It never answers "paid" by itself. Log tag "Billing". */
package com.android.billingclient.api;

/** Which owned purchases to list: BillingClient.ProductType.INAPP or SUBS. */
public final class QueryPurchasesParams {
    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return productType;
    }

    public static final class Builder {
        private String productType;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }
}
