// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): messages and
// tokens come from Google's servers through Play services, which can't be had here.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

/**
 * Gives this install's registration token.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Made on first use and kept for the install, as FCM keeps a token until it rotates.
     */
    public Task<String> getToken() {
        // The token is a random UUID here, while FCM issues it from its servers.
        return Tasks.forResult(FirebaseApp.getInstance().installId("fcm_token"));
    }
}
