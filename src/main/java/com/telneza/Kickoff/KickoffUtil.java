/*
 * Helpers that act through the application and activity: one reads the package name of the
 * application registered in ContextManager, the other opens a URL with an ACTION_VIEW intent.
 */
package com.telneza.Kickoff;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class KickoffUtil {
    private static final String TAG = "KickoffUtil";

    /**
     * ContextManager.setActivity must have run with a non-null activity first, or getApplication
     * returns null and this call throws NullPointerException.
     */
    public static String getAndroidPackageName() {
        return ContextManager.getApplication().getPackageName();
    }

    /**
     * Opens url in whatever app handles it. Failures are logged, not thrown.
     */
    public static void openLink(Activity activity, String url) {
        try {
            // Only ActivityNotFoundException is caught, so a null activity still throws.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app opens " + url, e);
        }
    }
}
