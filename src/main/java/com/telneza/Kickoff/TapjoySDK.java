/*
 * Connects to Tapjoy on a background thread, using the user id held by googlestart, and keeps an
 * offer wall placement loaded for display. Both connect callbacks hop to the UI thread through the
 * googlestart instance: success builds the placement, and failure only logs. The static
 * offerwallPlacement is the state the methods share. It is created in handleConnectSuccess,
 * re-requested after each dismissal and read by showOfferWall. Until a connection has succeeded,
 * offerwallPlacement stays null and showOfferWall returns without doing anything.
 */
package com.telneza.Kickoff;

import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapjoySDK
{
    private static final String TAG = "Ads-Tapjoy";
    private static googlestart s_inst = null;
    /**
     * Null until handleConnectSuccess runs after a successful connect.
     */
    private static TJPlacement offerwallPlacement = null;

    public static void initialize() {
        s_inst = googlestart.getInstance();

        // Tapjoy.connect runs on a new thread, so initialize returns at once, before the connect
        // result is known.
        new Thread(() ->
        {
            Hashtable<String, Object> connectFlags = new Hashtable<>();
            // Tapjoy reads connect flags as strings, so logging is turned off with the text
            // "false" rather than a boolean.
            connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "false");
            connectFlags.put("TJC_OPTION_USER_ID", googlestart.m_USER_ID);
            if(s_inst != null) {
                // Passes the application context, so the SDK does not keep a reference to the
                // activity itself.
                Tapjoy.connect(s_inst.getApplicationContext(),
                        "YOUR_TAPJOY_SDK_KEY",
                        connectFlags,
                        new TJConnectListener() {
                            @Override
                            public void onConnectSuccess() {
                                try {
                                    if (s_inst != null)
                                        s_inst.runOnUiThread(TapjoySDK::handleConnectSuccess);
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onConnectFailure(int code, String errString) {
                                try {
                                    if (s_inst != null) {
                                        // code and errString are captured by the lambda so they
                                        // can be logged on the UI thread.
                                        s_inst.runOnUiThread(() -> TapjoySDK.handleConnectFail(code, errString));
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                Tapjoy.setDebugEnabled(false);
            }
        }).start();
    }

    public static void handleConnectSuccess() {
        // Each successful connect replaces any earlier placement with a new "TapOffWall"
        // placement.
        offerwallPlacement = Tapjoy.getPlacement("TapOffWall", new TJPlacementListener() {
            @Override
            public void onContentReady(TJPlacement tjPlacement) {
            }

            @Override
            public void onContentShow(TJPlacement tjPlacement) {
            }

            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {
                // Loads fresh content after every dismissal, so the next showOfferWall call can
                // find it ready.
                offerwallPlacement.requestContent();
            }

            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
            }

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
            }

            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {
            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            }

            @Override
            public void onClick(TJPlacement tjPlacement) {
            }
        });
        // Starts loading right away, so the wall can be shown at the first showOfferWall call.
        offerwallPlacement.requestContent();
    }

    public static void handleConnectFail(int code, String msg) {
        Log.e(TAG, "TimeTrack Tapjoy connect call failed, code: " + code + " msg: " + msg);
    }

    public static void showOfferWall() {
        // If there is no placement, the method returns silently; if no content is available, it
        // requests content and returns without showing anything.
        if (offerwallPlacement == null || !offerwallPlacement.isContentAvailable()) {
            if (offerwallPlacement != null) {
                offerwallPlacement.requestContent();
            }
            return;
        }

        // Content can be available but not yet ready; in that case the else branch asks for
        // content again instead of showing it.
        if (offerwallPlacement.isContentReady()) {
            try {
                if(s_inst != null) {
                    // showContent is posted to the UI thread because showOfferWall may be called
                    // from another thread.
                    s_inst.runOnUiThread(()-> offerwallPlacement.showContent());
                }
            } catch (Exception e) {}
        } else {
            if (offerwallPlacement != null) {
                offerwallPlacement.requestContent();
            }
        }
    }
}
