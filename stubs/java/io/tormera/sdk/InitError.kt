/* Stand-in for the Tormera ad SDK's initialization error: not the vendor's code. Plain data; the type's
   description is plain English (no string resources). */
package io.tormera.sdk

import android.content.Context

class InitError internal constructor(val type: Type, message: String? = null) : Exception(message ?: type.text) {
    enum class Type(internal val text: String) {
        INVALID_API_KEY("The API key is empty or invalid"),
        NETWORK_ERROR("No active network connection");

        @Suppress("UNUSED_PARAMETER")
        fun description(context: Context): String = text
    }

    override fun toString(): String = "InitError(type=$type, message=$message)"
}
