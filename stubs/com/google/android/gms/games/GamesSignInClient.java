// Stand-in for Google Play Games Services v2 (play-services-games-v2): it needs the Play Games
// host app and Google's servers, which can't be had here.
package com.google.android.gms.games;

import com.google.android.gms.common.StubUser;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Signs in the user of {@link StubUser}. The player is authenticated once a sign-in has
 * succeeded in this process; with stub.signin.fail sign-in answers "not authenticated".
 */
public class GamesSignInClient {

    static volatile boolean signedIn;

    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        boolean authenticated = signedIn && !StubUser.signInFails();
        System.out.println("[PlayGames] isAuthenticated " + authenticated);
        return Tasks.forResult(new AuthenticationResult(authenticated));
    }

    public Task<AuthenticationResult> signIn() {
        // No sign-in screen is shown here, unlike Play Games' signIn.
        signedIn = !StubUser.signInFails();
        System.out.println("[PlayGames] signIn " + StubUser.id() + " " + signedIn);
        return Tasks.forResult(new AuthenticationResult(signedIn));
    }

    /**
     * A server auth code naming the player for the given server client id.
     */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!signedIn) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        // This gives StubUser's readable token, not the one-time auth code the SDK returns for the
        // server to exchange with Google.
        return Tasks.forResult(StubUser.token(serverClientId));
    }
}
