/*
 * Stand-in for the Play In-App Review manager. Not the vendor's code; no review is ever posted.
 * - requestReviewFlow(): fails with ApiException NETWORK_ERROR (7) when the device is offline;
 *   otherwise succeeds with a ReviewInfo that is a no-op (isNoOp=true) unless the app was installed
 *   by the Play Store: its installing package is "com.android.vending", read from
 *   PackageManager.getInstallSourceInfo(packageName) on API 30+ when it has one, else from
 *   getInstallerPackageName(packageName). (Robolectric: PackageManager.setInstallerPackageName or
 *   ShadowPackageManager.setInstallSourceInfo.)
 * - launchReviewFlow(activity, info): shows nothing for a no-op info and completes; otherwise logs the
 *   (stand-in) review card and completes. It fails (IllegalStateException) for a null info, an info
 *   already launched, or an activity that is finishing or destroyed when the flow runs.
 * Answers are delivered later on the main thread. Logs each call under tag "PlayReview".
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import standin.Network;

public class ReviewManager {

    static final String TAG = "PlayReview";
    private static final String PLAY_STORE = "com.android.vending";
    private static final int NETWORK_ERROR = 7;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        Log.i(TAG, "requestReviewFlow package=" + context.getPackageName());
        final Task<ReviewInfo> task = new Task<>();
        main.post(() -> {
            if (!Network.isConnected(context)) {
                task.setException(new ApiException(NETWORK_ERROR, "network unavailable"));
                Log.i(TAG, "requestReviewFlow -> failed " + task.getException().getMessage());
                return;
            }
            String installer = installerOf(context.getPackageName());
            ReviewInfo info = new ReviewInfo(context.getPackageName(), installer, !PLAY_STORE.equals(installer));
            task.setResult(info);
            Log.i(TAG, "requestReviewFlow -> success " + info);
        });
        return task;
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i(TAG, "launchReviewFlow activity=" + (activity == null ? null : activity.getLocalClassName())
                + " info=" + reviewInfo);
        final Task<Void> task = new Task<>();
        main.post(() -> {
            if (reviewInfo == null) {
                task.setException(new IllegalStateException("no ReviewInfo"));
            } else if (reviewInfo.launched) {
                task.setException(new IllegalStateException("ReviewInfo was already used"));
            } else if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                task.setException(new IllegalStateException("activity cannot show the review flow"));
            } else {
                reviewInfo.launched = true;
                Log.i(TAG, reviewInfo.isNoOp()
                        ? "launchReviewFlow: no-op, nothing shown"
                        : "launchReviewFlow: review card shown and closed");
                task.setResult(null);
            }
            Log.i(TAG, "launchReviewFlow -> " + (task.isSuccessful() ? "completed"
                    : "failed " + task.getException().getMessage()));
        });
        return task;
    }

    /** The installing package: InstallSourceInfo on API 30+ when known, else getInstallerPackageName. */
    @SuppressWarnings("deprecation")
    private String installerOf(String packageName) {
        PackageManager pm = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
            } catch (PackageManager.NameNotFoundException e) {
                // No install source recorded: ask the older API below.
            }
        }
        try {
            return pm.getInstallerPackageName(packageName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
