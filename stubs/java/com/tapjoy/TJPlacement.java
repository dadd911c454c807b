/* Stand-in for a Tapjoy placement: not the vendor's code. A request succeeds when Tapjoy is connected and the device
 * is online; showing reports show, then dismiss, and uses the content up. Logs under tag "Tapjoy". */
package com.tapjoy;

import android.util.Log;

import standin.Network;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private volatile boolean contentAvailable = false;
    private volatile boolean contentReady = false;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    /** Answers onRequestSuccess then onContentReady, or onRequestFailure, on the main thread. */
    public void requestContent() {
        Log.i(Tapjoy.TAG, "requestContent " + name);
        final TJError error;
        if (!Tapjoy.isConnected()) {
            error = new TJError(Tapjoy.ERROR_NOT_CONNECTED, "Tapjoy is not connected");
        } else if (Tapjoy.context() == null || !Network.isConnected(Tapjoy.context())) {
            error = new TJError(Tapjoy.ERROR_NO_NETWORK, "No network connection");
        } else {
            error = null;
        }

        if (error != null) {
            Tapjoy.postToMain(() -> {
                contentAvailable = false;
                contentReady = false;
                if (listener != null) {
                    listener.onRequestFailure(this, error);
                }
            });
            return;
        }
        Tapjoy.postToMain(() -> {
            contentAvailable = true;
            if (listener != null) {
                listener.onRequestSuccess(this);
            }
        });
        Tapjoy.postToMain(() -> {
            contentReady = true;
            if (listener != null) {
                listener.onContentReady(this);
            }
        });
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    /** Without ready content nothing is shown; else onContentShow, then onContentDismiss, on the main thread. */
    public void showContent() {
        Log.i(Tapjoy.TAG, "showContent " + name + " ready=" + contentReady);
        if (!contentReady) {
            return;
        }
        contentAvailable = false;
        contentReady = false;
        Tapjoy.postToMain(() -> {
            if (listener != null) {
                listener.onContentShow(this);
            }
        });
        Tapjoy.postToMain(() -> {
            if (listener != null) {
                listener.onContentDismiss(this);
            }
        });
    }
}
