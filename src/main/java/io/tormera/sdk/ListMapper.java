/*
 * Suspending mapping from one list of TypedIdentifier values to another list of the same bound
 * type.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface ListMapper {
    public abstract Object map(List<? extends TypedIdentifier> items,
            Continuation<? super List<? extends TypedIdentifier>> continuation);
}
