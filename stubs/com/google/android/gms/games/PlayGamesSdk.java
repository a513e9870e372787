// Stand-in for Google Play Games Services v2 (play-services-games-v2): it needs the Play Games
// host app and Google's servers, which can't be had here.
package com.google.android.gms.games;

import android.content.Context;

/**
 * Nothing to set up: the clients of {@link PlayGames} work without it.
 */
public final class PlayGamesSdk {

    private PlayGamesSdk() {
    }

    /**
     * The SDK must have this called before its clients are used.
     */
    public static void initialize(Context context) {
    }
}
