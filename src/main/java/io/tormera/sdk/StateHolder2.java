package io.tormera.sdk;

/**
 * Holds one HeldState that callers read and replace.
 */
public interface StateHolder2 extends Store {
    public abstract HeldState getCurrent();

    public abstract void setCurrent(HeldState state);
}
