/* Stand-in for the Play Billing client API (com.android.billingclient.api): written from the game's calls,
 * not the vendor's code. It never answers "paid" by itself. Log tag "Billing". */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The products (id and type) to look up with BillingClient.queryProductDetailsAsync. */
public final class QueryProductDetailsParams {
    private final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<Product> getProductList() {
        return productList;
    }

    public static final class Builder {
        private List<Product> productList = Collections.emptyList();

        private Builder() {
        }

        public Builder setProductList(List<Product> productList) {
            this.productList = productList == null
                    ? Collections.<Product>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(productList));
            return this;
        }

        public QueryProductDetailsParams build() {
            // An empty product list builds here without complaint, including the one left by
            // passing null or never calling setProductList, unlike the Play Billing library, whose
            // build throws IllegalArgumentException for an empty list.
            return new QueryProductDetailsParams(productList);
        }
    }

    /** One product asked for: its id and BillingClient.ProductType. */
    public static final class Product {
        private final String productId;
        private final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        String getProductId() {
            return productId;
        }

        String getProductType() {
            return productType;
        }

        @Override
        public String toString() {
            return productId + "(" + productType + ")";
        }

        public static final class Builder {
            private String productId;
            private String productType;

            private Builder() {
            }

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                this.productType = productType;
                return this;
            }

            public Product build() {
                // A product with no id or no type is built here, unlike the Play Billing library,
                // whose Product builder throws IllegalArgumentException when either is missing.
                return new Product(productId, productType);
            }
        }
    }
}
