/* Stand-in for the AdMob ad request: not the vendor's code. It carries nothing; the game builds it empty. */
package com.google.android.gms.ads;

public class AdRequest {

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
