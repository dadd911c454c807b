/*
 * Repository of AdSelection items with suspending single and batch save and delete, plus two
 * suspending reads: getAllItems and fetchItems, which takes a boolean force flag.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface ItemDao extends Repository {
    public abstract Object saveItem(AdSelection item, Continuation<? super Unit> continuation);

    /**
     * Like every method here, it returns Object as a Kotlin suspend function and delivers its list
     * through the Continuation.
     */
    public abstract Object fetchItems(boolean force, Continuation<? super List<AdSelection>> continuation);

    public abstract Object deleteItem(AdSelection item, Continuation<? super Unit> continuation);

    public abstract Object getAllItems(Continuation<? super List<AdSelection>> continuation);

    public abstract Object saveItems(List<AdSelection> items, Continuation<? super Unit> continuation);

    public abstract Object deleteItems(List<AdSelection> items, Continuation<? super Unit> continuation);
}
