// Stand-in for Google Play Games Services v2 (play-services-games-v2): it needs the Play Games
// host app and Google's servers, which can't be had here.
package com.google.android.gms.games;

import android.app.Activity;

/**
 * Hands out the Play Games clients.
 */
public final class PlayGames {

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient();
    }
}
