package io.tormera.sdk

import android.app.Activity

internal class ShowAdCoroutine(
    private val activity: Activity,
    private val request: AdType,
    private val flowSource: AdFlowSource,
    private val extras: Map<String, Any>,
    private val listener: ShowListener,
) {
    suspend operator fun invoke() {
        // The wrapper resets the shared state to IDLE when the show completes or fails.
        var wrapper = ShowListenerWrapper(delegate = listener, request = request)
        // Requires sdk to be installed by initialization. If sdk is null, this throws
        // NullPointerException.
        TormeraAds.sdk!!.controller.userFlow.showAd(activity = activity, adType = request, listener = wrapper, flowSource = flowSource, extras = extras)
        TormeraAds.logger.toString()
        request.toString()
    }
}
