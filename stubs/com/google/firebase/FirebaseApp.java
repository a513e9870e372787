// Stand-in for Firebase core (com.google.firebase:firebase-common): Firebase needs Google's servers
// and Play services, which can't be had here.
package com.google.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The default Firebase app: holds the application context the other Firebase stand-ins read
 * resources and per-install ids from.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /**
     * Sets up the default app; later calls with the same application return it. Another
     * application (a new process, or a new test) gets a new app.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        // A different application replaces the app here, while Firebase keeps the first default
        // app and returns it.
        if (instance == null || instance.context != app) {
            instance = new FirebaseApp(app);
        }
        return instance;
    }

    /**
     * The default app. When nothing has initialised it, it is set up from the running application
     * (android.app.ActivityThread.currentApplication()).
     */
    public static synchronized FirebaseApp getInstance() {
        if (instance != null) {
            return instance;
        }
        // Firebase's getInstance throws when nothing has initialised it, while this stub sets
        // itself up from the running application.
        Context app = null;
        try {
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException ignored) {
            // no running application: reported below
        }
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return initializeApp(app);
    }

    public Context getApplicationContext() {
        return context;
    }

    /**
     * An id made on first use and kept in the app's preferences under the given key, so it stays
     * the same for this install.
     */
    public synchronized String installId(String key) {
        SharedPreferences prefs = context.getSharedPreferences("stub_firebase", Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }
}
