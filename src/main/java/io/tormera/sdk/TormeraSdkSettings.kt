/*
 * Mutable settings holder; both fields stay null until assigned.
 */
package io.tormera.sdk

class TormeraSdkSettings {
    var userIdentifier: String? = null
    var variant: Char? = null
}
