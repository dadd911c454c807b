/*
 * Reports a failed ad show by mapping the throwable to a ShowError. It tracks a show_failed event
 * for the ad type with the reason, the segment control state and the flow parameters, then
 * notifies the listener on the main thread.
 */
package io.tormera.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ShowErrorHandler(
    private val adType: AdType,
    private val context: Context,
    private val eventTracker: AnalyticsTracker,
    private val adFlowSource: AdFlowSource?,
    private val listener: ShowListener,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        val showError = SyncErrorMapper.toShowError(throwable = throwable)
        var segmentControlState: String? = null
        // The capability lookup is best effort. If it throws, the event is still sent, with a null
        // segment control state.
        try {
            segmentControlState = TormeraAds.getCapabilities(context = context).segmentControlState
        } catch (_: Exception) {
        }
        var showFailedParams = mapOf(
            "reason" to showError.type.nameBeautified,
            "detailed_reason" to showError.message,
            "segment_control_state" to segmentControlState,
        )
        var flowParams = adFlowSource?.toEventParams()
        if (flowParams == null) {
            flowParams = mapOf()
        }
        // With map addition, a flow parameter overrides any base key it shares with the base
        // parameters. A null flow source adds nothing.
        showFailedParams = showFailedParams + flowParams
        eventTracker.track(event = AnalyticsEvent(name = "show_failed", params = showFailedParams), adType = adType)
        CoroutineScope(Dispatchers.Main).launch(block = ShowFailureNotifier(listener = listener, error = showError)::run)
    }
}
