// Stand-in for the Facebook SDK (com.facebook): its login and Graph API need the Facebook app and servers, which can't be had here.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

/**
 * Takes the activity results of Facebook's screens and hands them to the callbacks registered for
 * it (LoginManager.registerCallback).
 */
public class CallbackManager {

    private CallbackManager() {
    }

    /**
     * True when the result was Facebook's login result and a callback took it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == LoginManager.REQUEST_CODE && LoginManager.getInstance().onActivityResult(this, resultCode, data);
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
