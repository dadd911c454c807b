/*
 * Stand-in for the Play services availability check. Not the vendor's code.
 * The answer comes from the device: SUCCESS (0) when the package com.google.android.gms is installed
 * and enabled, SERVICE_MISSING (1) when it is not installed, SERVICE_DISABLED (3) when it is
 * installed but disabled. Under Robolectric, install it with ShadowPackageManager.installPackage.
 * Logs each call under tag "PlayServices".
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class GoogleApiAvailability {

    private static final String TAG = "PlayServices";
    private static final String GMS_PACKAGE = "com.google.android.gms";

    private static final int SERVICE_MISSING = 1;
    private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    private static final int SERVICE_DISABLED = 3;
    private static final int SERVICE_INVALID = 9;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        int status;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(GMS_PACKAGE, 0);
            ApplicationInfo app = info.applicationInfo;
            boolean enabled = app == null || app.enabled;
            try {
                int setting = pm.getApplicationEnabledSetting(GMS_PACKAGE);
                if (setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                    enabled = false;
                }
            } catch (IllegalArgumentException ignored) {
                // Not known to the enabled-state table; the ApplicationInfo flag decides.
            }
            status = enabled ? ConnectionResult.SUCCESS : SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            status = SERVICE_MISSING;
        }
        Log.i(TAG, "isGooglePlayServicesAvailable package=" + context.getPackageName() + " -> " + status);
        return status;
    }

    public boolean isUserResolvableError(int errorCode) {
        boolean resolvable = errorCode == SERVICE_MISSING
                || errorCode == SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == SERVICE_DISABLED
                || errorCode == SERVICE_INVALID;
        Log.i(TAG, "isUserResolvableError errorCode=" + errorCode + " -> " + resolvable);
        return resolvable;
    }
}
