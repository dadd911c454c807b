package com.telneza.Kickoff;

import android.util.Log;

/**
 * The Helpshift support wrapper. Its start goes to the device log under the tag "Helpshift".
 */
public class HelpShiftSDK {
    private static final String TAG = "Helpshift";

    public static void initHelpshift() {
        Log.i(TAG, "install app=" + ContextManager.getApplication().getPackageName());
    }
}
