/*
 * Repository of Ad lists with suspending save, remove and clear. It also has synchronous getters
 * for all items, for completed ones and for failed ones.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface ItemStore extends Repository {
    public abstract Object saveItems(List<Ad> items, Continuation<? super Unit> continuation);

    public abstract Object clearItems(Continuation<? super Unit> continuation);

    public abstract Object removeItems(List<Ad> items, Continuation<? super Unit> continuation);

    public abstract List<Ad> getItems();

    public abstract List<Ad> getCompleted();

    public abstract List<Ad> getFailed();
}
