/*
 * Resolves an EventPriority from either an AnalyticsEvent or an event name.
 */
package io.tormera.sdk;

public interface Resolver {
    public abstract EventPriority resolveEvent(AnalyticsEvent event);

    public abstract EventPriority resolveName(String name);
}
