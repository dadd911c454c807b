/* Stand-in for the Play services ConnectionResult status constants (only SUCCESS is used). Not the vendor's code. */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
