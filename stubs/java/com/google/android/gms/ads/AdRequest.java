/* Stand-in for the AdMob ad request: not the vendor's code. It carries nothing; the game builds it empty. */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    @Override
    public String toString() {
        return "AdRequest{}";
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
