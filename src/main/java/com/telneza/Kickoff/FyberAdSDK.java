/*
 * Starts the Fyber SDK once, using the user id held by googlestart, and opens its offer wall, with
 * this class acting as the request callback. initialize must run first: it caches the googlestart
 * instance and the shared FyberAdSDK object, then starts Fyber on the UI thread. showOfferWall
 * posts an offer wall request that reports back to that shared object. When the SDK answers,
 * onAdAvailable launches the returned intent for a result, while request errors are only logged.
 */
package com.telneza.Kickoff;

import android.content.Intent;
import android.util.Log;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;

public class FyberAdSDK implements RequestCallback {
    /**
     * Request code passed to startActivityForResult, so the offer wall's result can be told apart
     * from other activities' results.
     */
    private static final int OFFERWALL_REQUEST_CODE = 8795;
    protected static final int REWARDED_VIDEO_REQUEST_CODE = 8796;
    private static String TAG = "Ads-Fyber";

    /**
     * Set only inside the posted UI task, once Fyber.start has returned, so a later initialize
     * call skips starting Fyber again.
     */
    private static boolean hasInitFyber = false;

    static FyberAdSDK instance = null;
    private static googlestart s_inst = null;

    private FyberAdSDK() {
    }

    /**
     * Before initialize has stored instance, each call builds a fresh object that is not kept.
     */
    public static FyberAdSDK getInstance() {
        if(instance != null) {
            return instance;
        }
        else {
            return new FyberAdSDK();
        }
    }

    public static void initialize() {
        s_inst = googlestart.getInstance();

        instance = FyberAdSDK.getInstance();

        try {
            if (!hasInitFyber && s_inst != null) {
                s_inst.runOnUiThread(() ->
                {
                    Fyber.with("YOUR_FYBER_APP_ID", s_inst)
                            .withUserId(googlestart.m_USER_ID)
                            .withSecurityToken("YOUR_FYBER_SECURITY_TOKEN")
                            .start();
                    hasInitFyber = true;
                });
            }
        } catch (IllegalArgumentException e) {
            // This catch only covers exceptions thrown while posting the task, not ones raised
            // later inside the task on the UI thread.
            Log.d(TAG, e.getLocalizedMessage());
        }
    }

    public static void showOfferWall() {
        try {
            if(s_inst != null) {
                s_inst.runOnUiThread(()->
                {
                    // If initialize has not run, s_inst is null and the request is skipped.
                    OfferWallRequester.create(instance)
                            .closeOnRedirect(true)
                            .request(s_inst);
                });
            }
        } catch (Exception e) {
        }
    }

    public void onRequestError(RequestError requestError) {
        Log.i("Firebase", " =========== Something went wrong with the Ad request: " + requestError.getDescription());
    }

    @Override
    public void onAdAvailable(Intent intent) {
        // Only OFFER_WALL intents are launched; any other format falls through with no action.
        switch (AdFormat.fromIntent(intent)) {
            case OFFER_WALL:
                try {
                    if(s_inst != null)
                        s_inst.startActivityForResult(intent, OFFERWALL_REQUEST_CODE);
                }
                catch (Exception e) {}
                break;
        }
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        switch (adFormat) {
            case OFFER_WALL:
                break;
        }
    }
}
