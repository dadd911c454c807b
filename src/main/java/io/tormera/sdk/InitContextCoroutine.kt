/*
 * Runs MainInitTask with the application context on the main dispatcher, and suspends the caller
 * until it returns.
 */
package io.tormera.sdk

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InitContextCoroutine(
    private val appContext: Context,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.Main) {
            MainInitTask(appContext).invoke()
        }
    }
}
