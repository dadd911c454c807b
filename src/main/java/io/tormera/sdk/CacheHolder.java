/*
 * Keeps the app version in a volatile static field, so readers on other threads see a write.
 */
package io.tormera.sdk;

public final class CacheHolder {
    public static volatile String appVersion;
}
