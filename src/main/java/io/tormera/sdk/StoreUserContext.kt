/*
 * Saves the given parameters in the consent store obtained from the application context, then
 * records a Unit entry in diagnostics.
 */
package io.tormera.sdk

import android.content.Context

internal suspend fun storeUserContext(context: Context, params: Map<String, Any>) {
    val applicationContext = context.applicationContext
    val consentStore: ConsentStore = TormeraServiceLocator.getConsentStore(applicationContext)

    consentStore.store(params)
    TormeraServiceLocator
        .getDiagnostics()
        .record(Unit)
}
