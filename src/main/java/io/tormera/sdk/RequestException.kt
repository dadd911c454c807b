/*
 * Sealed family of request failures, each building its message from different inputs.
 */
package io.tormera.sdk

/**
 * Base class for request failures.
 */
internal sealed class RequestException(
    override val message: String
) : Exception(message) {

    class MessageException(message: String) : RequestException(message)

    class ResponseCodeException(responseCode: Int) :
        RequestException(responseCode.toString())

    /**
     * The message is the reason's description, followed by ": " and the detail when one is given.
     */
    class FailureReasonException(
        reason: ErrorReason,
        detail: String?
    ) : RequestException(
        reason.description + (detail?.let { ": $it" } ?: ""))
}
