/* Stand-in for the Play Games v2 client factory: hands out the stand-in clients for an activity. Not the vendor's code. */
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        PlayGamesSdk.watch(activity);
        return new GamesSignInClient(activity);
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        PlayGamesSdk.watch(activity);
        return new PlayersClient(activity);
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        PlayGamesSdk.watch(activity);
        return new AchievementsClient(activity);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        PlayGamesSdk.watch(activity);
        return new LeaderboardsClient(activity);
    }
}
