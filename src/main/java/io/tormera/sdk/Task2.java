package io.tormera.sdk;

/**
 * Has a single method, so a lambda can implement it.
 */
public interface Task2 {
    public abstract void execute();
}
