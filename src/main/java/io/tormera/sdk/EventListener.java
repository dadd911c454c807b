package io.tormera.sdk;

/**
 * Single-method callback that receives each AppEvent passed to onEvent.
 */
public interface EventListener {
    public abstract void onEvent(AppEvent event);
}
