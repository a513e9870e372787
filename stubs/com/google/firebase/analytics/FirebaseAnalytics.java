// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): it uploads to Google's
// servers through Play services, which can't be had here.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Records what the app reports instead of uploading it: each call adds one line to {@link #LOG}
 * and prints it, e.g. "[FirebaseAnalytics] logEvent name {key=value}". Nothing is recorded while
 * collection is disabled.
 */
public final class FirebaseAnalytics {

    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

    private static FirebaseAnalytics instance;

    private final FirebaseApp app;
    /** A session starts with the process here. */
    private final long sessionId = System.currentTimeMillis() / 1000;
    private volatile boolean enabled = true;

    private FirebaseAnalytics(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        FirebaseApp app = FirebaseApp.initializeApp(context);
        if (instance == null || instance.app != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        // The setting is held only in memory, so a new instance starts enabled, while Firebase
        // keeps it across launches.
        this.enabled = enabled;
        record("setAnalyticsCollectionEnabled " + enabled);
    }

    public void setDefaultEventParameters(Bundle parameters) {
        record("setDefaultEventParameters " + format(parameters));
    }

    public void setUserId(String id) {
        record("setUserId " + id);
    }

    public void setUserProperty(String name, String value) {
        record("setUserProperty " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        record("logEvent " + name + " " + format(params));
    }

    public String getFirebaseInstanceId() {
        return app.installId("firebase_instance_id");
    }

    public Task<String> getAppInstanceId() {
        return Tasks.forResult(app.installId("app_instance_id"));
    }

    public Task<Long> getSessionId() {
        // The value is fixed for this instance, while Firebase starts a new session after 30
        // minutes without activity.
        return Tasks.forResult(sessionId);
    }

    private void record(String call) {
        if (!enabled) {
            return;
        }
        String line = "[FirebaseAnalytics] " + call;
        LOG.add(line);
        System.out.println(line);
    }

    @SuppressWarnings("deprecation")
    private static String format(Bundle bundle) {
        StringBuilder text = new StringBuilder("{");
        if (bundle != null) {
            for (String key : new TreeSet<>(bundle.keySet())) {
                text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
            }
        }
        return text.append('}').toString();
    }
}
