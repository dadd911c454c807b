/*
 * Gates every SDK entry point (initialization, rewarded and interstitial shows, banners, readiness
 * checks, observers, purchases, event tracking) on a shared AdState and a volatile controller
 * reference. Transitions that must not race happen under stateLock: initialize moves to
 * INITIALIZING and bumps generation before launching the Initializer on an IO coroutine, while
 * showAd moves IDLE to SHOWING_AD before launching ShowAdCoroutine on the main dispatcher. Errors
 * from either coroutine reach a CoroutineExceptionHandler that resets state to IDLE before calling
 * the matching error handler. cleanup cancels the init job, bumps generation, destroys the
 * controller and returns to IDLE, so show calls then fail with NOT_INITIALIZED.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException

class TormeraAds {
    companion object {
        /**
         * Every state check in this class treats MANIFEST_PENDING like INITIALIZING, except
         * registerNetworkObserver, which checks only INITIALIZING.
         */
        enum class AdState {
            INITIALIZING,
            SHOWING_AD,
            IDLE,
            MANIFEST_PENDING,
        }

        private val logger = SdkLogger(LogTag.forClass(TormeraAds::class.java))

        @Volatile
        private var sdk: SdkController? = null
        /**
         * Guards the check-then-set steps on state and sdk; createBanner and isAdReady read both
         * without it, so the state they see may change right after the check.
         */
        private val stateLock = Any()

        @Volatile
        private var state: AdState = AdState.IDLE

        // Observers registered before initialization has finished are queued here
        private val networkObservers = ConcurrentLinkedQueue<NetworkObserver>()
        private val purchaseObservers = ConcurrentLinkedQueue<PurchaseObserver>()

        @Volatile
        private var generation: Int = 0
        private var purchaseObserver: PurchaseObserver? = null

        @Volatile
        private var enabledProvider: (() -> Boolean)? = null

        @Volatile
        private var environmentType: String? = null

        @Volatile
        private var initJob: Job? = null

        /**
         * Reads the reward state through the service locator without checking sdk or state.
         */
        fun getCapabilities(context: Context): TormeraCapabilities {
            val rewardState = serviceLocator().getRewardStateManager(context).rewardState
            return TormeraCapabilities(rewardState.capabilities.beautified())
        }

        /**
         * Returns without calling the listener when an initialization is already in progress;
         * calls onInitialized asynchronously on the main thread when a controller already exists;
         * otherwise starts the sync manager and launches the Initializer.
         */
        fun initialize(
            activity: Activity,
            apiKey: String,
            listener: InitializationListener,
            enabledProvider: (() -> Boolean)? = null,
        ) {
            val context = activity.applicationContext
            val serviceLocator = serviceLocator()
            val adEventRepository = serviceLocator.getDatabase(context)
            val eventTracker = adEventRepository.eventTracker
            val initErrorHandler = InitErrorHandler(eventTracker, listener)
            try {
                var alreadyInitialized = false
                var capturedGeneration = 0
                // Exactly one of three outcomes is chosen under the lock, so two concurrent calls
                // cannot both move to INITIALIZING and both bump generation.
                synchronized(stateLock) {
                    if (state == AdState.INITIALIZING ||
                        state == AdState.MANIFEST_PENDING
                    ) {
                        // Returning from inside synchronized releases the lock; the caller's
                        // listener gets no callback in this case.
                        return
                    }
                    if (sdk != null) {
                        alreadyInitialized = true
                    } else {
                        state = AdState.INITIALIZING
                        generation++
                        capturedGeneration = generation
                    }
                }
                if (alreadyInitialized) {
                    logger.debug("Already initialized")
                    CoroutineScope(Dispatchers.Main).launch {
                        listener.onInitialized()
                    }
                    return
                }

                val syncManager = serviceLocator.getSyncManager(context, apiKey)
                syncManager.start()

                // Replaced only when an initialization actually starts; the early returns above
                // leave any earlier provider in place.
                this.enabledProvider = enabledProvider
                val currentEnabledState = isEnabled()
                logger.debug("Initialize called ${currentEnabledState?.let { " isEnabled = $it" }}")
                logger.debug("Starting initialization${currentEnabledState?.let { " isEnabled = $it" } ?: ""}")

                // Failures inside the coroutine go to initErrorHandler through the exception
                // handler. Only synchronous failures reach the catch below, which also resets
                // state to IDLE, as the handler does.
                initJob =
                    CoroutineScope(
                        Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
                            synchronized(stateLock) { state = AdState.IDLE }
                            initErrorHandler.invoke(throwable)
                        },
                    ).launch {
                        Initializer(
                            analyticsEventQueue = eventTracker,
                            context = context,
                            apiKey = apiKey,
                            adEventRepository = adEventRepository,
                            activity = activity,
                            generation = capturedGeneration,
                            listener = listener,
                            initErrorHandler = initErrorHandler,
                        )
                    }
            } catch (throwable: Exception) {
                // Synchronous failures also clear sdk, unlike the coroutine handler, which resets
                // only state.
                synchronized(stateLock) {
                    state = AdState.IDLE
                    sdk = null
                }
                initErrorHandler.invoke(throwable)
            }
        }

        fun getSettings(): TormeraSettings = serviceLocator().settings

        fun showRewarded(
            activity: Activity,
            listener: ShowListener,
            extras: Map<String, Any> = emptyMap(),
        ) {
            logger.debug("")
            logger.debug("showRewarded - adType: rewarded")
            // A named productId is not available in this overload, so the source comes from the
            // ad_trigger_type extra.
            val adFlowSource = parseAdFlowSource(extras["ad_trigger_type"])
            showAd(
                activity = activity,
                adType = AdType.REWARDED,
                listener = listener,
                adFlowSource = adFlowSource,
                extras = extras,
            )
        }

        /**
         * The productId becomes an AdFlowNamed source, and any ad_trigger_type extra is ignored
         * for choosing the source, though extras are still passed on.
         */
        fun showRewarded(
            activity: Activity,
            productId: String,
            listener: ShowListener,
            extras: Map<String, Any> = emptyMap(),
        ) {
            logger.debug("")
            logger.debug("showRewarded - productId: $productId, adType: reservedRewarded")
            showAd(
                activity = activity,
                adType = AdType.REWARDED,
                listener = listener,
                adFlowSource = AdFlowSource.AdFlowNamed(productId),
                extras = extras,
            )
        }

        fun showInterstitial(
            activity: Activity,
            listener: ShowListener,
            extras: Map<String, Any> = emptyMap(),
        ) {
            logger.debug("")
            logger.debug("showInterstitial - adType: interstitial")
            val adFlowSource = parseAdFlowSource(extras["ad_trigger_type"])
            showAd(
                activity = activity,
                adType = AdType.INTERSTITIAL,
                listener = listener,
                adFlowSource = adFlowSource,
                extras = extras,
            )
        }

        fun showInterstitial(
            activity: Activity,
            productId: String,
            listener: ShowListener,
            extras: Map<String, Any> = emptyMap(),
        ) {
            logger.debug("")
            logger.debug("showInterstitial - productId: $productId, adType: interstitial")
            showAd(
                activity = activity,
                adType = AdType.INTERSTITIAL,
                listener = listener,
                adFlowSource = AdFlowSource.AdFlowNamed(productId),
                extras = extras,
            )
        }

        /**
         * Only the exact string "override" selects the fallback; null gives ShowTrigger(""), and
         * any other value is used through toString, so an Int 5 gives ShowTrigger("5").
         */
        private fun parseAdFlowSource(triggerType: Any?): AdFlowSource =
            if (triggerType == "override") {
                AdFlowSource.AdFlowFallback
            } else {
                AdFlowSource.ShowTrigger(triggerType?.toString() ?: "")
            }

        /**
         * Unlike showAd, this neither reads nor changes SHOWING_AD, so a banner can be created
         * while a full-screen ad is showing. On any failure it tracks a show_failed event for
         * BANNER, passes null as the ad to onShowFailed, and returns null.
         */
        fun createBanner(
            activity: Activity,
            listener: AdViewListener,
        ): TormeraAdView? {
            logger.debug("")
            logger.debug("createBanner")

            val context = activity.applicationContext
            val eventTracker =
                serviceLocator().getDatabase(context).eventTracker

            try {
                val localSdk = sdk
                if (localSdk == null ||
                    state == AdState.INITIALIZING ||
                    state == AdState.MANIFEST_PENDING
                ) {
                    throw ShowError(ShowError.Type.NOT_INITIALIZED)
                }

                return localSdk.createAdView(
                    activity = activity,
                    listener = listener,
                )
            } catch (throwable: Exception) {
                val error = ErrorMapper.map(throwable)
                logger.error("show failed - $error")

                val adFlowSource =
                    AdFlowSource.ShowTrigger()

                // The trigger source's own parameters, when it has any, are merged after the fixed
                // keys, so a duplicate key takes its value from the source.
                val params =
                    mapOf(
                        "reason" to error.type.nameBeautified,
                        "detailed_reason" to error.message,
                        "segment_control_state" to null,
                    ) + (adFlowSource.parameters() ?: emptyMap())

                val event = AnalyticsEvent("show_failed", params)
                eventTracker.track(event, AdType.BANNER)

                listener.onShowFailed(null, error)
                return null
            }
        }

        /**
         * Shared by all four show overloads; only a call that finds state IDLE with a controller
         * present gets past the lock and launches the show coroutine.
         */
        private fun showAd(
            activity: Activity,
            adType: AdType,
            listener: ShowListener,
            adFlowSource: AdFlowSource,
            extras: Map<String, Any>,
        ) {
            val context = activity.applicationContext
            val eventTracker = serviceLocator()
                .getDatabase(context)
                .eventTracker
            // Runs before the state checks, so it also runs for calls that are then rejected.
            eventTracker.prepare(adType, adFlowSource)

            val showErrorHandler =
                ShowErrorHandler(
                    adType = adType,
                    context = context,
                    eventTracker = eventTracker,
                    adFlowSource = adFlowSource,
                    listener = listener,
                )

            val exceptionHandler =
                CoroutineExceptionHandler { _, throwable ->
                    synchronized(stateLock) { state = AdState.IDLE }
                    showErrorHandler.invoke(throwable)
                }

            try {
                // Moving to SHOWING_AD inside the lock means a second concurrent call sees
                // SHOWING_AD and fails with ALREADY_SHOWING instead of starting another show.
                synchronized(stateLock) {
                    if (sdk == null) throw ShowError(ShowError.Type.NOT_INITIALIZED)

                    when (state) {
                        AdState.INITIALIZING -> throw ShowError(ShowError.Type.NOT_INITIALIZED)
                        AdState.SHOWING_AD -> throw ShowError(ShowError.Type.ALREADY_SHOWING)
                        AdState.IDLE -> state = AdState.SHOWING_AD
                        AdState.MANIFEST_PENDING -> throw ShowError(ShowError.Type.NOT_INITIALIZED)
                    }
                }

                CoroutineScope(Dispatchers.Main + exceptionHandler)
                    .launch {
                        ShowAdCoroutine(
                            activity = activity,
                            adType = adType,
                            adFlowSource = adFlowSource,
                            listener = listener,
                            extras = extras,
                        )
                    }
            } catch (error: Exception) {
                // Receives the ShowErrors thrown inside the lock; state needs no reset for those
                // because a rejected call never changed it.
                showErrorHandler.invoke(error)
            }
        }

        fun setEnvironmentType(type: String) {
            TormeraAds.environmentType = type
        }

        internal fun getEnvironmentType(): String? = environmentType

        /**
         * Null when no provider was given to initialize.
         */
        internal fun isEnabled(): Boolean? = enabledProvider?.invoke()

        fun registerNetworkObserver(
            context: Context,
            observer: NetworkObserver,
        ) {
            // The observer is wrapped in a NetworkChangeForwarder, and the callback that
            // addListener returns is added to the locator's pendingCallbacks.
            val networkMonitor = serviceLocator().getNetworkMonitor(context)
            val forwarder = NetworkChangeForwarder(observer)
            // The forwarder is always registered with the network monitor, whether or not the
            // observer is also queued or notified below.
            val pendingCallback = networkMonitor.addListener(forwarder)
            TormeraServiceLocator.pendingCallbacks.add(pendingCallback)
            var notifyNow = false
            synchronized(stateLock) {
                // With a controller present and state anything but INITIALIZING the observer gets
                // the current network at once, on the caller's thread; otherwise it waits in
                // networkObservers.
                if (sdk != null && state != AdState.INITIALIZING) {
                    notifyNow = true
                } else {
                    networkObservers.add(observer)
                }
            }
            if (notifyNow) {
                observer.onNetworkChange(networkMonitor.currentState().network)
            }
        }

        /**
         * sdk is read when the IO coroutine runs, not when this is called, so a call made before
         * initialization completes or after cleanup does nothing.
         */
        fun confirmPurchase(product: TormeraPurchasedProduct) {
            CoroutineScope(Dispatchers.IO).launch {
                sdk?.let {
                    logger.debug("confirmPurchase - $product")
                    it.inAppPurchaseManager.purchaseFlow.confirmPurchase(product)
                }
            }
        }

        private fun serviceLocator() = TormeraServiceLocator

        /**
         * Chooses the source as showAd's callers do, except that a non-null productId takes
         * priority over ad_trigger_type; false both when the SDK is not ready and when the
         * controller's check throws.
         */
        fun isAdReady(
            productId: String? = null,
            extras: Map<String, Any> = emptyMap(),
        ): Boolean {
            logger.debug("isAdReady - productId = $productId")
            val localSdk = sdk
            if (localSdk == null ||
                state == AdState.INITIALIZING ||
                state == AdState.MANIFEST_PENDING
            ) {
                logger.debug("isAdReady - sdk not initialized")
                return false
            }

            val adFlowSource =
                if (productId != null) {
                    AdFlowSource.AdFlowNamed(productId)
                } else if (extras["ad_trigger_type"] == "override") {
                    AdFlowSource.AdFlowFallback
                } else {
                    AdFlowSource.ShowTrigger(extras["ad_trigger_type"]?.toString() ?: "")
                }
            return try {
                // Throws when no ad is ready for the given source
                localSdk.isAdReady(adFlowSource = adFlowSource)
                true
            } catch (e: Exception) {
                logger.error("isAdReady - exception: ${e.message}")
                false
            }
        }

        /**
         * Runs on an IO coroutine and returns at once; nothing reports completion or failure to
         * the caller.
         */
        fun updateUserContext(
            context: Context,
            userAttributes: Map<String, Any>,
        ) {
            logger.debug("updateUserContext - userAttributes = $userAttributes")
            CoroutineScope(Dispatchers.IO).launch {
                storeUserContext(context, userAttributes)
            }
        }

        /**
         * Added regardless of initialization state; cleanup clears networkObservers but not this
         * queue.
         */
        fun registerPurchaseObserver(observer: PurchaseObserver) {
            purchaseObservers.add(observer)
        }

        /**
         * Custom events are dropped unless their name is in the config's allowed list; with no
         * config provider the list is empty, so every Custom event is skipped. Other event types
         * are tracked with MEDIUM priority, and nothing is tracked while the locator has no
         * database.
         */
        @Throws(JSONException::class)
        fun track(event: GameProgressionEvent) {
            if (event is GameProgressionEvent.Custom) {
                val allowedEvents = serviceLocator().configProvider?.allowedEvents().orEmpty()
                if (!allowedEvents.contains(event.eventName)) {
                    logger.debug("Skipping restricted event: ${event.eventName}")
                    return
                }
            }
            logger.debug("Track game progression event - ${event.eventName} payload: ${event.payload}")
            serviceLocator().database?.eventTracker?.track(
                AnalyticsEvent(
                    name = event.eventName,
                    parameters = event.payload,
                    priority = JobPriority.MEDIUM,
                ),
            )
        }

        /**
         * Everything runs under the lock so no initialize or showAd can interleave; the generation
         * bump makes any captured value held by a cancelled Initializer stale.
         */
        fun cleanup() {
            logger.debug("TormeraAds.cleanup() called")
            synchronized(stateLock) {
                initJob?.cancel()
                initJob = null
                generation++
                sdk?.destroy()
                serviceLocator().clearAll()
                networkObservers.clear()
                sdk = null
                state = AdState.IDLE
            }
        }
    }
}
