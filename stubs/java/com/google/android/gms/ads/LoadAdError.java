/* Stand-in for the AdMob load error: not the vendor's code. Codes used by RewardedAd: 2 network error, 3 no fill. */
package com.google.android.gms.ads;

/**
 * Load failure data; the domain is fixed here, while the real class takes it at construction.
 */
public class LoadAdError {
    private static final String DOMAIN = "com.google.android.gms.ads";

    private final int code;
    private final String message;
    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, ResponseInfo responseInfo) {
        this.code = code;
        this.message = message;
        this.responseInfo = responseInfo;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return DOMAIN;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    @Override
    public String toString() {
        return "{\"Code\":" + code + ",\"Message\":\"" + message + "\",\"Domain\":\"" + DOMAIN
                + "\",\"Response Info\":" + responseInfo + "}";
    }
}
