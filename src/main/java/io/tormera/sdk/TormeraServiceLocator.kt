/*
 * Keeps one lazily built instance of each SDK service for the whole process and wires them to one
 * another. Each ServiceProvider getter first reads a @Volatile field without locking; only when it
 * is null does it enter the shared lock, read the field again, build the object and store it.
 * Every getter locks the same monitor, so a getter may call others while holding it. That is how
 * getDatabase pulls in the preferences, device ID, network and battery monitors, config, clock and
 * caches in dependency order. clearAll stops and drops the sync manager, ad monitor and app-state
 * monitor, and every other cached object stays for reuse.
 */
package io.tormera.sdk

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room
import com.google.gson.Gson
import io.tormera.sdk.internal.monitor.AppStateMonitor
import io.tormera.sdk.internal.storage.room.TormeraDatabase
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers

object TormeraServiceLocator {

    val serviceProvider = ServiceProvider()
    /**
     * Read once when the object is initialized, in milliseconds since boot including deep sleep;
     * the same value goes to DefaultAdRepository.initialize and to every AdMonitor built.
     */
    val startTime = SystemClock.elapsedRealtime()
    val settings = TormeraSettings()
    /**
     * The one monitor behind every build and clearAll. Java monitors are reentrant, so a getter
     * already holding it can call other getters, and the nested synchronized blocks just reenter
     * it.
     */
    val lock = Any()

    @Volatile
    var database: AdRepository2? = null

    @Volatile
    var consentStore: ConsentStore? = null

    @Volatile
    var sessionDepthCache: SessionDepthCache? = null

    @Volatile
    var generalStorageCache: ThreadSafeStore? = null

    @Volatile
    var syncManager: SyncManager? = null

    @Volatile
    var appStateMonitor: AppStateMonitor? = null

    @Volatile
    var batteryMonitor: BatteryMonitor? = null

    @Volatile
    var adMonitor: AdMonitor? = null

    /**
     * Kotlin's lazy uses synchronized initialization by default, so only one DispatcherProvider is
     * made even when first calls run concurrently.
     */
    val lazyDispatcherProvider = lazy {
        DispatcherProvider()
    }

    @Volatile
    var networkClient: RequestExecutor? = null

    @Volatile
    var networkMonitor: NetworkMonitor? = null

    @Volatile
    var configProvider: ConfigProvider? = null

    @Volatile
    var activePurchasesCache: ActivePurchasesCache? = null

    @Volatile
    var rewardStateManager: RewardStateManager? = null

    @Volatile
    var billingConfigCache: BillingConfigCache? = null

    @Volatile
    var monotonicClock: MonotonicClock? = null

    @Volatile
    var purchaseRepository: PurchaseRepository? = null

    /**
     * Drained by clearAll, which polls each handle and runs its action. A ConcurrentLinkedQueue
     * can be offered to from any thread without taking lock.
     */
    var pendingCallbacks = ConcurrentLinkedQueue<Subscriptions.ReconnectHandle>()

    @Volatile
    var diagnostics: Diagnostics? = null

    @Volatile
    var deviceIdProvider: DeviceIdProvider? = null

    @Volatile
    var usageStatCache: UsageStatCache? = null

    @Volatile
    var preferences: AdStorage? = null

    @Volatile
    var storedDataStore: StoredDataStore? = null

    /**
     * Gson instances are thread-safe, so this single one can be shared.
     */
    val gson = Gson()

    class ServiceProvider {

        // Only the first call's context is used; once the field is set, any later context is
        // ignored and the cached object is returned.
        fun getPreferences(context: Context): AdStorage {
            var value = preferences
            if (value != null) return value
            // Two threads can both see null above. Rereading under the lock lets only the first
            // one build, and the second returns that same object.
            synchronized(lock) {
                value = preferences
                if (value == null) {
                    // One private preferences file, "Tormera", backs every store built from these
                    // preferences.
                    value = SharedPreferencesStorage(context.getSharedPreferences("Tormera", Context.MODE_PRIVATE), LogTag(SharedPreferencesStorage::class.simpleName!!))
                    preferences = value
                }
                return value!!
            }
        }

        // Gathers every collaborator through the other getters and hands them, with the Room
        // database, to a DefaultAdRepository; a first call here can therefore build most of the
        // services in this object.
        fun getDatabase(context: Context): AdRepository2 {
            var value = database
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.database
                if (value == null) {
                    // Room builds the "tormera" database with its eight registered migrations,
                    // which it applies in order when it opens a file at an older schema version.
                    val tormeraDatabase = Room.databaseBuilder(context, TormeraDatabase::class.java, "tormera")
                        .addMigrations(
                            DatabaseMigrations.migration1,
                            DatabaseMigrations.migration2,
                            DatabaseMigrations.migration3,
                            DatabaseMigrations.migration4,
                            DatabaseMigrations.migration5,
                            DatabaseMigrations.migration6,
                            DatabaseMigrations.migration7,
                            DatabaseMigrations.migration8
                        )
                        .build()

                    // The return value is discarded; the call only makes sure the shared
                    // preferences exist before the stores below are built on them.
                    getPreferences(context)
                    val deviceIdProvider = getDeviceIdProvider(context)
                    val networkMonitor = getNetworkMonitor(context)
                    val batteryMonitor = getBatteryMonitor(context)
                    val storedDataStore = getStoredDataStore(context)
                    val billingConfigCache = getBillingConfigCache(context)
                    // Building the clock also builds the network client, which needs the network
                    // monitor and config provider, and the general storage cache.
                    val monotonicClock = getMonotonicClock(context)

                    // Read once and passed to both the params builder and the task scheduler.
                    val encodingFlags = storedDataStore.encodingFlags

                    val eventParamsBuilder = EventParamsBuilder(
                        monotonicClock,
                        deviceIdProvider,
                        networkMonitor,
                        batteryMonitor,
                        encodingFlags,
                        storedDataStore.sessionData,
                        billingConfigCache
                    )

                    val configProvider = getConfigProvider(context)
                    val eventPayloadFilter = EventPayloadFilter(configProvider)
                    val sessionDepthCache = getSessionDepthCache(context)
                    // Uses the same check, lock and recheck as the getters, written inline; the
                    // lock is already held, so this synchronized only reenters it.
                    val usageStats = usageStatCache ?: synchronized(lock) {
                        var stored = usageStatCache
                        if (stored == null) {
                            stored = UsageStatCache(getPreferences(context))
                            usageStatCache = stored
                        }
                        stored!!
                    }
                    val generalStorageCache = getGeneralStorageCache(context)
                    val taskScheduler = TaskScheduler(encodingFlags)

                    // The repository is made empty and filled by initialize, and only then stored
                    // in the field, so the unlocked fast path never returns one that has not been
                    // initialized.
                    val instance = DefaultAdRepository(LogTag(DefaultAdRepository::class.simpleName!!))
                    instance.initialize(
                        startTime,
                        context,
                        tormeraDatabase,
                        deviceIdProvider,
                        eventPayloadFilter,
                        eventParamsBuilder,
                        sessionDepthCache,
                        usageStats,
                        generalStorageCache,
                        taskScheduler
                    )

                    value = instance
                    database = value
                }
                return value!!
            }
        }

        // apiKey matters only when the manager is built: later calls with another key get the
        // manager made with the first key, until clearAll drops it and the next call builds anew.
        fun getSyncManager(context: Context, apiKey: String): SyncManager {
            var value = syncManager
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.syncManager
                if (value == null) {
                    val database = getDatabase(context)
                    val networkClient = getNetworkClient(context)

                    val storedData = getStoredDataStore(context).storedData

                    val adSyncJob = AdSyncJob(apiKey, database, networkClient, LogTag(AdSyncJob::class.simpleName!!), Dispatchers.IO)
                    val eventSyncJob = EventSyncJob(apiKey, database, networkClient, LogTag(EventSyncJob::class.simpleName!!), Dispatchers.IO)
                    val configSyncJob = ConfigSyncJob(apiKey, database, networkClient, storedData, LogTag(ConfigSyncJob::class.simpleName!!), Dispatchers.IO)

                    // All three jobs share the repository and network client and are given
                    // Dispatchers.IO; the list order is ad, event, then config.
                    val jobs = listOf(adSyncJob, eventSyncJob, configSyncJob)

                    val adMonitor = getAdMonitor(context)
                    val mainRepository = database.mainRepository()
                    // After clearAll this builds a new manager and new jobs, but around the same
                    // cached repository and network client and a freshly built ad monitor.
                    val instance = SyncManager(adMonitor, mainRepository, jobs, LogTag(SyncManager::class.simpleName!!), Dispatchers.IO)

                    value = instance
                    syncManager = value
                }
                return value!!
            }
        }

        // Several getters call this only to force creation and ignore the result, passing
        // Dispatchers directly to what they build.
        fun getDispatcherProvider(): DispatcherProvider = lazyDispatcherProvider.value

        fun getDeviceIdProvider(context: Context): DeviceIdProvider {
            var value = deviceIdProvider
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.deviceIdProvider
                if (value == null) {
                    val deviceIdProvider = DeviceIdProvider()
                    val preferences = getPreferences(context)
                    // initialize runs before the provider is stored, because the fast path hands
                    // the stored object out with no further setup.
                    deviceIdProvider.initialize(context, preferences)

                    value = deviceIdProvider
                    TormeraServiceLocator.deviceIdProvider = value
                }
                return value!!
            }
        }

        // Needs no context: it watches ProcessLifecycleOwner.get(), the lifecycle of the whole app
        // process, and is given Dispatchers.Main. clearAll nulls this field, so the next call
        // makes a new monitor.
        fun getAppStateMonitor(): AppStateMonitor {
            var value = appStateMonitor
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.appStateMonitor
                if (value == null) {
                    value = AppStateMonitor(
                        LogTag(AppStateMonitor::class.simpleName!!),
                        Dispatchers.Main,
                        ProcessLifecycleOwner.get()
                    )
                    appStateMonitor = value
                }
                return value!!
            }
        }

        fun getBatteryMonitor(context: Context): BatteryMonitor {
            var value = batteryMonitor
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.batteryMonitor
                if (value == null) {
                    val logTag = LogTag(BatteryMonitor::class.simpleName!!)
                    // The context, dispatcher and receiver are set inside apply before the monitor
                    // is stored, so no caller receives it half configured. The receiver is built
                    // around this same monitor.
                    value = BatteryMonitor(logTag).apply {
                        getDispatcherProvider() // creates the dispatcher provider on first use
                        this.context = context
                        dispatcher = Dispatchers.Main
                        receiver = BatteryMonitor.BatteryReceiver(this)
                    }
                    batteryMonitor = value
                }
                return value!!
            }
        }

        // Needs the battery, network and app-state monitors and the repository's main repository;
        // the getDatabase call here can build the whole repository graph on first use. A rebuild
        // after clearAll reuses the cached battery and network monitors and the repository, with a
        // new app-state monitor.
        fun getAdMonitor(context: Context): AdMonitor {
            var value = adMonitor
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.adMonitor
                if (value == null) {
                    value = AdMonitor(
                        startTime,
                        getBatteryMonitor(context),
                        getNetworkMonitor(context),
                        getAppStateMonitor(),
                        getDatabase(context).mainRepository(),
                        LogTag(AdMonitor::class.simpleName!!)
                    )
                    adMonitor = value
                }
                return value!!
            }
        }

        fun getDiagnostics(): Diagnostics {
            var value = diagnostics
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.diagnostics
                if (value == null) {
                    value = Diagnostics(LogTag(Diagnostics::class.simpleName!!))
                    diagnostics = value
                }
                return value!!
            }
        }

        // Under the lock, takes each pending handle off the queue and runs its action. Only the
        // sync manager, ad monitor and app-state monitor are dropped. The database, network
        // client, stores and network monitor stay cached, so later getters rebuild around those
        // same instances.
        fun clearAll() = synchronized(lock) {
            // generateSequence ends at the first null from poll, so this keeps taking handles
            // until the queue is empty, including any added while the loop runs.
            generateSequence { pendingCallbacks.poll() }.forEach { it.action() }
            // stop comes before release; with the safe calls, nothing runs when no manager has
            // been built.
            syncManager?.stop()
            syncManager?.release()

            // Detaches the ad monitor: stops its stateMonitor and battery monitor, clears the
            // network listener and runs the actions of any stored handles. The battery and network
            // monitor objects themselves stay cached in their fields.
            adMonitor?.apply {
                stateMonitor.stop()
                networkMonitor.listener = null
                batteryMonitor.stop()
                // Either handle, or its action, may be null; the action runs only when both exist.
                stateHandle?.action?.invoke()
                networkHandle?.action?.invoke()
            }

            // The fields are nulled only after teardown, so a getter entering the lock after
            // clearAll builds fresh instances.
            syncManager = null
            adMonitor = null
            appStateMonitor = null
        }

        // Does not build the repository; it hands the manager a lambda that looks the repository
        // up later.
        fun getRewardStateManager(context: Context): RewardStateManager {
            var value = rewardStateManager
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.rewardStateManager
                if (value == null) {
                    val networkMonitor = getNetworkMonitor(context)

                    // The lambda reads the database field each time it is invoked, not when it is
                    // created, so it sees a repository built after this manager.
                    val provider = {
                        database.let {
                            // Yields null when no repository has been built yet or when a
                            // DefaultAdRepository's database property is null; otherwise it yields
                            // that repository's rewardRepository().
                            if (it is DefaultAdRepository && it.database == null) null else it?.rewardRepository()
                        }
                    }

                    getDispatcherProvider() // creates the dispatcher provider on first use
                    value = RewardStateManager(networkMonitor, provider, Dispatchers.IO)
                    rewardStateManager = value
                }
                return value!!
            }
        }

        // Built on the purchase repository, which wraps the shared preferences, and given
        // Dispatchers.IO.
        fun getBillingConfigCache(context: Context): BillingConfigCache {
            var value = billingConfigCache
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.billingConfigCache
                if (value == null) {
                    val purchaseRepository = getPurchaseRepository(context)
                    val logTag = LogTag(BillingConfigCache::class.simpleName!!)
                    getDispatcherProvider() // creates the dispatcher provider on first use
                    value = BillingConfigCache(purchaseRepository, logTag, Dispatchers.IO)
                    billingConfigCache = value
                }
                return value!!
            }
        }

        fun getPurchaseRepository(context: Context): PurchaseRepository {
            var value = purchaseRepository
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.purchaseRepository
                if (value == null) {
                    value = PurchaseRepository(getPreferences(context))
                    purchaseRepository = value
                }
                return value!!
            }
        }

        // Within this object only this getter touches consentStore, and clearAll keeps it, so once
        // built the store lasts for the whole process.
        fun getConsentStore(context: Context): ConsentStore {
            var value = consentStore
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.consentStore
                if (value == null) {
                    value = ConsentStore(getPreferences(context))
                    consentStore = value
                }
                return value!!
            }
        }

        // Built from the config provider, which in turn is built from the stored data store's
        // encoding flags.
        fun getSessionDepthCache(context: Context): SessionDepthCache {
            var value = sessionDepthCache
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.sessionDepthCache
                if (value == null) {
                    value = DefaultSessionDepthCache(getConfigProvider(context))
                    sessionDepthCache = value
                }
                return value!!
            }
        }

        // The HTTP executor is built from the network monitor and config provider; getSyncManager
        // and getMonotonicClock both use this one instance.
        fun getNetworkClient(context: Context): RequestExecutor {
            var value = networkClient
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.networkClient
                if (value == null) {
                    val networkMonitor = getNetworkMonitor(context)
                    val configProvider = getConfigProvider(context)

                    val logTag = LogTag(HttpRequestExecutor::class.simpleName!!)
                    value = HttpRequestExecutor(networkMonitor, logTag, configProvider)

                    networkClient = value
                }
                return value!!
            }
        }

        fun getNetworkMonitor(context: Context): NetworkMonitor {
            var value = networkMonitor
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.networkMonitor
                if (value == null) {
                    value = NetworkMonitor(
                        LogTag(NetworkMonitor::class.simpleName!!),
                        Dispatchers.IO
                    )
                    // register runs before the monitor is stored, so every caller gets a
                    // registered monitor. clearAll keeps this field, so registration happens only
                    // on the first build.
                    value!!.register(context)
                    networkMonitor = value
                }
                return value!!
            }
        }

        fun getStoredDataStore(context: Context): StoredDataStore {
            var value = storedDataStore
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.storedDataStore
                if (value == null) {
                    value = StoredDataStore(getPreferences(context))
                    storedDataStore = value
                }
                return value!!
            }
        }

        // The config provider depends only on the stored data store's encoding flags, so building
        // it pulls in the preferences and that store.
        fun getConfigProvider(context: Context): ConfigProvider {
            var value = configProvider
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.configProvider
                if (value == null) {
                    val storedDataStore = getStoredDataStore(context)
                    value = ConfigProvider(storedDataStore.encodingFlags)
                    configProvider = value
                }
                return value!!
            }
        }

        fun getMonotonicClock(context: Context): MonotonicClock {
            var value = monotonicClock
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.monotonicClock
                if (value == null) {
                    val networkClient = getNetworkClient(context)
                    val generalStorageCache = getGeneralStorageCache(context)
                    getDispatcherProvider() // creates the dispatcher provider on first use
                    // The clock gets the network client and general storage cache, Dispatchers.IO,
                    // and SystemTimeSource as its time source.
                    value = DefaultMonotonicClock(
                        generalStorageCache,
                        networkClient,
                        Dispatchers.IO,
                        LogTag(DefaultMonotonicClock::class.simpleName!!),
                        SystemTimeSource
                    )
                    monotonicClock = value
                }
                return value!!
            }
        }

        // Wraps the shared preferences, as the purchase repository, consent store, stored data
        // store and usage stat cache do.
        fun getGeneralStorageCache(context: Context): ThreadSafeStore {
            var value = generalStorageCache
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.generalStorageCache
                if (value == null) {
                    value = ThreadSafeStore(getPreferences(context))
                    generalStorageCache = value
                }
                return value!!
            }
        }
    }
}
