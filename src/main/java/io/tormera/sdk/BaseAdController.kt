/*
 * Base class for ad controllers that keeps the best click source and shows an ad. The click source
 * is mirrored into the stored reward, which goes to the rewards manager. The public four-argument
 * showAdWithAction does its work on the IO dispatcher. It applies the click source, then either
 * only stores the action when the ad monitor is off, or awaits the subclass's setFinished and
 * calls the subclass's three-argument showAdWithAction on the main dispatcher.
 */
package io.tormera.sdk

import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

abstract class BaseAdController internal constructor(
    private val logger: Logger,
    private val ad: AdSession,
    private val configProvider: ConfigProvider,
    private val monitor: AdMonitor,
    private val rewardsManager: RewardsManager,
    private val ioDispatcher: CoroutineDispatcher,
    private val mainDispatcher: CoroutineDispatcher
) : AdController {

    /**
     * Pulls every dependency from the AdContext, so a subclass needs only a context and a logger.
     */
    constructor(
        context: AdContext,
        logger: Logger
    ) : this(
        logger = logger,
        ad = context.ad(),
        configProvider = context.configProvider(),
        monitor = context.monitor(),
        rewardsManager = context.rewardsManager(),
        ioDispatcher = context.ioDispatcher(),
        mainDispatcher = context.mainDispatcher(),
    )

    /**
     * Built once from the session config at construction; getAdState and getAdInfo both use this
     * same instance.
     */
    private val adState: ComposeViewFactory = Scopes.create(ad.getConfig())
    private var pendingAction: ClickAction? = null
    private val mutex = Mutex()
    /**
     * Guarded by the mutex; while it is null, a click source change stores nothing and nothing is
     * sent to rewardsManager.
     */
    private var reward: AdSelection? = null
    private var clickSource: ClickSource? = null
    private val playing = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    internal suspend fun setClickSourceIfAllowed(source: ClickSource) {
        // A lower priority value wins; 99 stands for no click source yet.
        val currentPrio = clickSource?.priority ?: 99
        // Only a strictly lower value replaces the current source: with current priority 2, a new
        // 1 wins but another 2 is ignored.
        if (source.priority < currentPrio) {
            clickSource = source
            updateOfflineRewardClickSource()
        }
    }

    private suspend fun updateOfflineRewardClickSource() {
        mutex.withLock {
            // The copy changes only the click source of the reward, and the same copy is both
            // stored and passed to rewardsManager.
            reward = reward?.copy(clickSource = clickSource).also {
                if (it != null) {
                    rewardsManager.updateReward(it)
                }
            }
        }
    }

    override fun getAdState(): ComposeViewFactory = adState

    open fun getAdInfo() = TormeraAdInfo(
        ad.configProvider.getPlacementId(),
        ad.getAdId(),
        ad.getAdType().name,
        adState.getAdInfoId(),
        ad.configProvider.getCreativeId()
    )

    fun getConfigProvider(): ConfigProvider = configProvider

    fun isAdMonitorEnabled() = monitor.breathMonitor.config.enabled

    override fun showAdWithAction(
        activity: Activity,
        action: ClickAction,
        clickSource: ClickSource,
        completion: (AdEvent) -> Unit
    ) {
        // Launched on a fresh scope, so this call returns before any of the work runs.
        CoroutineScope(ioDispatcher).launch {
            setClickSourceIfAllowed(clickSource)
            if (!isAdMonitorEnabled()) {
                // Without the ad monitor the action is only kept for later.
                closed.set(true)
                pendingAction = action
                return@launch
            }

            playing.set(true)
            // Awaited before the show starts; its default argument reads the monitor flag again.
            setFinished()
            withContext(mainDispatcher) {
                showAdWithAction(activity, action, completion)
            }
        }
    }

    abstract suspend fun setFinished(finished: Boolean = isAdMonitorEnabled())

    abstract fun showAdWithAction(
        activity: Activity,
        action: ClickAction,
        completion: (AdEvent) -> Unit
    )

    abstract fun release()

    abstract fun isReady(): Boolean

    override fun dispose() {}
}
