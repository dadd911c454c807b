/*
 * Store handler whose purchase opens the store through the app store manager with the session
 * context and never invokes the caller's completion.
 */
package io.tormera.sdk

import android.app.Activity

internal class PurchaseHandler(
    private val appStoreManager: AppStoreManager,
    context: SdkContext,
    logger: Logger,
) : BaseStoreHandler(context, logger) {
    override fun purchase(
        activity: Activity,
        action: ClickAction,
        completion: (AdEvent) -> Unit,
    ) {
        // Ignore completion
        appStoreManager.openStore(activity, action, sessionContext) {}
    }
}
