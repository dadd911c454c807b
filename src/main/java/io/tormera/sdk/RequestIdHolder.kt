/*
 * Each instance generates its identifier string once, at construction, and keeps it.
 */
package io.tormera.sdk

class RequestIdHolder {
    val uuid: String = UuidGenerator.generate().toString()
}
