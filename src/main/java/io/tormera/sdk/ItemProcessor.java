/*
 * Suspending step that takes a list of Ad and yields a list of Ad.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface ItemProcessor {
    public abstract Object process(List<Ad> items, Continuation<? super List<Ad>> continuation);
}
