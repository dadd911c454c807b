/*
 * Pairs a manifest with the integer response code it arrived with.
 */
package io.tormera.sdk

data class ManifestResponse(
    val responseCode: Int,
    val manifest: Manifest,
)
