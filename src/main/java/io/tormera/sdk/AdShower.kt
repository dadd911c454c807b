/*
 * Shows a full-screen ad for a flow source. showAd picks and resolves a stored ad, builds a
 * SegmentEvent session, reports the impression, clears the fallback and chooses a monetization
 * handler. It then wraps the session and collaborators in an AdCommunication, registers it in
 * AdViewCache and starts AdActivity with that object's id in the intent.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import android.os.Build
import io.tormera.sdk.open.ads.AdActivity
import java.util.UUID
import kotlinx.coroutines.Dispatchers

internal class AdShower(
    private val breathMonitor: AdMonitor,
    private val repository: AdRepository2,
    private val storage: AdStorage,
    private val rewardsManager: RewardsManager,
    private val fullscreenVideoAdPicker: AdSelector,
    private val appSheetDisplayController: AppSheet,
    private val configProvider: ConfigProvider,
    private val fallbackTracker: TriggerResultProvider,
    private val assetCacheCleaner: AdAssetCacheCleaner,
    private val imageLoader: Preloader,
    private val appStore: Scheduler,
    private val inAppPurchaseManager: TormeraBillingManager,
    private val logger: Logger,
) {
    /**
     * Throws ShowError from resolve, IllegalStateException when the ad has no monetization data,
     * and NullPointerException when the candidate has no player; it returns once the activity is
     * launched.
     */
    suspend fun showAd(
        activity: Activity,
        adType: AdType,
        showListener: ShowListener,
        adFlowSource: AdFlowSource,
        adRenderInfo: Map<String, Any>,
    ) {
        // Runs on every call, before the resolve step that uses AdLogger.
        AdLogger.init(configProvider, breathMonitor)

        val storedAds = repository.storage().ads()
        // The selector's choice and the full stored list both go to resolve, which returns the
        // candidate actually shown.
        val selectedCandidate = fullscreenVideoAdPicker.selectAd(storedAds, adFlowSource)
        // On ShowError, the fallback tracker is told about it first and the error is then rethrown,
        // so the caller still sees it.
        val candidate = try {
            AdLogger.resolve(storedAds, selectedCandidate, adFlowSource)
        } catch (e: ShowError) {
            fallbackTracker.onShowError(adFlowSource)
            throw e
        }
        // Read before clearFallback below; its controlState becomes the session's fallbackReason,
        // which is null when no fallback is recorded.
        val adFlowFallback = fallbackTracker.getFallback(adFlowSource)
        // Only fallback flows consume the flag: a copy of the ad with surfaceFlag set to false is
        // saved, and its other fields are unchanged.
        if (adFlowSource is AdFlowSource.FlowFallback) {
            logger.debug("consumeSurfaceFlag - ${candidate.ad.adId}")
            repository.storage().save(adsToSave = listOf(candidate.ad.copy(surfaceFlag = false)))
        }
        val fallbackReason = adFlowFallback?.controlState
        // The session id is a UUIDv7 string, separate from the random communication id below.
        val session = SegmentEvent(
            adType = adType,
            sessionId = UUIDv7.generate().toString(),
            ad = candidate.ad,
            player = candidate.player!!,
            flowSource = adFlowSource,
            fallbackReason = fallbackReason,
            adRenderInfo = adRenderInfo,
        )

        // The impression is reported before the handler check, so it is still sent even when that
        // check throws.
        showListener.onShowImpression(
            TormeraAdInfo(
                adId = session.ad.adId,
                sessionId = session.sessionId,
                adType = session.adType.name,
                adScope = session.ad.scope.value(),
                placement = session.ad.placement,
            )
        )

        fallbackTracker.clearFallback(adFlowSource)

        // Init monetization ad handlers
        val monetizationAdHandler = when {
            // actionInfo is checked first, so an ad that has both fields gets
            // MonetizationActionHandler, with purchases dispatched on IO.
            session.ad.actionInfo != null -> {
                MonetizationActionHandler(
                    logger = LogTag(logTagOf(MonetizationActionHandler::class.java)),
                    breathCache = repository,
                    statsDataHolder = session,
                    inAppPurchaseManager = inAppPurchaseManager,
                    inAppPurchaseDispatcher = Dispatchers.IO,
                )
            }

            // Reached only when actionInfo is null; store actions use the main dispatcher.
            session.ad.monetizationAction != null -> {
                MonetizationFallbackHandler(
                    logger = LogTag(logTagOf(MonetizationFallbackHandler::class.java)),
                    breathCache = repository,
                    statsDataHolder = session,
                    appStore = appStore,
                    appStoreMainDispatcher = Dispatchers.Main,
                )
            }

            else -> {
                throw IllegalStateException("Advertising missing monetization action info")
            }
        }
        val communication = AdCommunication(
            statsDataHolder = session,
            showListener = showListener,
            appStore = repository,
            tracker = storage,
            assetCacheCleaner = assetCacheCleaner,
            appSheetHelper = appSheetDisplayController,
            fullScreenVideoAdActionHandler = monetizationAdHandler,
            breathMonitor = breathMonitor,
            configProvider = configProvider,
            rewardsManager = rewardsManager,
            imageLoader = imageLoader,
            id = UUID.randomUUID().toString()
        )
        // Registered before startActivity, so the object exists by the time the activity starts.
        AdViewCache.addCommunication(communication)

        val intent = Intent(activity, AdActivity::class.java)
        var cutoutMode: Int? = null
        // Below API R, or when the activity has no window, the value stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            cutoutMode = activity.window?.attributes?.layoutInDisplayCutoutMode
        }
        intent.putExtra("pAOKCM", cutoutMode)
        ActivityScreenUtil.prepare(intent, activity)
        // Ties the launched activity to the communication registered above.
        intent.putExtra("AD_ACTIVITY_ID_INTENT_KEY", communication.id)
        activity.startActivity(intent)
    }
}
