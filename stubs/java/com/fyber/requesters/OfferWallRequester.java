/* Stand-in for Fyber's offer wall requester: not the vendor's code. A request made after Fyber started on an online
 * device is answered with an offer wall intent; logs under tag "Fyber" and answers on the main thread. */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;

import standin.Network;

public class OfferWallRequester {
    private static final String TAG = "Fyber";
    /** Action of the intent handed out; no activity of this build answers it. */
    private static final String ACTION_OFFER_WALL = "com.fyber.ads.OFFER_WALL";

    private final RequestCallback callback;
    private boolean closeOnRedirect = false;

    private OfferWallRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        Log.i(TAG, "OfferWallRequester.create callback=" + (callback == null ? null : callback.getClass().getName()));
        return new OfferWallRequester(callback);
    }

    public OfferWallRequester closeOnRedirect(boolean closeOnRedirect) {
        Log.i(TAG, "OfferWallRequester.closeOnRedirect " + closeOnRedirect);
        this.closeOnRedirect = closeOnRedirect;
        return this;
    }

    /**
     * Not started: onAdNotAvailable(OFFER_WALL). Offline: onRequestError(CONNECTION_ERROR). Else onAdAvailable with
     * an intent for which AdFormat.fromIntent gives OFFER_WALL.
     */
    public void request(Context context) {
        Log.i(TAG, "OfferWallRequester.request closeOnRedirect=" + closeOnRedirect
                + " context=" + (context == null ? null : context.getClass().getName()));
        final Runnable answer;
        if (!Fyber.isStarted()) {
            answer = () -> callback.onAdNotAvailable(AdFormat.OFFER_WALL);
        } else if (!(context != null && Network.isConnected(context))) {
            answer = () -> callback.onRequestError(RequestError.CONNECTION_ERROR);
        } else {
            final Intent intent = new Intent(ACTION_OFFER_WALL);
            intent.setPackage(context.getPackageName());
            intent.putExtra("ad_format", AdFormat.OFFER_WALL.name()); // read by AdFormat.fromIntent
            intent.putExtra("close_on_redirect", closeOnRedirect);
            answer = () -> callback.onAdAvailable(intent);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}
