// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): it reports to
// Google's servers, which can't be had here.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records what the app reports instead of uploading it: each call adds one line to {@link #LOG}
 * and prints it, e.g. "[FirebaseCrashlytics] setUserId id".
 */
public class FirebaseCrashlytics {

    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        String line = "[FirebaseCrashlytics] setUserId " + identifier;
        LOG.add(line);
        System.out.println(line);
    }
}
