/*
 * Stand-in for the Play Games v2 players client. Not the vendor's code. getCurrentPlayer() answers
 * the stand-in player (see Player) once signed in, else fails with ApiException SIGN_IN_REQUIRED (4).
 * Logs each call under tag "PlayGames".
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class PlayersClient {

    private final Activity activity;

    PlayersClient(Activity activity) {
        this.activity = activity;
    }

    public Task<Player> getCurrentPlayer() {
        Log.i(PlayGamesSdk.TAG, "getCurrentPlayer activity=" + activity.getLocalClassName());
        return PlayGamesSdk.later(task -> {
            if (GamesSignInClient.isSignedIn(activity)) {
                task.setResult(Player.forDevice(activity));
            } else {
                task.setException(new ApiException(PlayGamesSdk.SIGN_IN_REQUIRED, "player is not signed in"));
            }
            Log.i(PlayGamesSdk.TAG, "getCurrentPlayer -> " + GamesSignInClient.describe(task));
        });
    }
}
