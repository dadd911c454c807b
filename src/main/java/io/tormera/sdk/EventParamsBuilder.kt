/*
 * Builds the flat string map of parameters attached to each SDK event, and separately collects
 * device identifiers. buildEventParams reads cached app metadata, the token, connectivity, battery
 * and billing state, and SDK-wide settings on TormeraAds, then adds device info and any per-event
 * ad, flow and click details. Keys are written in a fixed order, so a later write replaces an
 * earlier value under the same key. Optional details are left out of the map when unset, while
 * core metadata fields become empty strings.
 */
package io.tormera.sdk

import android.content.Context

internal class EventParamsBuilder(
    private val monotonicClock: MonotonicClock,
    private val idProvider: DeviceIdProvider,
    private val networkMonitor: NetworkMonitor,
    private val batteryMonitor: BatteryMonitor,
    private val metaCache: MetaCache,
    private val tokenCache: TokenCache,
    private val billingConfigCache: BillingConfigCache,
) {
    suspend fun buildEventParams(
        context: Context,
        adType: AdType?,
        ad: Ad?,
        eventObjectId: String?,
        adFlowSource: AdFlowSource?,
        segmentControlState: SegmentControlState?,
        eventSource: EventSource?,
        clickSource: ClickSource?,
        timestamp: String,
    ): MutableMap<String, String> {
        val meta = metaCache.get()
        val token = tokenCache.get()
        // Without cached metadata the event is reported as not in test mode.
        val isTestMode = meta?.testModeEnabled ?: false

        // A caller-supplied source wins; otherwise it is inferred from connectivity, e.g. a
        // connected network gives "online".
        val source = eventSource ?: if (networkMonitor.currentState().isConnected) EventSource.ONLINE else EventSource.OFFLINE

        val eventParams = mutableMapOf(
            "timestamp" to timestamp,
            "has_connection" to "${networkMonitor.currentState().isConnected}",
            "source" to source.name.lowercase(),
            "is_test_mode" to "$isTestMode",
            "country" to (meta?.region ?: ""),
            "app_id" to (meta?.appId ?: ""),
            "bundle_id" to (meta?.bundleId?.takeUnless { it.isBlank() } ?: context.packageName),
            "app_name" to (meta?.title ?: ""),
            "user_agent" to (meta?.userAgent ?: ""),
            "publisher_id" to (meta?.publisherId ?: ""),
            "token" to (token ?: ""),
        )

        val deviceInfo = DeviceInfoProvider.collectDeviceInfo(context)
        // Device info is merged over the base fields and replaces any of them that share a key.
        eventParams.putAll(deviceInfo)

        // Written after the device-info merge, so these values take precedence over device info on
        // a key clash.
        eventParams["sdk_version"] = "6.1.5"
        eventParams["environment_type"] = TormeraAds.environmentType ?: ""
        // The three-way mapping tells an explicitly disabled SDK apart from one that was never
        // configured.
        eventParams["tormera_enabled_value"] = when (TormeraAds.isEnabled) {
            true -> "enabled"
            false -> "disabled"
            null -> "unset"
        }

        eventParams["app_version"] = CacheHolder.appVersion ?: ""

        eventParams["consent_do_not_sell"] = "${TormeraAds.settings.privacy.doNotSell}"
        eventParams["consent_has_user_consent"] = "${TormeraAds.settings.privacy.hasUserConsent}"

        // client_* custom vars, emitted when set on the SDK settings.
        TormeraAds.settings.sdk.userIdentifier?.takeIf { it.isNotEmpty() }?.let {
            // An empty identifier is skipped, so the key is absent rather than sent as an empty
            // string.
            eventParams["client_user_id"] = it
        }
        TormeraAds.settings.sdk.variant?.let {
            // the variant value is always sent lowercase
            eventParams["client_variant"] = it.lowercaseChar().toString()
        }

        // Trusted clock time, when the clock can provide one.
        monotonicClock.currentWallClockMs()?.let {
            eventParams["client_trusted_timestamp"] = it.toString()
        }

        // The segment control state is only reported together with an ad; without an ad it is
        // dropped.
        ad?.let {
            eventParams.putAll(
                mapOf(
                    "ad_id" to it.adId,
                    "ad_format" to (it.format?.value ?: ""),
                    "campaign_id" to (it.campaignId ?: ""),
                    "goal" to PurchaseTypeNames.typeToString(it.goal),
                    "product" to (it.product?.value ?: ""),
                    "segment_control_state" to (segmentControlState?.beautified() ?: ""),
                    "should_surface" to "${it.shouldSurface}",
                )
            )
        }

        adType?.let {
            eventParams["ad_type"] = it.name.lowercase()
        }

        eventObjectId?.let { eventParams["event_object_id"] = it }

        adFlowSource?.let { source ->
            eventParams.putAll(source.toParams())
        }
        clickSource?.let { source ->
            eventParams["ui_click_source"] = source.name.lowercase()
        }

        // Network type is omitted when the monitor cannot classify the connection.
        networkMonitor.currentState().networkType?.let { netInfo ->
            eventParams["network_type"] = netInfo.value
        }

        // Uses the last battery reading on record; if none has been captured yet, both battery
        // keys are absent.
        batteryMonitor.lastStatus?.let { battery ->
            eventParams["battery_percentage"] = battery.percentage.toString()
            eventParams["battery_charging"] = battery.isCharging.toString()
        }

        billingConfigCache.get()?.let { billingInfo ->
            eventParams["billing_country_code"] = billingInfo.countryCode
        }

        return eventParams
    }

    /**
     * The advertising and Android ids are always included, while the app set, Adjust and AppsFlyer
     * ids are added only when non-null.
     */
    fun getDeviceIds(): Map<String, String> {
        val gaid = idProvider.advertisingId().get()
        val androidId = idProvider.androidId().get()
        val appSetId = idProvider.appSet.id
        val adjustId = idProvider.adjust.adjustId
        val appsflyerId = idProvider.appsflyer.appsflyerId
        val ids = mutableMapOf<String, String>()
        ids["gaid"] = gaid
        ids["android_id"] = androidId
        appSetId?.let { ids["app_set_id"] = it }
        adjustId?.let { ids["adjust_id"] = it }
        appsflyerId?.let { ids["appsflyer_id"] = it }
        return ids
    }
}
