// Stand-in for Google Sign-In (play-services-auth): sign-in goes through the Play services host
// app, which can't be had here.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.StubUser;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Signs in the user of {@link StubUser}. A null result intent fails with 12501 (cancelled); with
 * stub.signin.fail every sign-in fails with 12500 (sign-in failed).
 */
public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(12501, "Sign-in cancelled")));
        }
        if (StubUser.signInFails()) {
            return Tasks.forException(new ApiException(new Status(12500, "Sign-in failed")));
        }
        // The account comes from StubUser and the echoed request extras, while the SDK reads it
        // from the result of its sign-in activity.
        String clientId = data.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID);
        String email = data.getBooleanExtra(GoogleSignInClient.EXTRA_EMAIL, false)
                ? StubUser.id() + "@example.com" : null;
        return Tasks.forResult(new GoogleSignInAccount(StubUser.id(), StubUser.name(), email,
                clientId == null ? null : StubUser.token(clientId)));
    }
}
