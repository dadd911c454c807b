package io.tormera.sdk

/**
 * [ProductDetailsFlow] of [Manifest], seeded in [init] with the manifest
 * stored in [SessionManager].
 */
internal class StoredDataStore(storage: SessionManager): ProductDetailsFlow<Manifest>(SdkLogger(
    ClassNameHelper.nameOf(StoredDataStore::class.java))),
    ManifestCacheUpdater {

    /** Whether the last stored [Manifest] was non-null. */
    var hasStoredData: Boolean = false

    /**
     * The account state is a shared instance, while token and profile state belong to this store.
     */
    private val accountState = AccountState.getInstance()
    private val tokenState = TokenState()
    private val profileState = ProfileState()

    /**
     * Runs after the state properties above are initialised; storeData needs them. A null session
     * or manifest clears every entry and leaves hasStoredData false.
     */
    init {
        val storedData = storage.session?.manifest
        setData(storedData)
    }

    /**
     * Publishes fresh data into the flow.
     */
    override fun applyData(data: Manifest) {
        storeData(data)
        setData(data)
    }

    /**
     * Updates the state entries and emits the given [Manifest] to subscribers.
     */
    override fun setData(data: Manifest?) {
        storeData(data)
        super.setData(data)
    }

    /**
     * Populates the state entries from [data].
     */
    fun storeData(data: Manifest?) {
        // A null manifest sets all three entries to null.
        profileState.value.set(data?.profile)
        accountState.value.set(data?.account)
        tokenState.value.set(data?.auth?.token)
        hasStoredData = data != null
    }
}
