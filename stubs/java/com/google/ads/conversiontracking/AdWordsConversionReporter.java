/* Stand-in for the Google Ads (AdWords) conversion reporter: not the vendor's code. Each report is
 * written to the device log under tag "AdWords" with its arguments. A non-repeatable conversion
 * (same id and label) is reported once per install: repeats are logged as skipped. */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class AdWordsConversionReporter {
    private static final String TAG = "AdWords";
    private static final String PREFS = "adwords_conversion_reporter";

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean isRepeatable) {
        String outcome = "sent";
        if (!isRepeatable) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String key = conversionId + "/" + label;
            synchronized (AdWordsConversionReporter.class) {
                if (prefs.getBoolean(key, false))
                    outcome = "skipped (non-repeatable, already reported)";
                else
                    prefs.edit().putBoolean(key, true).apply();
            }
        }
        Log.i(TAG, "reportWithConversionId conversionId=" + conversionId + " label=" + label + " value=" + value
                + " isRepeatable=" + isRepeatable + " package=" + context.getPackageName() + " -> " + outcome);
    }
}
