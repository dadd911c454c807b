/* Stand-in for the UMP consent form type; only its dismissal listener is used. Not the vendor's code. */
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
