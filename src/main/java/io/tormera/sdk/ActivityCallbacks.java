/*
 * Callbacks for an activity-based ad screen: it starts, reports touches at screen coordinates and
 * errors, is dismissed, and binds the hosting activity with its click action.
 */
package io.tormera.sdk;

import android.app.Activity;

public interface ActivityCallbacks {
    public abstract void onDismiss();

    public abstract void onTouch(float x, float y);

    public abstract void bindActivity(Activity activity, ClickAction clickAction);

    public abstract void onError(ShowError error);

    public abstract void onStart();
}
