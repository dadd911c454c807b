/*
 * Stand-in for the Play Games v2 sign-in client. Not the vendor's code; no Games server is reached.
 * The signed-in state lives in this process only (tied to its Application) and starts out signed out.
 * - isAuthenticated(): true once signIn() succeeded in this process; otherwise false, or a failure
 *   with ApiException NETWORK_ERROR (7) when the device is offline.
 * - signIn(): fails with ApiException NETWORK_ERROR (7) when offline; is canceled when the activity
 *   the client was made for cannot show the sign-in screen (finishing, destroyed, or paused and not
 *   resumed since, e.g. a Robolectric controller.pause()); else succeeds with the stand-in player.
 * - requestServerSideAccess(): a fresh one-time auth code per call; fails with SIGN_IN_REQUIRED (4)
 *   when signed out, NETWORK_ERROR (7) when offline, DEVELOPER_ERROR (10) with no server client id.
 * Answers are delivered later on the main thread. Logs each call under tag "PlayGames".
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.gamessignin.AuthResponse;
import com.google.android.gms.games.gamessignin.AuthScope;
import com.google.android.gms.tasks.Task;

import standin.Network;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.List;

public class GamesSignInClient {

    private static final String TAG = PlayGamesSdk.TAG;
    private static final SecureRandom RANDOM = new SecureRandom();

    // The Application of the process that signed in; null while signed out.
    private static volatile WeakReference<Context> sSignedInApp = new WeakReference<>(null);

    private final Activity activity;

    GamesSignInClient(Activity activity) {
        this.activity = activity;
    }

    static boolean isSignedIn(Context context) {
        Context app = sSignedInApp.get();
        return app != null && app == context.getApplicationContext();
    }

    public Task<AuthenticationResult> isAuthenticated() {
        Log.i(TAG, "isAuthenticated activity=" + activity.getLocalClassName());
        return PlayGamesSdk.later(task -> {
            if (isSignedIn(activity)) {
                task.setResult(new AuthenticationResult(true));
            } else if (!Network.isConnected(activity)) {
                task.setException(new ApiException(PlayGamesSdk.NETWORK_ERROR, "network unavailable"));
            } else {
                task.setResult(new AuthenticationResult(false));
            }
            Log.i(TAG, "isAuthenticated -> " + describe(task));
        });
    }

    public Task<AuthenticationResult> signIn() {
        Log.i(TAG, "signIn activity=" + activity.getLocalClassName());
        return PlayGamesSdk.later(task -> {
            if (isSignedIn(activity)) {
                task.setResult(new AuthenticationResult(true));
            } else if (!Network.isConnected(activity)) {
                task.setException(new ApiException(PlayGamesSdk.NETWORK_ERROR, "network unavailable"));
            } else if (!PlayGamesSdk.canShowScreenOver(activity)) {
                // The sign-in screen had no foreground activity to show over: dismissed.
                task.setCanceled();
            } else {
                sSignedInApp = new WeakReference<>(activity.getApplicationContext());
                Player player = Player.forDevice(activity);
                Log.i(TAG, "signIn player id=" + player.getPlayerId() + " name=" + player.getDisplayName());
                task.setResult(new AuthenticationResult(true));
            }
            Log.i(TAG, "signIn -> " + describe(task));
        });
    }

    public Task<AuthResponse> requestServerSideAccess(String serverClientId, boolean forceRefreshToken,
                                                      List<AuthScope> scopes) {
        Log.i(TAG, "requestServerSideAccess serverClientId=" + serverClientId
                + " forceRefreshToken=" + forceRefreshToken + " scopes=" + scopes);
        return PlayGamesSdk.later(task -> {
            if (serverClientId == null || serverClientId.trim().isEmpty()) {
                task.setException(new ApiException(PlayGamesSdk.DEVELOPER_ERROR, "no server client id"));
            } else if (!isSignedIn(activity)) {
                task.setException(new ApiException(PlayGamesSdk.SIGN_IN_REQUIRED, "player is not signed in"));
            } else if (!Network.isConnected(activity)) {
                task.setException(new ApiException(PlayGamesSdk.NETWORK_ERROR, "network unavailable"));
            } else {
                task.setResult(new AuthResponse(newAuthCode()));
            }
            Log.i(TAG, "requestServerSideAccess -> " + describe(task));
        });
    }

    private static String newAuthCode() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return "4/0" + Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    static String describe(Task<?> task) {
        if (task.isCanceled()) {
            return "canceled";
        }
        if (task.getException() != null) {
            return "failed " + task.getException().getMessage();
        }
        return "success " + task.getResult();
    }
}
