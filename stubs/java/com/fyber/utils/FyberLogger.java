/* Stand-in for Fyber's logger: not the vendor's code. Writes the message under tag "Fyber". */
package com.fyber.utils;

import android.util.Log;

public final class FyberLogger {
    private FyberLogger() {
    }

    public static void outputLogInfoMessage(String tag, String message) {
        Log.i("Fyber", tag + ": " + message);
    }
}
