// Stand-in for Google Sign-In (play-services-auth): sign-in goes through the Play services host
// app, which can't be had here.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * A signed-in account. The e-mail is set only when asked for, the id token only when a server
 * client id was given; no photo.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String displayName;
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String id, String displayName, String email, String idToken) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    /**
     * This is always false here, while the SDK's account reports whether it has expired.
     */
    public boolean isExpired() {
        return false;
    }
}
