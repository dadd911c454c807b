/* Stand-in for the Play Billing client API (com.android.billingclient.api): written from the game's calls,
 * not the vendor's code. It never answers "paid" by itself. Log tag "Billing". */
package com.android.billingclient.api;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Details of one product, built by the stand-in from the id and type that were asked for.
 * The price is derived from the id: 0.99 to 19.99 (1 + hashCode mod 20, minus 0.01), rounded to
 * the currency's fraction digits; the currency is that of Locale.getDefault() (USD if the locale
 * has none). A one-time product (INAPP) has OneTimePurchaseOfferDetails and no subscription offers;
 * a subscription (SUBS) has one offer ("offer-" + id) with one pricing phase at that price, and no
 * one-time details.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    private ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;

        Currency currency = defaultCurrency();
        int digits = Math.max(currency.getDefaultFractionDigits(), 0);
        int units = 1 + Math.floorMod(productId == null ? 0 : productId.hashCode(), 20);
        BigDecimal amount = BigDecimal.valueOf(units).subtract(new BigDecimal("0.01"))
                .setScale(digits, RoundingMode.HALF_UP);
        long micros = amount.movePointRight(6).longValueExact();

        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(currency);
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        String formatted = format.format(amount);
        String code = currency.getCurrencyCode();

        if (BillingClient.ProductType.SUBS.equals(productType)) {
            PricingPhase phase = new PricingPhase(formatted, micros, code);
            this.subscriptionOfferDetails = Collections.singletonList(
                    new SubscriptionOfferDetails("offer-" + productId, new PricingPhases(Collections.singletonList(phase))));
            this.oneTimePurchaseOfferDetails = null;
        }
        else {
            this.subscriptionOfferDetails = null;
            this.oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formatted, micros, code);
        }
    }

    static ProductDetails fromRequest(QueryProductDetailsParams.Product product) {
        return new ProductDetails(product.getProductId(), product.getProductType());
    }

    private static Currency defaultCurrency() {
        try {
            Currency currency = Currency.getInstance(Locale.getDefault());
            if (currency != null) {
                return currency;
            }
        } catch (IllegalArgumentException e) {
            // The default locale has no country, so it names no currency.
        }
        return Currency.getInstance("USD");
    }

    public String getProductId() {
        return productId;
    }

    String getProductType() {
        return productType;
    }

    /** null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /** null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    @Override
    public String toString() {
        return productId + "(" + productType + ")";
    }

    /** A price as the store formats it, in micros and with its currency. */
    abstract static class Price {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        Price(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    /** The price of a one-time product. */
    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            super(formattedPrice, priceAmountMicros, priceCurrencyCode);
        }
    }

    /** One subscription offer: its token (for BillingFlowParams) and its pricing phases. */
    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    /** The pricing phases of an offer, in order. */
    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /** The price of one phase of a subscription offer. */
    public static final class PricingPhase extends Price {
        PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            super(formattedPrice, priceAmountMicros, priceCurrencyCode);
        }
    }
}
