/*
 * An exception that carries a Type saying why an ad could not be shown, plus an optional message
 * passed to Exception. Each Type holds a string resource id, and its readable text is resolved
 * only when a Context is supplied, so the wording follows that context's resources.
 */
package io.tormera.sdk

import android.content.Context
import androidx.annotation.StringRes

/**
 * The constructor is internal, so only this module creates these errors; apps receive them, for
 * example through ShowListener.onShowFailed.
 */
class ShowError internal constructor(val type: Type, message: String? = null) : Exception(message) {
    enum class Type(@StringRes private val descriptionId: Int) {
        NOT_INITIALIZED(R.string.show_error_not_initialized),
        NO_AD_AVAILABLE(R.string.show_error_no_ad_available),
        NO_AD_DATA_LOADED(R.string.show_error_no_ad_data_loaded),
        NO_AD_ASSETS_LOADED(R.string.show_error_no_ad_assets_loaded),
        NO_AD_CACHED(R.string.show_error_no_ad_cached),
        ONLINE_ADS_DISABLED(R.string.show_error_online_ads_disabled),
        OFFLINE_ADS_DISABLED(R.string.show_error_offline_ads_disabled),
        MEDIA_FILE_NOT_FOUND(R.string.show_error_media_file_not_found),
        MEDIA_PLAYER_ERROR(R.string.show_error_media_player_error),
        ERROR_WHILE_SHOWING(R.string.show_error_error_while_showing),
        FORCE_CLOSED_BY_SYSTEM(R.string.show_error_force_closed_by_system),
        FORCE_CLOSED_BY_APPLICATION(R.string.show_error_force_closed_by_application),
        ALREADY_SHOWING(R.string.show_error_already_showing),
        SKIPPED(R.string.show_error_skipped),
        INTERNAL_ERROR(R.string.show_error_internal_error);

        /**
         * Computed once per constant when the enum is initialised, from the constant's name
         * through ErrorMapper.beautify.
         */
        internal val nameBeautified = ErrorMapper.beautify(name)
        /**
         * Looks up the stored resource id on each call, so the result matches the given context's
         * current configuration.
         */
        fun description(context: Context): String {
            return context.resources.getString(descriptionId)
        }
    }
}
