/*
 * Reports a failed initialization by logging a shortened stack trace and sending a
 * highest-priority initialize_failed event with a reason and a detailed reason. It then notifies
 * the listener on the main thread.
 */
package io.tormera.sdk

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class InitErrorHandler(
    private val eventTracker: AnalyticsTracker,
    private val listener: InitializationListener,
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        val stackTrace = e.stackTraceToString()
        // Each stack-trace line is passed through StackTraceFormatter.format, and the results are
        // joined with semicolons into a single line.
        val trimmed = stackTrace.lines().joinToString(separator = ";", transform = StackTraceFormatter::format)
        // Caps the logged text at 500 characters. Because endIndex is the smaller of 500 and the
        // length, a 120-character trace is logged whole.
        val toLog = trimmed.substring(startIndex = 0, endIndex = Math.min(500, trimmed.length))
        Log.d("AdsSdk", "e$toLog")
        if (e is InitException) {
            eventTracker.track(event = AnalyticsEvent(name = "initialize_failed", params = mapOf("reason" to e.errorType.reason, "detailed_reason" to e.message), priority = EventPriority.HIGHEST))
        } else {
            if (e is ShowException) {
                eventTracker.track(event = AnalyticsEvent(name = "initialize_failed", params = mapOf("reason" to e.errorType.reason, "detailed_reason" to e.message), priority = EventPriority.HIGHEST))
            } else {
                // Throwables that are neither InitException nor ShowException go through
                // SyncErrorMapper to get a reason and a message.
                val error = SyncErrorMapper.toInitError(throwable = e)
                eventTracker.track(event = AnalyticsEvent(name = "initialize_failed", params = mapOf("reason" to error.type.nameBeautified, "detailed_reason" to error.message), priority = EventPriority.HIGHEST))
            }
        }
        CoroutineScope(Dispatchers.Main).launch(block = InitFailureNotifier(e = e, listener = listener)::run)
    }
}
