/*
 * Stand-in for the UMP consent information. Not the vendor's code; no consent server is reached.
 * The consent status is kept in SharedPreferences "ump_stand_in" (key "consent_status"), so a later
 * run starts from the last one: 0 unknown, 1 not required, 2 required, 3 obtained.
 * requestConsentInfoUpdate() fails with FormError 2 (no internet) when the device is offline, and
 * fails with FormError 3 (invalid operation) for a finishing or destroyed activity; otherwise it
 * decides from the device's region, the country of the activity's locale: in the EEA, the UK or
 * Switzerland consent is required (until the form obtained it), elsewhere it is not required.
 * canRequestAds() is true when consent is not required or obtained.
 * Answers are delivered later on the main thread. Logs each call under tag "UMP".
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import standin.Network;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ConsentInformation {

    static final String TAG = "UMP";

    static final int STATUS_UNKNOWN = 0;
    static final int STATUS_NOT_REQUIRED = 1;
    static final int STATUS_REQUIRED = 2;
    static final int STATUS_OBTAINED = 3;

    static final int INTERNET_ERROR = 2;
    static final int INVALID_OPERATION = 3;

    private static final String PREFS = "ump_stand_in";
    private static final String KEY_STATUS = "consent_status";

    // EU, EEA (Iceland, Liechtenstein, Norway), the UK and Switzerland.
    private static final Set<String> CONSENT_REGIONS = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH"));

    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        Log.i(TAG, "requestConsentInfoUpdate activity=" + activity.getLocalClassName() + " params=" + params);
        main.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                FormError error = new FormError(INVALID_OPERATION, "The activity is finishing or destroyed.");
                Log.i(TAG, "requestConsentInfoUpdate -> failed " + error);
                onFailure.onConsentInfoUpdateFailure(error);
                return;
            }
            if (!Network.isConnected(activity)) {
                FormError error = new FormError(INTERNET_ERROR, "No internet connection.");
                Log.i(TAG, "requestConsentInfoUpdate -> failed " + error);
                onFailure.onConsentInfoUpdateFailure(error);
                return;
            }
            Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
            String region = locale.getCountry().toUpperCase(Locale.ROOT);
            int status;
            if (!CONSENT_REGIONS.contains(region)) {
                status = STATUS_NOT_REQUIRED;
            } else if (getStatus() == STATUS_OBTAINED) {
                status = STATUS_OBTAINED;
            } else {
                status = STATUS_REQUIRED;
            }
            setStatus(status);
            Log.i(TAG, "requestConsentInfoUpdate -> success region=" + region + " status=" + status);
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        int status = getStatus();
        boolean can = status == STATUS_NOT_REQUIRED || status == STATUS_OBTAINED;
        Log.d(TAG, "canRequestAds status=" + status + " -> " + can);
        return can;
    }

    int getStatus() {
        return prefs.getInt(KEY_STATUS, STATUS_UNKNOWN);
    }

    void setStatus(int status) {
        prefs.edit().putInt(KEY_STATUS, status).apply();
    }
}
