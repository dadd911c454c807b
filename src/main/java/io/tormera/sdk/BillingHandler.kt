/*
 * Wraps the Google Play Billing client for the SDK: it connects with a bounded number of retries,
 * queries product details, purchases and purchase history, and launches purchase flows. reconnect
 * suspends until the connection listener reports setup or disconnect, hands the outcome to
 * onResult, and lets maybeRetryConnection schedule another reconnect with the same callback on
 * ioDispatcher. Those two methods share retryCount and reconnecting. billingClient and billingApi
 * must be assigned before use; when they are null, calls throw BillingNotInitializedException or
 * produce a failure result. Purchase updates from Play are passed on to listener on ioDispatcher.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal class BillingHandler
/**
 * Creates a new [BillingHandler].
 *
 * @param context Android context.
 * @param listener Receives purchase updates from the billing client.
 * @param analytics Tracker for billing-related analytics events.
 * @param logger Logger for debug output.
 * @param ioDispatcher Dispatcher behind billing callback coroutines. Defaults to
 *   [Dispatchers.IO].
 */(
    val context: Context,
    val breathMonitor: BreathMonitor,
    val listener: ProductLoader,
    val analytics: AnalyticsTracker,
    val logger: Logger,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) :
    PurchasesUpdatedListener {

    var purchaseFlowCallback: ProductDetailsFlow.Disposable? = null

    /** The Google Play Billing client, or null if not initialized. */
    var billingClient: BillingClient? = null

    /** Billing query wrapper, or null if not initialized. */
    var billingApi: BillingApi? = null

    /** Maximum number of consecutive connection retries. */
    val maxRetries = 3

    /** Number of connection retries made so far. */
    val retryCount = AtomicInteger(0)

    /** Whether a connection retry is currently pending. */
    val reconnecting = AtomicBoolean(false)

    private fun maybeRetryConnection(
        result: BillingOutcome,
        onResult: suspend (BillingOutcome) -> Unit
    ) {
        logger.d { "maybeRetryBillingServiceConnectionAsync - result = $result" }

        // Response codes after which the connection is retried
        val isRetryResponse =
            listOf(-1, 12, 2, 6, -33).contains(result.responseCode)
        // Retries are allowed while the count is 0, 1 or 2, so at most three happen in a row. The
        // fourth failing outcome sees a count of 3 and falls into the reset below.
        val shouldRetry = retryCount.get() < maxRetries

        // A non-retry code, including a successful connect, or a used-up budget resets the counter
        // and clears reconnecting, so the next failure chain starts again from zero.
        if (!isRetryResponse || !shouldRetry) {
            retryCount.set(0)
            reconnecting.set(false)
            return
        }

        reconnecting.set(true)

        retryCount.incrementAndGet()

        // The new scope is not tied to the caller. The listener inside reconnect calls back into
        // this method, which chains further attempts until the budget or a non-retry code ends
        // them.
        CoroutineScope(ioDispatcher).launch {
            reconnect(onResult)
        }
    }

    /**
     * Queries purchase history for the given product type through [billingApi].
     */
    suspend fun queryPurchaseHistory(productType: ProductType): BillingResponse<PurchaseHistoryRecord> {
        // Nothing in this class assigns billingApi, so it must be set before any history or
        // product query.
        val api = billingApi ?: throw BillingNotInitializedException("Client not initialized")
        return api.queryPurchaseHistory(productType)
    }

    /**
     * Forwards purchase updates to [listener] on [ioDispatcher].
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // The billing callback returns at once, and listener runs later on ioDispatcher in a fresh
        // scope.
        CoroutineScope(ioDispatcher).launch {
            listener.onPurchasesUpdated(result, purchases)
        }
    }

    /**
     * Queries the billing API for product details matching the given identifiers.
     */
    suspend fun queryProductDetails(products: List<TypedIdentifier>): BillingResponse<ProductDetails> {
        // Each identifier becomes one Product entry holding its id and its mapped Play type. These
        // params are built before the null check, so a missing api is only reported after
        // building.
        val productList = products.map {
            QueryProductDetailsParams.Product.newBuilder().apply {
                setProductId(it.id)
                setProductType(BillingMapper.googleType(it.type))
            }.build()
        }

        val queryParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        val api = billingApi ?: throw BillingNotInitializedException("Client not initialized")
        // The api receives the original identifiers as well as the built params.
        return api.queryProductDetails(products, queryParams)
    }

    /**
     * Starts the Google Play billing purchase flow for the given product details.
     *
     * Returns the [BillingResult] from the underlying billing client.
     */
    fun launchBillingFlow(
        activity: Activity, productDetails: ProductDetails, offerToken: String?
    ): BillingResult {
        val client = billingClient ?: throw BillingNotInitializedException("Client not initialized")

        val productDetailsParams =
            BillingFlowParams.ProductDetailsParams.newBuilder().apply {
                setProductDetails(productDetails)

                // An offer token is set only for subscriptions. For example, an in-app product
                // with a token, or a subscription with a null token, gets no token.
                val isSubscriptionWithOffer =
                    productDetails.productType == BillingClient.ProductType.SUBS && (offerToken != null)

                if (isSubscriptionWithOffer) {
                    setOfferToken(offerToken)
                }
            }.build()

        val params =
            BillingFlowParams.newBuilder().apply {
                setProductDetailsParamsList(listOf(productDetailsParams))

                // The optional account and profile identifiers come from global SDK settings, and
                // each is set only when it is non-null.
                val purchaseSettings = TormeraAds.settings.purchase

                purchaseSettings.accountIdentifier?.let {
                    setObfuscatedAccountId(it)
                }

                purchaseSettings.profileIdentifier?.let {
                    setObfuscatedProfileId(it)
                }
            }.build()

        return client.launchBillingFlow(activity, params)
    }



    /**
     * Establishes a connection to the Google Play Billing service.
     *
     * Suspends until the connection is established or fails.
     */
    suspend fun reconnect(onResult: suspend (BillingOutcome) -> Unit): BillingOutcome =
        suspendCancellableCoroutine { continuation ->
            logger.d { "reconnect - attempt = ${retryCount.get()}" }
            try {
                val client = billingClient
                // With no client, the call resumes with code -34 straight away. onResult is not
                // called and no retry is attempted.
                if (client == null) {
                    reconnecting.set(false)
                    ContinuationUtils.resume(continuation, BillingOutcome(
                            ConnectionState.ON_CONNECTION_FAILED,
                            -34,
                            "Client not initialized"
                        ))
                    return@suspendCancellableCoroutine
                }

                val connectionListener = object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        CoroutineScope(ioDispatcher).launch {
                            logger.d { "reconnect - onBillingSetupFinished = $billingResult" }
                            // An OK response maps to ON_CONNECTED. Any other code maps to
                            // ON_CONNECTION_FAILED, keeping the Play code and debug message.
                            val outcome = BillingOutcome(
                                ConnectionState.ON_CONNECTED.takeIf { billingResult.responseCode == BillingClient.BillingResponseCode.OK }
                                    ?: ConnectionState.ON_CONNECTION_FAILED,
                                billingResult.responseCode,
                                billingResult.debugMessage
                            )
                            onResult(outcome)
                            maybeRetryConnection(outcome, onResult)
                            // This resumes the reconnect call that started this attempt. Outcomes
                            // from scheduled retries reach callers only through onResult.
                            ContinuationUtils.resume(continuation, outcome)
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                        CoroutineScope(ioDispatcher).launch {
                            val outcome = BillingOutcome(
                                ConnectionState.ON_CONNECTION_FAILED,
                                -33,
                                "Billing service disconnected"
                            )

                            // Here the retry decision is made before onResult is called, the
                            // reverse of the setup path.
                            maybeRetryConnection(outcome, onResult)

                            onResult(outcome)

                            ContinuationUtils.resume(continuation, outcome)
                        }
                    }
                }

                // startConnection returns immediately. The coroutine stays suspended until one of
                // the listener methods resumes it.
                client.startConnection(connectionListener)
            } catch (e: Exception) {
                // Anything thrown while starting the connection clears reconnecting, records a
                // purchase_client_failed event (empty detailed_reason if the message is null) and
                // resumes with code -35, without calling onResult or retrying.
                reconnecting.set(false)
                val reason = mapOf("reason" to "failed_to_connect", "detailed_reason" to (e.message ?: ""))
                analytics.track(AnalyticsEvent("purchase_client_failed", reason + emptyMap()))

                ContinuationUtils.resume(continuation, BillingOutcome(ConnectionState.ON_CONNECTION_FAILED, -35, "Client error: ${e.message}"))
            }
        }

    /**
     * Retrieves all active purchases from the user's Play Store account.
     */
    suspend fun queryPurchases(productType: ProductType): BillingResponse<Purchase> {
        val result = suspendCancellableCoroutine<BillingResponse<Purchase>> { continuation ->
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingMapper.googleType(productType))
                .build()

            val client = billingClient
            if (client == null) {
                // When the client is missing, the continuation is resumed through BillingMapper
                // instead of throwing, unlike the history and product queries.
                BillingMapper.resumeNotInitialized(continuation)
                return@suspendCancellableCoroutine
            }
            client.queryPurchasesAsync(
                params,
                PurchaseQueryListener(continuation)
            )
        }
        return result
    }

    // Adapts the asynchronous purchases callback to the suspended query. The billing result and
    // list are wrapped together whatever the response code.
    class PurchaseQueryListener(private val continuation: CancellableContinuation<BillingResponse<Purchase>>) : PurchasesResponseListener {
        override fun onQueryPurchasesResponse(
            billingResult: BillingResult,
            purchases: List<Purchase>
        ) {
            ContinuationUtils.resume(continuation, BillingResponse(billingResult, purchases))
        }
    }

}
