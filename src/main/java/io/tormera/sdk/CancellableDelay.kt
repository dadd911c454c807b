package io.tormera.sdk

import android.os.SystemClock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A cancellable delay that invokes [completion] after [millis], running the timer on [ioDispatcher]
 * and the completion callback on [mainDispatcher].
 *
 * Supports pause/resume via [cancel] (accumulates elapsed time) and resumes
 * continue from where it left off via [start].
 */
internal class CancellableDelay(
    millis: Long,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
    private val completion: suspend () -> Unit,
) {
    // One extra millisecond, so 5000 gives 5001, and a zero delay (limit 1) can still be started
    // once.
    private val timeoutMillis = millis + 1L
    private val lock = Any()
    private var job: Job? = null
    private var generation = 0               // incremented on every start and cancel
    @Volatile
    private var elapsed = 0L                  // accumulated running time
    private var segmentStartTime = 0L         // time of last start/resume

    /**
     * Pauses the timer. Accumulates elapsed time so [start] continues from where it left off.
     */
    fun cancel() {
        synchronized(lock) {
            // A no-op when nothing is running, so pausing twice adds elapsed time only once.
            job?.run {
                generation++
                cancel()
                job = null
                elapsed += elapsedRealtime() - segmentStartTime
            }
        }
    }

    /**
     * Starts or resumes the timer. Launches on [ioDispatcher] and switches to
     * [mainDispatcher] for [completion].
     */
    fun start() {
        synchronized(lock) {
            // Ignored while running or after completion, which sets elapsed to the limit.
            if (job == null && elapsed < timeoutMillis) {
                val gen = ++generation
                // With a limit of 5001 and a pause after 2000, the resume waits 3001.
                val remainingMillis = timeoutMillis - elapsed
                segmentStartTime = elapsedRealtime()
                job = CoroutineScope(ioDispatcher).launch {
                    delay(remainingMillis)
                    withContext(mainDispatcher) {
                        val shouldComplete = synchronized(lock) {
                            // A cancel or restart after the delay ended moves generation on, so a
                            // stale job never completes.
                            if (generation != gen) return@synchronized false
                            job = null
                            // Marks the timer as finished so it cannot be started again
                            elapsed = timeoutMillis
                            true
                        }
                        // Runs outside the lock, on the main dispatcher.
                        if (shouldComplete) completion()
                    }
                }
            }
        }
    }
}
