/*
 * Single-method unit of work run through execute, with no arguments or result.
 */
package io.tormera.sdk;

public interface Task {
    public abstract void execute();
}
