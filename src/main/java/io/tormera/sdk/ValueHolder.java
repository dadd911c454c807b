/*
 * Store that keeps one HeldValue, readable and replaceable through a getter and setter.
 */
package io.tormera.sdk;

public interface ValueHolder extends Store {
    public abstract HeldValue getValue();

    public abstract void setValue(HeldValue value);
}
