/* Stand-in for the Tormera ad SDK's settings holder: not the vendor's code. */
package io.tormera.sdk

class TormeraSettings internal constructor() {
    val sdk: TormeraSdkSettings = TormeraSdkSettings()
}
