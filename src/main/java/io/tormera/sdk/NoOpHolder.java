/*
 * Final class with no members; it holds no state and does nothing.
 */
package io.tormera.sdk;

public final class NoOpHolder {
}
