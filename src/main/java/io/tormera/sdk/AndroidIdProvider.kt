/*
 * Returns the device's Settings.Secure ANDROID_ID, read through the given context's content
 * resolver on each call.
 */
package io.tormera.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

class AndroidIdProvider(private val context: Context) {
    @SuppressLint("HardwareIds")
    fun getAndroidId(): String =
        Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
}
