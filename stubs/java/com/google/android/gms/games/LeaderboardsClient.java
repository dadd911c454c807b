/*
 * Stand-in for the Play Games v2 leaderboards client. Not the vendor's code.
 * getLeaderboardIntent(id) answers a plain Intent with action
 * "com.google.android.gms.games.SHOW_LEADERBOARD" and extras "leaderboardId", "playerId" once signed in, else fails
 * with ApiException SIGN_IN_REQUIRED (4). submitScoreImmediate fails with SIGN_IN_REQUIRED (4) when
 * signed out and NETWORK_ERROR (7) when offline, else succeeds (null result).
 * Logs each call under tag "PlayGames".
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import standin.Network;

public class LeaderboardsClient {

    static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";

    private final Activity activity;

    LeaderboardsClient(Activity activity) {
        this.activity = activity;
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Log.i(PlayGamesSdk.TAG, "getLeaderboardIntent id=" + leaderboardId);
        return PlayGamesSdk.later(task -> {
            if (GamesSignInClient.isSignedIn(activity)) {
                Intent intent = new Intent(ACTION_SHOW_LEADERBOARD);
                intent.putExtra("leaderboardId", leaderboardId);
                intent.putExtra("playerId", Player.forDevice(activity).getPlayerId());
                task.setResult(intent);
            } else {
                task.setException(new ApiException(PlayGamesSdk.SIGN_IN_REQUIRED, "player is not signed in"));
            }
            Log.i(PlayGamesSdk.TAG, "getLeaderboardIntent -> " + GamesSignInClient.describe(task));
        });
    }

    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        Log.i(PlayGamesSdk.TAG, "submitScoreImmediate id=" + leaderboardId + " score=" + score);
        return PlayGamesSdk.later(task -> {
            if (!GamesSignInClient.isSignedIn(activity)) {
                task.setException(new ApiException(PlayGamesSdk.SIGN_IN_REQUIRED, "player is not signed in"));
            } else if (!Network.isConnected(activity)) {
                task.setException(new ApiException(PlayGamesSdk.NETWORK_ERROR, "network unavailable"));
            } else {
                task.setResult(null);
            }
            Log.i(PlayGamesSdk.TAG, "submitScoreImmediate -> " + GamesSignInClient.describe(task));
        });
    }
}
