package io.tormera.sdk;

import kotlin.coroutines.Continuation;

public interface RequestExecutor {
    /**
     * Suspends until a ResponseData is ready and declares BillingException.
     */
    public abstract Object executeRequest(RequestData requestWrapper,
            Continuation<? super ResponseData> continuation) throws BillingException;
}
