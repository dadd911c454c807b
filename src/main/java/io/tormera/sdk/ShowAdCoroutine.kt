/*
 * Shows an ad through the installed controller's user flow. It wraps the listener so that the
 * shared state returns to IDLE when the show completes or fails.
 */
package io.tormera.sdk

import android.app.Activity

internal class ShowAdCoroutine(
    private val activity: Activity,
    private val adType: AdType,
    private val adFlowSource: AdFlowSource,
    private val extras: Map<String, Any>,
    private val listener: ShowListener,
) {
    suspend operator fun invoke() {
        val wrapper = ShowListenerWrapper(delegate = listener, adType = adType)
        TormeraAds.sdk!!.controller.userFlow.showAd(activity = activity, adType = adType, listener = wrapper, flowSource = adFlowSource, extras = extras)
    }
}
