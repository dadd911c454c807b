/*
 * Load outcomes: loaded, not loaded, a plain invalid state and three invalid states with
 * billing-related causes.
 */
package io.tormera.sdk;

public enum LoadState {
    LOADED,
    NOT_LOADED,
    INVALID,
    INVALID_BILLING_CONNECTION_ERROR,
    INVALID_BILLING_INTERNAL_ERROR,
    INVALID_MISSING_PRODUCT_DETAILS_ERROR
}
