package io.tormera.sdk

import com.android.billingclient.api.BillingResult

/**
 * Result of Google Play billing operations.
 */
data class IapQueryInfoSingle<T>(val billingResult: BillingResult, val item: T?)
