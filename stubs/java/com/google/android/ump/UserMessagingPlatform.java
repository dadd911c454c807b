/*
 * Stand-in for the UMP entry points. Not the vendor's code.
 * getConsentInformation() gives a ConsentInformation over the app's stored consent state (all of
 * them share it).
 * loadAndShowConsentFormIfRequired() dismisses at once with a null error when consent is not
 * required (or already obtained). When it is required, it fails with FormError 2 (no internet) when
 * offline and FormError 3 (invalid operation) for a finishing or destroyed activity; otherwise the
 * stand-in form is "shown", the player's answer is recorded as consent obtained, and it dismisses
 * with a null error. Answers are delivered later on the main thread. Logs each call under tag "UMP".
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import standin.Network;

public final class UserMessagingPlatform {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        Log.i(ConsentInformation.TAG, "getConsentInformation package=" + context.getPackageName());
        return new ConsentInformation(context.getApplicationContext());
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        Log.i(ConsentInformation.TAG, "loadAndShowConsentFormIfRequired activity=" + activity.getLocalClassName());
        final ConsentInformation info = getConsentInformation(activity);
        MAIN.post(() -> {
            FormError error = null;
            if (info.getStatus() != ConsentInformation.STATUS_REQUIRED) {
                Log.i(ConsentInformation.TAG, "consent form not required (status=" + info.getStatus() + ")");
            } else if (activity.isFinishing() || activity.isDestroyed()) {
                error = new FormError(ConsentInformation.INVALID_OPERATION,
                        "The activity is finishing or destroyed.");
            } else if (!Network.isConnected(activity)) {
                error = new FormError(ConsentInformation.INTERNET_ERROR, "No internet connection.");
            } else {
                info.setStatus(ConsentInformation.STATUS_OBTAINED);
                Log.i(ConsentInformation.TAG, "consent form shown; consent obtained");
            }
            Log.i(ConsentInformation.TAG, "consent form dismissed error=" + error);
            listener.onConsentFormDismissed(error);
        });
    }
}
