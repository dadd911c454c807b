/* Stand-in for the Facebook app-events logger: not the vendor's code. Each event (activateApp,
 * logEvent, logPurchase) is written to the device log under tag "AppEvents", one line with the
 * event name, its value and the parameter Bundle (keys sorted), e.g.
 * "logEvent name=fb_mobile_rate value=4.0 params={fb_content=x, fb_max_rating_value=5}". */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.TreeSet;

/**
 * Events are only written to the device log, never queued or sent, unlike the SDK's logger, which
 * batches events and uploads them to Facebook.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEvents";

    private final String packageName;

    private AppEventsLogger(String packageName) {
        this.packageName = packageName;
    }

    public static AppEventsLogger newLogger(Context context) {
        Log.i(TAG, "newLogger package=" + context.getPackageName());
        return new AppEventsLogger(context.getPackageName());
    }

    /**
     * Only one log line is written, whereas the SDK registers for the application's activity
     * lifecycle callbacks here to track app sessions.
     */
    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp name=fb_mobile_activate_app package=" + application.getPackageName());
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent name=" + eventName + " params={}" + from());
    }

    public void logEvent(String eventName, double valueToSum) {
        Log.i(TAG, "logEvent name=" + eventName + " value=" + valueToSum + " params={}" + from());
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent name=" + eventName + " params=" + format(parameters) + from());
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, "logEvent name=" + eventName + " value=" + valueToSum + " params=" + format(parameters) + from());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.i(TAG, "logPurchase name=fb_mobile_purchase value=" + purchaseAmount.toPlainString()
                + " currency=" + currency.getCurrencyCode() + " params=" + format(parameters) + from());
    }

    private String from() {
        return " package=" + packageName;
    }

    /** The Bundle as {key=value, ...} with the keys sorted; arrays are written element by element. */
    @SuppressWarnings("deprecation")
    private static String format(Bundle parameters) {
        if (parameters == null)
            return "{}";
        StringBuilder sb = new StringBuilder("{");
        for (String key : new TreeSet<>(parameters.keySet())) {
            if (sb.length() > 1)
                sb.append(", ");
            Object value = parameters.get(key);
            String text;
            if (value instanceof Object[])
                text = Arrays.toString((Object[]) value);
            else if (value instanceof int[])
                text = Arrays.toString((int[]) value);
            else if (value instanceof long[])
                text = Arrays.toString((long[]) value);
            else if (value instanceof double[])
                text = Arrays.toString((double[]) value);
            else
                text = String.valueOf(value);
            sb.append(key).append('=').append(text);
        }
        return sb.append('}').toString();
    }
}
