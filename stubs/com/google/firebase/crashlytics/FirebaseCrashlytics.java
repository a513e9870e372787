// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): it reports to
// Google's servers, which can't be had here.
package com.google.firebase.crashlytics;

/**
 * Prints what the app reports instead of uploading it, e.g. "[FirebaseCrashlytics] setUserId id".
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        // The id is only printed, while Crashlytics attaches it to later crash reports.
        System.out.println("[FirebaseCrashlytics] setUserId " + identifier);
    }
}
