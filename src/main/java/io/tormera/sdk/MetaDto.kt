/*
 * Holds settings read from the JSON keys named in each SerializedName annotation, with one
 * nullable property per key, so a key absent from the JSON leaves its property null. The class
 * adds no defaults, conversions or range checks: every value is kept as sent, and readers must
 * supply their own fallback for null. The hand-written equals, hashCode and toString each walk all
 * 47 properties in declaration order. A property added here must therefore be added to all three,
 * or two objects differing only in it would compare equal and print alike.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * Meta data DTO deserialized with Gson
 */
class MetaDto {
    /**
     * The JSON key ttl fills timeToLive. The key string, not the property name, is what must match
     * the payload, so renaming a property leaves parsing alone but editing an annotation changes
     * which key is read.
     */
    @SerializedName("ttl")
    val timeToLive: Int? = null

    @SerializedName("app_id")
    val appId: String? = null

    @SerializedName("app_store_id")
    val appStoreId: String? = null

    @SerializedName("title")
    val title: String? = null

    /**
     * The named value argument reads the same single key as the positional form used on the other
     * properties; no alternate keys are listed.
     */
    @SerializedName(value = "platform")
    val platform: String? = null

    @SerializedName("bundle_id")
    val bundleId: String? = null

    @SerializedName("publisher_id")
    val publisherId: String? = null

    @SerializedName("publisher_name")
    val publisherName: String? = null

    @SerializedName("user_agent")
    val userAgent: String? = null

    @SerializedName("region")
    val region: String? = null

    /**
     * Booleans here have three states: null when the key is absent, plus true and false. equals
     * treats null and false as different values.
     */
    @SerializedName("test_mode_enabled")
    val testModeEnabled: Boolean? = null

    @SerializedName("ad_auto_appsheet_enabled")
    val adAutoAppsheetEnabled: Boolean? = null

    /**
     * The key is_fullscreen_cta_enabled maps to a property without the is prefix, and toString
     * labels it isFullscreenCTAEnabled.
     */
    @SerializedName("is_fullscreen_cta_enabled")
    val fullscreenCtaEnabled: Boolean? = null

    @SerializedName("playback_mute_by_default_enabled")
    val playbackMuteByDefaultEnabled: Boolean? = null

    /**
     * The key playback_skip_delay has no rewarded part in it, yet it fills the rewarded skip
     * delay. The interstitial counterpart two properties below reads its own key.
     */
    @SerializedName("playback_skip_delay")
    val playbackSkipRewardedDelaySeconds: Int? = null

    @SerializedName("playback_skip_rewarded_loading_enabled")
    val playbackSkipRewardedLoadingEnabled: Boolean? = null

    @SerializedName("playback_skip_interstitial_delay")
    val playbackSkipInterstitialDelaySeconds: Int? = null

    @SerializedName("playback_skip_interstitial_loading_enabled")
    val playbackSkipInterstitialLoadingEnabled: Boolean? = null

    @SerializedName("playback_online_enabled")
    val playbackOnlineEnabled: Boolean? = null

    @SerializedName("playback_offline_enabled")
    val playbackOfflineEnabled: Boolean? = null

    @SerializedName("playback_close_after_purchase_enabled")
    val playbackCloseAfterPurchaseEnabled: Boolean? = null

    @SerializedName("ad_completion_autoskip_interstitial_enabled")
    val adCompletionAutoSkipInterstitialEnabled: Boolean? = null

    @SerializedName("ad_completion_automatic_appsheet_delay")
    val adCompletionAutomaticAppSheetDelaySeconds: Int? = null

    /**
     * Int values such as this delay are stored exactly as sent, with no unit conversion or lower
     * bound here, so zero or a negative number passes through unchanged.
     */
    @SerializedName("ad_completion_close_delay")
    val adCompletionCloseDelaySeconds: Int? = null

    @SerializedName("ad_completion_offline_close_delay")
    val adCompletionOfflineCloseDelaySeconds: Int? = null

    @SerializedName("claim_reward_combine_rewards_enabled")
    val claimRewardCombineRewardsEnabled: Boolean? = null

    @SerializedName("claim_reward_storing_enabled")
    val claimRewardStoringEnabled: Boolean? = null

    @SerializedName("offline_notification_autoclose_delay_seconds")
    val offlineNotificationAutoCloseDelaySeconds: Int? = null

    @SerializedName("banner_ad_roller_timeout_seconds")
    val bannerAdRollerTimeoutSeconds: Int? = null

    @SerializedName("is_event_detailed_reason_enabled")
    val isEventDetailedReasonEnabled: Boolean? = null

    @SerializedName("give_offline_reward_for_app_force_close")
    val giveOfflineRewardForAppForceClose: Boolean? = null

    @SerializedName("playback_unresponsive_timer_seconds")
    val playbackUnresponsiveTimerSeconds: Int? = null

    @SerializedName("is_show_fail_for_missing_manual_product_enabled")
    val isShowFailForMissingManualProductEnabled: Boolean? = null

    /**
     * Lists keep JSON array order. equals and hashCode go through ArrayList, which compares
     * element by element in order, so the same events in a different order make two objects
     * unequal.
     */
    @SerializedName("external_analytics_events")
    val externalAnalyticsEvents: ArrayList<String>? = null

    @SerializedName("is_external_analytics_enabled")
    val isExternalAnalyticsEnabled: Boolean? = null

    @SerializedName("session_depth_events")
    val sessionDepthEvents: ArrayList<String>? = null

    @SerializedName("session_depth_differentiators")
    val sessionDepthDifferentiators: ArrayList<String>? = null

    /**
     * Compared and hashed through EventPriorityConfig's own equals and hashCode.
     */
    @SerializedName("events_priority")
    val eventsPriority: EventPriorityConfig? = null

    /**
     * The singular key allowed_on_action_event_type fills the plural property, and its JSON value
     * is read as a list of strings.
     */
    @SerializedName("allowed_on_action_event_type")
    val allowedOnActionEventTypes: ArrayList<String>? = null

    @SerializedName("user_context_refetch_enabled")
    val userContextRefetchEnabled: Boolean? = null

    /**
     * Nothing here ties this delay to userContextRefetchEnabled, so either may arrive set while
     * the other stays null.
     */
    @SerializedName("user_context_refetch_throttle_delay")
    val userContextRefetchThrottleDelaySeconds: Int? = null

    @SerializedName("is_active_purchases_sync_enabled")
    val isActivePurchasesSyncEnabled: Boolean? = null

    @SerializedName("http_client_http2_disabled")
    val httpClientHttp2Disabled: Boolean? = null

    /**
     * The four HTTP client timeouts are independent nullable Ints, and a missing key leaves its
     * timeout null rather than zero.
     */
    @SerializedName("http_client_connect_timeout_seconds")
    val httpClientConnectTimeoutSeconds: Int? = null

    @SerializedName("http_client_call_timeout_seconds")
    val httpClientCallTimeoutSeconds: Int? = null

    @SerializedName("http_client_write_timeout_seconds")
    val httpClientWriteTimeoutSeconds: Int? = null

    @SerializedName("http_client_read_timeout_seconds")
    val httpClientReadTimeoutSeconds: Int? = null

    /**
     * Two instances are equal only when all 47 properties match under Kotlin's null-safe ==, where
     * null equals only null. For example, one parsed without ttl and one with ttl 0 differ at the
     * first property check.
     */
    override fun equals(other: Any?): Boolean {
        // The identity short-circuit skips all 47 comparisons when an object is compared with
        // itself.
        if (this === other) return true
        // Rejects null and every other type before any field is read, and gives the smart cast to
        // MetaDto that the checks below rely on.
        if (other !is MetaDto) return false

        // Checks return false at the first mismatch, in declaration order, so later properties are
        // not read once one differs.
        if (timeToLive != other.timeToLive) return false
        if (appId != other.appId) return false
        if (appStoreId != other.appStoreId) return false
        if (title != other.title) return false
        if (platform != other.platform) return false
        if (bundleId != other.bundleId) return false
        if (publisherId != other.publisherId) return false
        if (publisherName != other.publisherName) return false
        if (userAgent != other.userAgent) return false
        if (region != other.region) return false
        if (testModeEnabled != other.testModeEnabled) return false
        if (adAutoAppsheetEnabled != other.adAutoAppsheetEnabled) return false
        if (fullscreenCtaEnabled != other.fullscreenCtaEnabled) return false
        if (playbackMuteByDefaultEnabled != other.playbackMuteByDefaultEnabled) return false
        if (playbackSkipRewardedDelaySeconds != other.playbackSkipRewardedDelaySeconds) return false
        if (playbackSkipRewardedLoadingEnabled != other.playbackSkipRewardedLoadingEnabled) return false
        if (playbackSkipInterstitialDelaySeconds != other.playbackSkipInterstitialDelaySeconds) return false
        if (playbackSkipInterstitialLoadingEnabled != other.playbackSkipInterstitialLoadingEnabled) return false
        if (playbackOnlineEnabled != other.playbackOnlineEnabled) return false
        if (playbackOfflineEnabled != other.playbackOfflineEnabled) return false
        if (playbackCloseAfterPurchaseEnabled != other.playbackCloseAfterPurchaseEnabled) return false
        if (adCompletionAutoSkipInterstitialEnabled != other.adCompletionAutoSkipInterstitialEnabled) return false
        if (adCompletionAutomaticAppSheetDelaySeconds != other.adCompletionAutomaticAppSheetDelaySeconds) return false
        if (adCompletionCloseDelaySeconds != other.adCompletionCloseDelaySeconds) return false
        if (adCompletionOfflineCloseDelaySeconds != other.adCompletionOfflineCloseDelaySeconds) return false
        if (claimRewardCombineRewardsEnabled != other.claimRewardCombineRewardsEnabled) return false
        if (claimRewardStoringEnabled != other.claimRewardStoringEnabled) return false
        if (offlineNotificationAutoCloseDelaySeconds != other.offlineNotificationAutoCloseDelaySeconds) return false
        if (bannerAdRollerTimeoutSeconds != other.bannerAdRollerTimeoutSeconds) return false
        if (isEventDetailedReasonEnabled != other.isEventDetailedReasonEnabled) return false
        if (giveOfflineRewardForAppForceClose != other.giveOfflineRewardForAppForceClose) return false
        if (playbackUnresponsiveTimerSeconds != other.playbackUnresponsiveTimerSeconds) return false
        if (isShowFailForMissingManualProductEnabled != other.isShowFailForMissingManualProductEnabled) return false
        if (externalAnalyticsEvents != other.externalAnalyticsEvents) return false
        if (isExternalAnalyticsEnabled != other.isExternalAnalyticsEnabled) return false
        if (sessionDepthEvents != other.sessionDepthEvents) return false
        if (sessionDepthDifferentiators != other.sessionDepthDifferentiators) return false
        if (eventsPriority != other.eventsPriority) return false
        if (allowedOnActionEventTypes != other.allowedOnActionEventTypes) return false
        if (userContextRefetchEnabled != other.userContextRefetchEnabled) return false
        if (userContextRefetchThrottleDelaySeconds != other.userContextRefetchThrottleDelaySeconds) return false
        if (isActivePurchasesSyncEnabled != other.isActivePurchasesSyncEnabled) return false
        if (httpClientHttp2Disabled != other.httpClientHttp2Disabled) return false
        if (httpClientConnectTimeoutSeconds != other.httpClientConnectTimeoutSeconds) return false
        if (httpClientCallTimeoutSeconds != other.httpClientCallTimeoutSeconds) return false
        if (httpClientWriteTimeoutSeconds != other.httpClientWriteTimeoutSeconds) return false
        if (httpClientReadTimeoutSeconds != other.httpClientReadTimeoutSeconds) return false
        return true
    }

    /**
     * Builds the hash from the same 47 properties equals compares, in the same order, so keeping
     * both lists in step keeps equal objects hashing alike. Int arithmetic here wraps on overflow
     * instead of failing.
     */
    override fun hashCode(): Int {
        // Seeds result with the ttl value itself times 31, or 0 when ttl is null. For example, ttl
        // 5 gives 155 and a null ttl gives 0.
        var result = (timeToLive ?: 0) * 31
        // HashUtil.combine receives the property, the running result and 31, and its return value
        // replaces result; appStoreId goes through the same call next.
        result = HashUtil.combine(appId, result, 31)
        result = HashUtil.combine(appStoreId, result, 31)
        result += (title?.hashCode() ?: 0)
        // From here each step is 31 * result plus the property's hash, or 0 for null. Int hashes
        // are the value itself and Boolean hashes are 1231 for true and 1237 for false. So if
        // result is 2 when testModeEnabled is true, that step gives 62 + 1231 = 1293.
        result = 31 * result + (platform?.hashCode() ?: 0)
        result = 31 * result + (bundleId?.hashCode() ?: 0)
        result = 31 * result + (publisherId?.hashCode() ?: 0)
        result = 31 * result + (publisherName?.hashCode() ?: 0)
        result = 31 * result + (userAgent?.hashCode() ?: 0)
        result = 31 * result + (region?.hashCode() ?: 0)
        result = 31 * result + (testModeEnabled?.hashCode() ?: 0)
        result = 31 * result + (adAutoAppsheetEnabled?.hashCode() ?: 0)
        result = 31 * result + (fullscreenCtaEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackMuteByDefaultEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackSkipRewardedDelaySeconds?.hashCode() ?: 0)
        result = 31 * result + (playbackSkipRewardedLoadingEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackSkipInterstitialDelaySeconds?.hashCode() ?: 0)
        result = 31 * result + (playbackSkipInterstitialLoadingEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackOnlineEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackOfflineEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackCloseAfterPurchaseEnabled?.hashCode() ?: 0)
        result = 31 * result + (adCompletionAutoSkipInterstitialEnabled?.hashCode() ?: 0)
        result = 31 * result + (adCompletionAutomaticAppSheetDelaySeconds?.hashCode() ?: 0)
        result = 31 * result + (adCompletionCloseDelaySeconds?.hashCode() ?: 0)
        result = 31 * result + (adCompletionOfflineCloseDelaySeconds?.hashCode() ?: 0)
        result = 31 * result + (claimRewardCombineRewardsEnabled?.hashCode() ?: 0)
        result = 31 * result + (claimRewardStoringEnabled?.hashCode() ?: 0)
        result = 31 * result + (offlineNotificationAutoCloseDelaySeconds?.hashCode() ?: 0)
        result = 31 * result + (bannerAdRollerTimeoutSeconds?.hashCode() ?: 0)
        result = 31 * result + (isEventDetailedReasonEnabled?.hashCode() ?: 0)
        result = 31 * result + (giveOfflineRewardForAppForceClose?.hashCode() ?: 0)
        result = 31 * result + (playbackUnresponsiveTimerSeconds?.hashCode() ?: 0)
        result = 31 * result + (isShowFailForMissingManualProductEnabled?.hashCode() ?: 0)
        // A list's hash depends on element order, which matches the order-sensitive list
        // comparison in equals.
        result = 31 * result + (externalAnalyticsEvents?.hashCode() ?: 0)
        result = 31 * result + (isExternalAnalyticsEnabled?.hashCode() ?: 0)
        result = 31 * result + (sessionDepthEvents?.hashCode() ?: 0)
        result = 31 * result + (sessionDepthDifferentiators?.hashCode() ?: 0)
        result = 31 * result + (eventsPriority?.hashCode() ?: 0)
        result = 31 * result + (allowedOnActionEventTypes?.hashCode() ?: 0)
        result = 31 * result + (userContextRefetchEnabled?.hashCode() ?: 0)
        result = 31 * result + (userContextRefetchThrottleDelaySeconds?.hashCode() ?: 0)
        result = 31 * result + (isActivePurchasesSyncEnabled?.hashCode() ?: 0)
        result = 31 * result + (httpClientHttp2Disabled?.hashCode() ?: 0)
        result = 31 * result + (httpClientConnectTimeoutSeconds?.hashCode() ?: 0)
        result = 31 * result + (httpClientCallTimeoutSeconds?.hashCode() ?: 0)
        result = 31 * result + (httpClientWriteTimeoutSeconds?.hashCode() ?: 0)
        result = 31 * result + (httpClientReadTimeoutSeconds?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints every property as label=value, with null shown as the text null. Several labels
     * differ from both the property name and the JSON key, such as ttl for timeToLive and
     * adCompletionCloseButtonDelaySeconds for adCompletionCloseDelaySeconds, so log searches must
     * use the printed label.
     */
    override fun toString(): String {
        // The prefix is written MetaDTO, with a capital TO, rather than in the class name's
        // casing.
        return "MetaDTO(" +
            "ttl=$timeToLive, " +
            "appId=$appId, " +
            "appStoreId=$appStoreId, " +
            "title=$title, " +
            "platform=$platform, " +
            "bundleId=$bundleId, " +
            "publisherId=$publisherId, " +
            "publisherName=$publisherName, " +
            "userAgent=$userAgent, " +
            "region=$region, " +
            "testModeEnabled=$testModeEnabled, " +
            "adAutoAppSheetEnabled=$adAutoAppsheetEnabled, " +
            "isFullscreenCTAEnabled=$fullscreenCtaEnabled, " +
            "playbackMuteByDefaultEnabled=$playbackMuteByDefaultEnabled, " +
            "playbackSkipButtonRewardedDelaySeconds=$playbackSkipRewardedDelaySeconds, " +
            "playbackSkipRewardedLoadingEnabled=$playbackSkipRewardedLoadingEnabled, " +
            "playbackSkipButtonInterstitialDelaySeconds=$playbackSkipInterstitialDelaySeconds, " +
            "playbackSkipInterstitialLoadingEnabled=$playbackSkipInterstitialLoadingEnabled, " +
            "playbackOnlineEnabled=$playbackOnlineEnabled, " +
            "playbackOfflineEnabled=$playbackOfflineEnabled, " +
            "playbackCloseAfterPurchaseEnabled=$playbackCloseAfterPurchaseEnabled, " +
            "adCompletionAutoSkipInterstitialEnabled=$adCompletionAutoSkipInterstitialEnabled, " +
            "adCompletionAutomaticAppSheetDelaySeconds=$adCompletionAutomaticAppSheetDelaySeconds, " +
            "adCompletionCloseButtonDelaySeconds=$adCompletionCloseDelaySeconds, " +
            "adCompletionOfflineCloseButtonDelaySeconds=$adCompletionOfflineCloseDelaySeconds, " +
            "claimRewardCombineRewardsEnabled=$claimRewardCombineRewardsEnabled, " +
            "claimRewardStoringEnabled=$claimRewardStoringEnabled, " +
            "offlineNotificationAutoCloseDelaySeconds=$offlineNotificationAutoCloseDelaySeconds, " +
            "bannerAdRollerTimeoutSeconds=$bannerAdRollerTimeoutSeconds, " +
            "isEventDetailedReasonEnabled=$isEventDetailedReasonEnabled, " +
            "giveOfflineRewardForAppForceClose=$giveOfflineRewardForAppForceClose, " +
            "playbackUnresponsiveTimerSeconds=$playbackUnresponsiveTimerSeconds, " +
            "isShowFailForMissingManualProductEnabled=$isShowFailForMissingManualProductEnabled, " +
            "externalAnalyticsEvents=$externalAnalyticsEvents, " +
            "isExternalAnalyticsEnabled=$isExternalAnalyticsEnabled, " +
            "sessionDepthEvents=$sessionDepthEvents, " +
            "sessionDepthDifferentiators=$sessionDepthDifferentiators, " +
            "eventsPriority=$eventsPriority, " +
            "allowedOnActionEventTypes=$allowedOnActionEventTypes, " +
            "userContextRefetchEnabled=$userContextRefetchEnabled, " +
            "userContextRefetchThrottleDelaySeconds=$userContextRefetchThrottleDelaySeconds, " +
            "isActivePurchasesSyncEnabled=$isActivePurchasesSyncEnabled, " +
            "httpClientHttp2Disabled=$httpClientHttp2Disabled, " +
            "httpClientConnectTimeoutSeconds=$httpClientConnectTimeoutSeconds, " +
            "httpClientCallTimeoutSeconds=$httpClientCallTimeoutSeconds, " +
            "httpClientWriteTimeoutSeconds=$httpClientWriteTimeoutSeconds, " +
            "httpClientReadTimeoutSeconds=$httpClientReadTimeoutSeconds" +
            ")"
    }
}
