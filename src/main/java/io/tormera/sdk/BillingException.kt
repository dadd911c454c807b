package io.tormera.sdk

/**
 * Base class for billing-related failures.
 */
internal sealed class BillingException(
    override val message: String
) : Exception(message) {

    class MessageException(message: String) : BillingException(message)

    /**
     * The message is the code as decimal text, for example 7 gives "7".
     */
    class ResponseCodeException(responseCode: Int) :
        BillingException(responseCode.toString())

    /**
     * The message is the reason description, plus ": detail" when detail is non-null.
     */
    class FailureReasonException(
        reason: ErrorReason,
        detail: String?
    ) : BillingException(
        reason.description + (detail?.let { ": $it" } ?: ""))
}
