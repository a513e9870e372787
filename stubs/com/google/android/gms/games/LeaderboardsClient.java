// Stand-in for Google Play Games Services v2 (play-services-games-v2): it needs the Play Games
// host app and Google's servers, which can't be had here.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the best score submitted per leaderboard for the life of the process. The leaderboard
 * intent names the board and carries its kept score.
 */
public class LeaderboardsClient {

    private static final Map<String, Long> SCORES = new ConcurrentHashMap<>();

    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
        System.out.println("[PlayGames] submitScore " + leaderboardId + " " + score
                + " best " + SCORES.merge(leaderboardId, score, Math::max));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("leaderboard_id", leaderboardId);
        Long score = SCORES.get(leaderboardId);
        if (score != null) {
            intent.putExtra("score", score.longValue());
        }
        return Tasks.forResult(intent);
    }
}
