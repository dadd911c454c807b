package io.tormera.sdk;

import kotlin.coroutines.Continuation;

public interface RequestExecutor {
    /**
     * Suspends until a ResponseData is ready and declares RequestException.
     */
    public abstract Object executeRequest(RequestData request,
            Continuation<? super ResponseData> continuation) throws RequestException;
}
