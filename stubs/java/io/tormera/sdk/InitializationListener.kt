/* Stand-in for the Tormera ad SDK's initialization listener: not the vendor's code. */
package io.tormera.sdk

interface InitializationListener {
    fun onInitialized()

    fun onInitializationError(error: InitError)
}
