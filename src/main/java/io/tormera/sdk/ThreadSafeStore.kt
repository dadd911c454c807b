package io.tormera.sdk

/**
 * Thread-safe wrapper around a [StateHolder] that persists every update
 * to a [StorageBackend]
 */
internal class ThreadSafeStore(
    val storage: StorageBackend
) {
    private val lock = Any()
    /**
     * Loaded once at construction; later changes come only through update.
     */
    private val store: StateHolder = storage.load()

    /**
     * Returns the current [StoredState] under lock.
     */
    fun getCurrent(): StoredState = synchronized(lock) {
        store.state
    }

    /**
     * Atomically replaces the state with [state] and persists the updated holder.
     */
    fun update(state: StoredState) = synchronized(lock) {
        store.state = state
        // Saving inside the lock keeps saves in the same order as updates.
        storage.save(store)
    }
}
