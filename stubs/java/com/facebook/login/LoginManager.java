/* Stand-in for the Facebook login manager: not the vendor's code. Where the real SDK shows its
 * login screen, logInWithReadPermissions starts a plain intent (action ACTION_LOGIN) for a result
 * with request code LOGIN_REQUEST_CODE. The result, forwarded to the registered CallbackManager,
 * decides the outcome, delivered later on the main thread:
 * - an "error" String extra in the result data: onError with that message (whatever the code);
 * - RESULT_OK with no active network: onError (network error);
 * - RESULT_OK: a stand-in token and profile become current (trackers notified), then onSuccess.
 *   The user id and name are derived from the device (ANDROID_ID) and the app's package; the
 *   granted permissions are the requested ones less those in an optional "denied_permissions"
 *   String extra (comma-separated, e.g. "email");
 * - any other result code (RESULT_CANCELED): onCancel.
 * Logs each call under tag "Facebook". */
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import standin.Network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {
    private static final String TAG = "Facebook";
    private static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    private static final int LOGIN_REQUEST_CODE = 0xFB10;
    private static final String EXTRA_ERROR = "error";
    private static final String EXTRA_DENIED = "denied_permissions";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> lastCallback;
    private List<String> pendingPermissions;
    private Context pendingContext;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        Log.i(TAG, "LoginManager.registerCallback requestCode=" + LOGIN_REQUEST_CODE);
        lastCallback = callback;
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i(TAG, "logInWithReadPermissions " + permissions + " requestCode=" + LOGIN_REQUEST_CODE);
        pendingPermissions = new ArrayList<>(permissions);
        pendingContext = activity.getApplicationContext();
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        intent.putExtra("package", activity.getPackageName());
        try {
            activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            pendingPermissions = null;
            Log.e(TAG, "no login screen: " + e);
            FacebookCallback<LoginResult> callback = lastCallback;
            if (callback != null)
                post(() -> callback.onError(new FacebookException("No activity handles the login: " + e.getMessage())));
        }
    }

    public void logOut() {
        Log.i(TAG, "logOut");
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        final List<String> requested = pendingPermissions;
        final Context context = pendingContext;
        if (requested == null) {
            Log.i(TAG, "login result without a pending login, ignored");
            return false;
        }
        pendingPermissions = null;
        pendingContext = null;
        final String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        final String denied = data == null ? null : data.getStringExtra(EXTRA_DENIED);
        Log.i(TAG, "login result resultCode=" + resultCode + " error=" + error + " denied=" + denied);
        post(() -> {
            if (error != null) {
                if (callback != null)
                    callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK) {
                if (!Network.isConnected(context)) {
                    if (callback != null)
                        callback.onError(new FacebookException("Login failed: no active network connection"));
                    return;
                }
                List<String> granted = new ArrayList<>(requested);
                if (denied != null)
                    for (String p : denied.split(","))
                        granted.remove(p.trim());
                String userId = digits(deviceSeed(context));
                String token = "standin-" + hex(userId + "|" + granted + "|" + System.nanoTime()).substring(0, 40);
                AccessToken accessToken = new AccessToken(token, userId, granted);
                AccessToken.setCurrentAccessToken(accessToken);
                Profile.setCurrentProfile(new Profile(userId, "Player " + userId.substring(userId.length() - 4)));
                Log.i(TAG, "login success userId=" + userId + " granted=" + granted);
                if (callback != null)
                    callback.onSuccess(new LoginResult(accessToken));
            } else {
                if (callback != null)
                    callback.onCancel();
            }
        });
        return true;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String deviceSeed(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return (androidId == null ? "" : androidId) + "/" + context.getPackageName();
    }

    /** A 15-digit user id made from the seed. */
    private static String digits(String seed) {
        byte[] hash = sha256(seed);
        long n = 0;
        for (int i = 0; i < 8; i++)
            n = (n << 8) | (hash[i] & 0xff);
        return String.valueOf(100000000000000L + Math.floorMod(n, 900000000000000L));
    }

    private static String hex(String seed) {
        StringBuilder sb = new StringBuilder();
        for (byte b : sha256(seed))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
