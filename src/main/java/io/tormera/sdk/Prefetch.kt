/*
 * Asks the repository to load the request, suspending until load returns.
 */
package io.tormera.sdk

internal suspend fun prefetch(
    owner: AdRepository,
    request: NetworkInfo2,
) {
    owner.load(request)
}
