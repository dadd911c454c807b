/* Stand-in for the advertising-id lookup: not the vendor's code. The id is a name-based UUID derived from
   Settings.Secure.ANDROID_ID, so it stays the same on a device. Like the real call it refuses the main thread
   (IllegalStateException); without an ANDROID_ID it throws IOException. */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String TAG = "AdMob";

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        Log.i(TAG, "AdvertisingIdClient.getAdvertisingIdInfo context=" + context);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getAdvertisingIdInfo must not be called on the main thread");
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) {
            throw new IOException("No ANDROID_ID on this device; no advertising id");
        }
        String id = UUID.nameUUIDFromBytes(("advertising-id:" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
        Log.i(TAG, "AdvertisingIdClient id=" + id);
        return new Info(id, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return "Info{id=" + id + ", limitAdTracking=" + limitAdTrackingEnabled + "}";
        }
    }
}
