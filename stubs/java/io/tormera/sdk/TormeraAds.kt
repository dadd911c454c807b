/* Stand-in for the Tormera ad SDK entry point (TormeraAds): not the vendor's code; no ad server is reached.
   initialize() answers on the main thread: InitError INVALID_API_KEY for a blank key, NETWORK_ERROR when the device
   has no active network, else onInitialized(). An ad is ready once initialized, not showing and enabled by the
   caller's provider. showRewarded() answers on the main thread: ShowError NOT_INITIALIZED before initialize,
   ALREADY_SHOWING while one shows, NO_AD_AVAILABLE without an active network; else impression, playback events,
   reward (amount 1) and completion. */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import standin.Network
import java.util.UUID

class TormeraAds private constructor() {
    companion object {
        private const val TAG = "Tormera"
        private const val FORMAT_REWARDED = "rewarded"
        private const val REWARD_TYPE = "reward"
        private const val REWARD_AMOUNT = 1

        private val mainHandler = Handler(Looper.getMainLooper())
        private val settings = TormeraSettings()

        @Volatile
        private var initialized = false
        @Volatile
        private var showing = false
        @Volatile
        private var enabledProvider: (() -> Boolean)? = null

        fun initialize(activity: Activity, apiKey: String, listener: InitializationListener, enabledProvider: (() -> Boolean)?) {
            Log.i(TAG, "initialize activity=$activity apiKey=$apiKey listener=$listener " +
                    "enabledProvider=${enabledProvider != null} variant=${settings.sdk.variant}")
            this.enabledProvider = enabledProvider
            val online = Network.isConnected(activity)
            mainHandler.post {
                val error = when {
                    apiKey.isBlank() -> InitError(InitError.Type.INVALID_API_KEY)
                    !online -> InitError(InitError.Type.NETWORK_ERROR)
                    else -> null
                }
                if (error != null) {
                    initialized = false
                    Log.i(TAG, "initialization failed: $error")
                    listener.onInitializationError(error)
                } else {
                    initialized = true
                    Log.i(TAG, "initialized")
                    listener.onInitialized()
                }
            }
        }

        fun isAdReady(productId: String?, options: Map<String, Any>): Boolean {
            val enabled = enabledProvider?.invoke() ?: true
            val ready = initialized && !showing && enabled
            Log.i(TAG, "isAdReady productId=$productId options=$options -> $ready " +
                    "(initialized=$initialized showing=$showing enabled=$enabled)")
            return ready
        }

        fun showRewarded(activity: Activity, listener: ShowListener, options: Map<String, Any>) {
            Log.i(TAG, "showRewarded activity=$activity listener=$listener options=$options")
            val adInfo = TormeraAdInfo(UUID.randomUUID().toString(), FORMAT_REWARDED, settings.sdk.variant)
            val failure = when {
                !initialized -> ShowError.Type.NOT_INITIALIZED
                showing -> ShowError.Type.ALREADY_SHOWING
                !Network.isConnected(activity) -> ShowError.Type.NO_AD_AVAILABLE
                else -> null
            }
            if (failure != null) {
                val error = ShowError(failure, failure.nameBeautified)
                mainHandler.post {
                    Log.i(TAG, "show failed: $error $adInfo")
                    listener.onShowFailed(adInfo, error)
                }
                return
            }
            showing = true
            mainHandler.post {
                Log.i(TAG, "show impression $adInfo")
                listener.onShowImpression(adInfo)
                listener.onShowPlaybackEvent(TormeraAdEventInfo(adInfo, "video_start"))
                listener.onShowPlaybackEvent(TormeraAdEventInfo(adInfo, "video_complete"))
                val reward = TormeraReward(REWARD_TYPE, REWARD_AMOUNT)
                Log.i(TAG, "user earned $reward $adInfo")
                listener.onUserEarnedReward(adInfo, reward)
                showing = false
                Log.i(TAG, "show completed $adInfo")
                listener.onShowCompleted(adInfo)
            }
        }

        fun getCapabilities(context: Context): TormeraCapabilities {
            val state = when {
                !initialized -> "NOT_INITIALIZED"
                enabledProvider?.invoke() == false -> "DISABLED"
                else -> "ENABLED"
            }
            Log.i(TAG, "getCapabilities context=$context -> segmentControlState=$state")
            return TormeraCapabilities(state)
        }

        fun getSettings(): TormeraSettings {
            Log.i(TAG, "getSettings")
            return settings
        }
    }
}
