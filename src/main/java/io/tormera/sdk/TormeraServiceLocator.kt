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

/**
 * Lazily builds and caches the SDK's shared singletons. Every getter uses double-checked locking:
 * a lock-free read of the volatile field, then a re-read and build under the one shared lock.
 * Getters call each other while holding that lock. This works only because JVM monitors are
 * reentrant and every getter shares the same lock object; a separate lock per getter could
 * deadlock two threads building in opposite order.
 */
object TormeraServiceLocator {

    val serviceProvider = ServiceProvider()
    /**
     * Taken from elapsedRealtime when this object is first touched. It is monotonic and counts
     * deep sleep, so wall-clock changes do not affect it.
     */
    val startTime = SystemClock.elapsedRealtime()
    val settings = TormeraSettings()
    val lock = Any()

    @Volatile
    var database: AdRepository2? = null

    @Volatile
    var consentStore: ConsentStore? = null

    @Volatile
    var contentStore: SessionDepthCache? = null

    @Volatile
    var userStore: ThreadSafeStore? = null

    @Volatile
    var syncManager: SyncManager? = null

    @Volatile
    var appStateMonitor: AppStateMonitor? = null

    @Volatile
    var activityTracker: BatteryMonitor? = null

    @Volatile
    var sessionService: AdMonitor? = null

    /**
     * Built on the first read of value; lazy's default mode is synchronized, so only one
     * DispatcherProvider is ever created.
     */
    val serviceLazy = lazy {
        DispatcherProvider()
    }

    @Volatile
    var networkClient: RequestExecutor? = null

    @Volatile
    var sessionStore: NetworkMonitor? = null

    @Volatile
    var keyStore: ConfigProvider? = null

    @Volatile
    var consentLogger: ActivePurchasesCache? = null

    @Volatile
    var eventQueue: RewardStateManager? = null

    @Volatile
    var eventSender: BillingConfigCache? = null

    @Volatile
    var adManager: MonotonicClock? = null

    @Volatile
    var clientFactory: PurchaseRepository? = null

    /**
     * A concurrent queue, so handles can be added from any thread while clearAll iterates it.
     */
    var pendingCallbacks = ConcurrentLinkedQueue<Subscriptions.ReconnectHandle>()

    @Volatile
    var diagnostics: Diagnostics? = null

    @Volatile
    var configStore: DeviceIdProvider? = null

    @Volatile
    var clientConfig: UsageStatCache? = null

    @Volatile
    var preferences: AdStorage? = null

    @Volatile
    var preferenceStore: StoredDataStore? = null

    val gson = Gson()

    class ServiceProvider {

        fun getPreferences(context: Context): AdStorage {
            var value = preferences
            if (value != null) return value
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

        fun getDatabase(context: Context): AdRepository2 {
            var value = database
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.database
                if (value == null) {
                    // Room needs a migration for each schema step from any version already on a
                    // device; without one, opening an existing database fails.
                    val db = Room.databaseBuilder(context, TormeraDatabase::class.java, "tormera")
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

                    val tormeraDatabase = db

                    // Called only so the preferences singleton exists before the stores below; the
                    // result is unused.
                    getPreferences(context)
                    val deviceIdProvider = getConfigStore(context)
                    val networkMonitor = getSessionStore(context)
                    val batteryMonitor = getActivityTracker(context)
                    val storedDataStore = getPreferenceStore(context)
                    val eventSender = getEventSender(context)
                    val monotonicClock = getAdManager(context)

                    // The same encoding flags feed both the event params builder and the task
                    // scheduler.
                    val encodingFlags = storedDataStore.encodingFlags

                    val eventParamsBuilder = EventParamsBuilder(
                        monotonicClock,
                        deviceIdProvider,
                        networkMonitor,
                        batteryMonitor,
                        encodingFlags,
                        storedDataStore.sessionData,
                        eventSender
                    )

                    val keyStore = getKeyStore(context)
                    val eventPayloadFilter = EventPayloadFilter(keyStore)
                    val contentStore = getContentStore(context)
                    // The same double-checked build as the getters, inlined here. Re-entering the
                    // shared lock is allowed because this thread already holds it.
                    val configStore = clientConfig ?: synchronized(lock) {
                        var stored = clientConfig
                        if (stored == null) {
                            stored = UsageStatCache(getPreferences(context))
                            clientConfig = stored
                        }
                        stored!!
                    }
                    val playtimeService = getUserStore(context)
                    val taskScheduler = TaskScheduler(encodingFlags)

                    // Built with only a tag. Its dependencies are supplied by initialize, which
                    // runs before the field is published.
                    val instance = DefaultAdRepository(LogTag(DefaultAdRepository::class.simpleName!!))
                    instance.initialize(
                        startTime,
                        context,
                        tormeraDatabase,
                        deviceIdProvider,
                        eventPayloadFilter,
                        eventParamsBuilder,
                        contentStore,
                        configStore,
                        playtimeService,
                        taskScheduler
                    )

                    value = instance
                    // The field is published only after initialize has returned, so a thread on
                    // the lock-free path never sees a half-set-up repository.
                    database = value
                }
                return value!!
            }
        }

        // The api key is used only when the manager is first built. Later calls get the cached
        // manager with the first key until clearAll drops it.
        fun getSyncManager(context: Context, apiKey: String): SyncManager {
            var value = syncManager
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.syncManager
                if (value == null) {
                    val database = getDatabase(context)
                    val networkClient = getNetworkClient(context)

                    val storedData = getPreferenceStore(context).storedData

                    val job1 = AdSyncJob(apiKey, database, networkClient, LogTag(AdSyncJob::class.simpleName!!), Dispatchers.IO)
                    val job2 = EventSyncJob(apiKey, database, networkClient, LogTag(EventSyncJob::class.simpleName!!), Dispatchers.IO)
                    val job3 = ConfigSyncJob(apiKey, database, networkClient, storedData, LogTag(ConfigSyncJob::class.simpleName!!), Dispatchers.IO)

                    val jobs = listOf(job1, job2, job3)

                    val sessionService = getSessionService(context)
                    val mainRepository = database.mainRepository()
                    val instance = SyncManager(sessionService, mainRepository, jobs, LogTag(SyncManager::class.simpleName!!), Dispatchers.IO)

                    value = instance
                    syncManager = value
                }
                return value!!
            }
        }

        fun getService(): DispatcherProvider = serviceLazy.value

        fun getConfigStore(context: Context): DeviceIdProvider {
            var value = configStore
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.configStore
                if (value == null) {
                    val deviceIdProvider = DeviceIdProvider()
                    val preferences = getPreferences(context)
                    deviceIdProvider.initialize(context, preferences)

                    value = deviceIdProvider
                    configStore = value
                }
                return value!!
            }
        }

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

        fun getActivityTracker(context: Context): BatteryMonitor {
            var value = activityTracker
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.activityTracker
                if (value == null) {
                    val logTag = LogTag(BatteryMonitor::class.simpleName!!)
                    value = BatteryMonitor(logTag).apply {
                        getService() // creates the dispatcher provider on first use
                        // The context from the first call is kept for the monitor's lifetime;
                        // later calls with another context get this same instance.
                        this.context = context
                        dispatcher = Dispatchers.Main
                        receiver = BatteryMonitor.BatteryReceiver(this)
                    }
                    activityTracker = value
                }
                return value!!
            }
        }

        fun getSessionService(context: Context): AdMonitor {
            var value = sessionService
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.sessionService
                if (value == null) {
                    value = AdMonitor(
                        startTime,
                        getActivityTracker(context),
                        getSessionStore(context),
                        getAppStateMonitor(),
                        getDatabase(context).mainRepository(),
                        LogTag(AdMonitor::class.simpleName!!)
                    )
                    sessionService = value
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
            generateSequence { pendingCallbacks.poll() }.forEach { it.action() }
            // The sync manager is stopped before it is released.
            syncManager?.stop()
            syncManager?.release()

            sessionService?.apply {
                stateMonitor.stop()
                networkMonitor.listener = null
                batteryMonitor.stop()
                stateHandle?.action?.invoke()
                networkHandle?.action?.invoke()
            }

            syncManager = null
            sessionService = null
            appStateMonitor = null
        }

        fun getEventQueue(context: Context): RewardStateManager {
            var value = eventQueue
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.eventQueue
                if (value == null) {
                    val networkMonitor = getSessionStore(context)

                    // Reads the field on every call instead of calling getDatabase, so the reward
                    // manager can be built before the database exists. It yields null until the
                    // repository is built, and while the repository's inner database is null.
                    val provider = {
                        database.let {
                            if (it is DefaultAdRepository && it.database == null) null else it?.rewardRepository()
                        }
                    }

                    getService() // creates the dispatcher provider on first use
                    value = RewardStateManager(networkMonitor, provider, Dispatchers.IO)
                    eventQueue = value
                }
                return value!!
            }
        }

        fun getEventSender(context: Context): BillingConfigCache {
            var value = eventSender
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.eventSender
                if (value == null) {
                    val purchaseRepository = getClientFactory(context)
                    val logTag = LogTag(BillingConfigCache::class.simpleName!!)
                    getService() // creates the dispatcher provider on first use
                    value = BillingConfigCache(purchaseRepository, logTag, Dispatchers.IO)
                    eventSender = value
                }
                return value!!
            }
        }

        fun getClientFactory(context: Context): PurchaseRepository {
            var value = clientFactory
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.clientFactory
                if (value == null) {
                    value = PurchaseRepository(getPreferences(context))
                    clientFactory = value
                }
                return value!!
            }
        }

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

        fun getContentStore(context: Context): SessionDepthCache {
            var value = contentStore
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.contentStore
                if (value == null) {
                    value = DefaultSessionDepthCache(getKeyStore(context))
                    contentStore = value
                }
                return value!!
            }
        }

        fun getNetworkClient(context: Context): RequestExecutor {
            var value = networkClient
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.networkClient
                if (value == null) {
                    val networkMonitor = getSessionStore(context)
                    val keyStore = getKeyStore(context)

                    val logTag = LogTag(HttpRequestExecutor::class.simpleName!!)
                    value = HttpRequestExecutor(networkMonitor, logTag, keyStore)

                    networkClient = value
                }
                return value!!
            }
        }

        fun getSessionStore(context: Context): NetworkMonitor {
            var value = sessionStore
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.sessionStore
                if (value == null) {
                    value = NetworkMonitor(
                        LogTag(NetworkMonitor::class.simpleName!!),
                        Dispatchers.IO
                    )
                    // Registered exactly once, when the monitor is created; cached instances are
                    // returned without registering again.
                    value!!.register(context)
                    sessionStore = value
                }
                return value!!
            }
        }

        fun getPreferenceStore(context: Context): StoredDataStore {
            var value = preferenceStore
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.preferenceStore
                if (value == null) {
                    value = StoredDataStore(getPreferences(context))
                    preferenceStore = value
                }
                return value!!
            }
        }

        fun getKeyStore(context: Context): ConfigProvider {
            var value = keyStore
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.keyStore
                if (value == null) {
                    val storedData = getPreferenceStore(context)
                    value = ConfigProvider(storedData.encodingFlags)
                    keyStore = value
                }
                return value!!
            }
        }

        fun getAdManager(context: Context): MonotonicClock {
            var value = adManager
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.adManager
                if (value == null) {
                    val networkClient = getNetworkClient(context)
                    val userStore = getUserStore(context)
                    getService() // creates the dispatcher provider on first use
                    value = DefaultMonotonicClock(
                        userStore,
                        networkClient,
                        Dispatchers.IO,
                        LogTag(DefaultMonotonicClock::class.simpleName!!),
                        SystemTimeSource
                    )
                    adManager = value
                }
                return value!!
            }
        }

        fun getUserStore(context: Context): ThreadSafeStore {
            var value = userStore
            if (value != null) return value
            synchronized(lock) {
                value = TormeraServiceLocator.userStore
                if (value == null) {
                    value = ThreadSafeStore(getPreferences(context))
                    userStore = value
                }
                return value!!
            }
        }
    }
}
