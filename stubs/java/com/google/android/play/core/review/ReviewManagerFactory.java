/* Stand-in for the Play In-App Review factory: makes the stand-in ReviewManager. Not the vendor's code. */
package com.google.android.play.core.review;

import android.content.Context;
import android.util.Log;

public final class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        Log.i(ReviewManager.TAG, "create context=" + context.getClass().getName());
        return new ReviewManager(context.getApplicationContext());
    }
}
