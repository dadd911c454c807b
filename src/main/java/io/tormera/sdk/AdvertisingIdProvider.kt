/*
 * Returns the Google Play services advertising ID, or an empty string when the ID is null or the
 * lookup throws.
 */
package io.tormera.sdk

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

class AdvertisingIdProvider(val context: Context) : AdvertisingIdSource {
    override fun getAdvertisingId(): String {
        return try {
            AdvertisingIdClient.getAdvertisingIdInfo(context).id.orEmpty()
        } catch (e: Exception) {
            ""
        }
    }
}
