/* Stand-in for the Facebook share dialog: not the vendor's code. Where the real SDK shows its share
 * screen, show() starts a plain ACTION_SEND intent (text/plain, the link in EXTRA_TEXT) for a result
 * with request code SHARE_REQUEST_CODE. The result, forwarded to the registered CallbackManager,
 * decides the outcome, delivered later on the main thread: an "error" String extra -> onError;
 * RESULT_OK without an active network -> onError; RESULT_OK -> onSuccess; otherwise onCancel.
 * Content without a link is answered with onError. Logs each call under tag "Facebook". */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

import standin.Network;

public class ShareDialog {
    private static final String TAG = "Facebook";
    private static final int SHARE_REQUEST_CODE = 0xFB11;
    private static final String EXTRA_ERROR = "error";

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;
    private boolean pending;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        Log.i(TAG, "ShareDialog.registerCallback requestCode=" + SHARE_REQUEST_CODE);
        this.callback = callback;
        callbackManager.registerCallback(SHARE_REQUEST_CODE, this::onShareResult);
    }

    /** Link content can always be shown. */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        boolean can = contentType != null && ShareLinkContent.class.isAssignableFrom(contentType);
        Log.i(TAG, "ShareDialog.canShow " + (contentType == null ? null : contentType.getSimpleName()) + " -> " + can);
        return can;
    }

    public void show(ShareContent content) {
        String link = content == null || content.getContentUrl() == null ? null : content.getContentUrl().toString();
        Log.i(TAG, "ShareDialog.show link=" + link);
        if (!(content instanceof ShareLinkContent) || link == null) {
            deliverError("Nothing to share: link content with a URL is needed");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        try {
            activity.startActivityForResult(intent, SHARE_REQUEST_CODE);
            pending = true;
        } catch (ActivityNotFoundException e) {
            deliverError("No activity handles the share: " + e.getMessage());
        }
    }

    private boolean onShareResult(int resultCode, Intent data) {
        if (!pending) {
            Log.i(TAG, "share result without a pending share, ignored");
            return false;
        }
        pending = false;
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        Log.i(TAG, "share result resultCode=" + resultCode + " error=" + error);
        if (error != null) {
            deliverError(error);
        } else if (resultCode == Activity.RESULT_OK) {
            if (!Network.isConnected(activity)) {
                deliverError("Share failed: no active network connection");
            } else {
                FacebookCallback<Sharer.Result> cb = callback;
                if (cb != null)
                    post(() -> cb.onSuccess(new Sharer.Result()));
            }
        } else {
            FacebookCallback<Sharer.Result> cb = callback;
            if (cb != null)
                post(cb::onCancel);
        }
        return true;
    }

    private void deliverError(String message) {
        Log.i(TAG, "share error: " + message);
        FacebookCallback<Sharer.Result> cb = callback;
        if (cb != null)
            post(() -> cb.onError(new FacebookException(message)));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
