/*
 * Store that keeps one current HeldState, readable and replaceable through a getter and setter.
 */
package io.tormera.sdk;

public interface HeldStateHolder extends Store {
    public abstract HeldState getCurrent();

    public abstract void setCurrent(HeldState state);
}
