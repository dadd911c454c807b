/* Stand-in for Fyber's ad formats: not the vendor's code. Only the offer wall exists here. */
package com.fyber.ads;

import android.content.Intent;

public enum AdFormat {
    OFFER_WALL;

    /** Extra that OfferWallRequester puts on the intent it hands out (same literal there). */
    private static final String EXTRA_AD_FORMAT = "ad_format";

    /** The format named by the intent's "ad_format" extra, or null for an intent that carries none. */
    public static AdFormat fromIntent(Intent intent) {
        String name = intent == null ? null : intent.getStringExtra(EXTRA_AD_FORMAT);
        if (name == null) {
            return null;
        }
        for (AdFormat format : values()) {
            if (format.name().equals(name)) {
                return format;
            }
        }
        return null;
    }
}
