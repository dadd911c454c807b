/* Stand-in for the AdMob response info: not the vendor's code. It names the adapter that answered (null when none did). */
package com.google.android.gms.ads;

public class ResponseInfo {
    private final String responseId;
    private final String mediationAdapterClassName;

    public ResponseInfo(String responseId, String mediationAdapterClassName) {
        this.responseId = responseId;
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    @Override
    public String toString() {
        return "{\"Response ID\":\"" + responseId + "\",\"Mediation Adapter Class Name\":"
                + (mediationAdapterClassName == null ? "null" : "\"" + mediationAdapterClassName + "\"") + "}";
    }
}
