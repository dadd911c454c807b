/*
 * Holds one path string in its own type, with no other logic.
 */
package io.tormera.sdk

internal class RootPath(val path: String)
