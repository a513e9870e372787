// Stand-in for Google Sign-In (play-services-auth): sign-in goes through the Play services host
// app, which can't be had here.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Makes the sign-in intent. Its extras carry the options; the host answers the activity result
 * with that intent (or any intent) as data, and a null result means the user backed out.
 */
public class GoogleSignInClient {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_EMAIL = "request_email";
    static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * The intent names no activity and only carries the options, unlike the SDK's, which starts
     * its sign-in activity.
     */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_EMAIL, options.requestEmail)
                .putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
    }

    /**
     * Nothing is cached between sign-ins here, so there is nothing to clear.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
