package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import kotlinx.coroutines.delay

/**
 * Launches the device settings screen and resets [ErrorSink.isOpeningSettings] after 400 ms.
 */
internal suspend fun openSettings(activity: Activity, viewState: ErrorSink) {
    activity.startActivity(Intent(Settings.ACTION_SETTINGS))
    // The flag stays true for 400 ms after the settings screen is started.
    delay(400L)
    viewState.isOpeningSettings.value = false
}
