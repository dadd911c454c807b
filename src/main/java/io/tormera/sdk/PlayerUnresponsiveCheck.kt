/*
 * Builds a suspend callback that reports a media player error naming the timeout.
 */
package io.tormera.sdk

internal fun playerUnresponsiveCheck(
    errorSink: ErrorSink,
    timeoutSeconds: Int
): suspend () -> Unit = {
    errorSink.report(
        ShowError(
            ShowError.Type.MEDIA_PLAYER_ERROR,
            "Player unresponsive: ${timeoutSeconds}s"
        )
    )
}
