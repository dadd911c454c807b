/*
 * Callback that receives an int old state and a boolean new state for each reported change.
 */
package io.tormera.sdk;

public interface StateListener {
    public abstract void onStateChanged(int oldState, boolean newState);
}
