/* Stand-in for the AdMob paid-event listener: not the vendor's code. */
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
