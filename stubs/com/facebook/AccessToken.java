// Stand-in for the Facebook SDK (com.facebook): its login and Graph API need the Facebook app and servers, which can't be had here.
package com.facebook;

/**
 * The token a login gives for one Facebook user.
 */
public class AccessToken {

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
