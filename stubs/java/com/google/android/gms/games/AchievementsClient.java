/*
 * Stand-in for the Play Games v2 achievements client. Not the vendor's code.
 * getAchievementsIntent() answers a plain Intent with action
 * "com.google.android.gms.games.SHOW_ACHIEVEMENTS" (extra "playerId") once signed in, else fails with
 * ApiException SIGN_IN_REQUIRED (4). setSteps/unlock are fire-and-forget: they log what they got, and
 * are dropped (logged as such) while signed out. Logs each call under tag "PlayGames".
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class AchievementsClient {

    static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final Activity activity;

    AchievementsClient(Activity activity) {
        this.activity = activity;
    }

    public Task<Intent> getAchievementsIntent() {
        Log.i(PlayGamesSdk.TAG, "getAchievementsIntent activity=" + activity.getLocalClassName());
        return PlayGamesSdk.later(task -> {
            if (GamesSignInClient.isSignedIn(activity)) {
                Intent intent = new Intent(ACTION_SHOW_ACHIEVEMENTS);
                intent.putExtra("playerId", Player.forDevice(activity).getPlayerId());
                task.setResult(intent);
            } else {
                task.setException(new ApiException(PlayGamesSdk.SIGN_IN_REQUIRED, "player is not signed in"));
            }
            Log.i(PlayGamesSdk.TAG, "getAchievementsIntent -> " + GamesSignInClient.describe(task));
        });
    }

    public void setSteps(String achievementId, int numSteps) {
        Log.i(PlayGamesSdk.TAG, "setSteps id=" + achievementId + " steps=" + numSteps
                + (GamesSignInClient.isSignedIn(activity) ? "" : " (dropped: not signed in)"));
    }

    public void unlock(String achievementId) {
        Log.i(PlayGamesSdk.TAG, "unlock id=" + achievementId
                + (GamesSignInClient.isSignedIn(activity) ? "" : " (dropped: not signed in)"));
    }
}
