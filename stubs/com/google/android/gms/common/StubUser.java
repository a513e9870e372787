// Stand-in support for Google Sign-In and Play Games: no Google account can be had here, so the
// signed-in user comes from plain settings.
package com.google.android.gms.common;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The user the sign-in stand-ins sign in. System properties: {@code stub.user.id} and
 * {@code stub.user.name} (defaults "player1" and "Player One"); {@code stub.signin.fail=true}
 * makes every sign-in fail.
 */
public final class StubUser {

    private StubUser() {
    }

    public static String id() {
        return System.getProperty("stub.user.id", "player1");
    }

    public static String name() {
        return System.getProperty("stub.user.name", "Player One");
    }

    public static boolean signInFails() {
        return Boolean.getBoolean("stub.signin.fail");
    }

    /**
     * A token naming the user for the given audience (a server client id): URL-safe Base64 of
     * {"sub","name","aud"}, so a server can read whom it stands for.
     */
    public static String token(String audience) {
        String json;
        try {
            json = new JSONObject().put("sub", id()).put("name", name()).put("aud", audience).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The token is a bare Base64 JSON body with no header or signature, unlike Google's ID
        // tokens, which are signed JWTs.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
