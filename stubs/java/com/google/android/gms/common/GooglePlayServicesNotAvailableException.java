/* Stand-in for the Play services "not available" checked exception: not the vendor's code. The stand-ins never
   throw it; it exists because AdMobSDK catches it. */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available, error " + errorCode);
        this.errorCode = errorCode;
    }
}
