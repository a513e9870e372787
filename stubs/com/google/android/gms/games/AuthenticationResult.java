// Stand-in for Google Play Games Services v2 (play-services-games-v2): it needs the Play Games
// host app and Google's servers, which can't be had here.
package com.google.android.gms.games;

/**
 * Whether the player is signed in to Play Games.
 */
public class AuthenticationResult {

    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
