/* Stand-in for the UMP debug settings; the game sets none, so it only names the app it was built for. Not the vendor's code. */
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {

    private final String packageName;

    private ConsentDebugSettings(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "ConsentDebugSettings{package=" + packageName + "}";
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(context.getPackageName());
        }
    }
}
