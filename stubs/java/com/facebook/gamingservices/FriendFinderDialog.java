/* Stand-in for the Facebook gaming friend-finder dialog: not the vendor's code. Where the real SDK
 * opens its friend finder, show() starts a plain intent (action ACTION_FRIEND_FINDER) for a result
 * with request code FRIEND_FINDER_REQUEST_CODE; without a current access token or an active
 * network it answers onError instead. The result, forwarded to the registered CallbackManager,
 * decides the outcome, delivered later on the main thread: an "error" String extra -> onError;
 * RESULT_OK -> onSuccess (the dialog was closed); otherwise onCancel. Logs each call under tag
 * "Facebook". */
package com.facebook.gamingservices;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import standin.Network;

public class FriendFinderDialog {
    private static final String TAG = "Facebook";
    private static final String ACTION_FRIEND_FINDER = "com.facebook.gamingservices.FRIEND_FINDER";
    private static final int FRIEND_FINDER_REQUEST_CODE = 0xFB12;
    private static final String EXTRA_ERROR = "error";

    /** The friend finder was closed. */
    public static final class Result {
        private Result() {
        }
    }

    private final Activity activity;
    private FacebookCallback<Result> callback;
    private boolean pending;

    public FriendFinderDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        Log.i(TAG, "FriendFinderDialog.registerCallback requestCode=" + FRIEND_FINDER_REQUEST_CODE);
        this.callback = callback;
        callbackManager.registerCallback(FRIEND_FINDER_REQUEST_CODE, this::onFriendFinderResult);
    }

    public void show() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        Log.i(TAG, "FriendFinderDialog.show token=" + token);
        if (token == null) {
            deliverError("The friend finder needs a logged-in user");
            return;
        }
        if (!Network.isConnected(activity)) {
            deliverError("Friend finder failed: no active network connection");
            return;
        }
        Intent intent = new Intent(ACTION_FRIEND_FINDER);
        intent.putExtra("user_id", token.getUserId());
        intent.putExtra("package", activity.getPackageName());
        try {
            activity.startActivityForResult(intent, FRIEND_FINDER_REQUEST_CODE);
            pending = true;
        } catch (ActivityNotFoundException e) {
            deliverError("No activity handles the friend finder: " + e.getMessage());
        }
    }

    private boolean onFriendFinderResult(int resultCode, Intent data) {
        if (!pending) {
            Log.i(TAG, "friend finder result without a pending dialog, ignored");
            return false;
        }
        pending = false;
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        Log.i(TAG, "friend finder result resultCode=" + resultCode + " error=" + error);
        FacebookCallback<Result> cb = callback;
        if (error != null) {
            deliverError(error);
        } else if (cb != null) {
            if (resultCode == Activity.RESULT_OK)
                post(() -> cb.onSuccess(new Result()));
            else
                post(cb::onCancel);
        }
        return true;
    }

    private void deliverError(String message) {
        Log.i(TAG, "friend finder error: " + message);
        FacebookCallback<Result> cb = callback;
        if (cb != null)
            post(() -> cb.onError(new FacebookException(message)));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
