// Stand-in for the Facebook SDK (com.facebook): its login and Graph API need the Facebook app and servers, which can't be had here.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.google.android.gms.common.StubUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Logs the user in with Facebook. The login screen can't be shown here: the user accepts at once,
 * as the stand-ins' user ({@link StubUser}; with stub.signin.fail the login ends in an error), and
 * the screen's result comes back as Facebook's does: on the main looper, to the CallbackManager
 * (androidx fragment) or to the platform fragment's onActivityResult, whose owner forwards it to the
 * CallbackManager.
 */
public class LoginManager {

    /**
     * The request code of Facebook's login screen.
     */
    public static final int REQUEST_CODE = 0xface;

    public static final Companion Companion = new Companion();

    private static final String EXTRA_USER_ID = "com.facebook.login.user_id";
    private static final String EXTRA_NAME = "com.facebook.login.name";
    private static final String EXTRA_TOKEN = "com.facebook.login.token";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static LoginManager instance;

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbacks.remove(callbackManager);
    }

    public void logOut() {
        // Only the profile is cleared; the SDK's logOut also clears the current access token,
        // which this stub never keeps.
        Profile.setCurrentProfile(null);
    }

    /**
     * The fragment and the permissions are unused and no screen starts, while the SDK launches
     * Facebook's login from the fragment.
     */
    public void logInWithReadPermissions(Fragment fragment, CallbackManager callbackManager, Collection<String> permissions) {
        Intent result = loginScreenResult();
        MAIN.post(() -> callbackManager.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, result));
    }

    public void logInWithReadPermissions(android.app.Fragment fragment, Collection<String> permissions) {
        Intent result = loginScreenResult();
        MAIN.post(() -> fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, result));
    }

    /**
     * Called by CallbackManager with the login screen's result: OK with a user is a success, OK
     * without one an error, any other result a cancel. False when no callback is registered for the
     * manager.
     */
    public boolean onActivityResult(CallbackManager callbackManager, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        if (callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_USER_ID)) {
            AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID));
            // The token reaches only the callback, while the SDK also makes it AccessToken's
            // current token.
            Profile.setCurrentProfile(new Profile(data.getStringExtra(EXTRA_NAME)));
            callback.onSuccess(new LoginResult(token));
        } else if (resultCode == Activity.RESULT_OK) {
            callback.onError(new FacebookException("sign-in failed"));
        } else {
            callback.onCancel();
        }
        return true;
    }

    /**
     * What the login screen returns when the user accepts.
     */
    private static Intent loginScreenResult() {
        if (StubUser.signInFails()) {
            return new Intent();
        }
        // The token is built from the user's id, not issued by Facebook.
        return new Intent().putExtra(EXTRA_USER_ID, StubUser.id()).putExtra(EXTRA_NAME, StubUser.name())
                .putExtra(EXTRA_TOKEN, "fb-token-" + StubUser.id());
    }

    public static final class Companion {

        private Companion() {
        }
    }
}
