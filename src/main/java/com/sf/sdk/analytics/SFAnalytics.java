/*
 * Holds one AnalyticsInstance in a volatile static field. The synchronized init sets it, and the
 * other methods read it without locking and do nothing while it is null. setServerUrl is the same
 * call as init.
 */
package com.sf.sdk.analytics;

import android.content.Context;

import com.sf.sdk.data.SFAdRevenue;
import com.sf.sdk.receiver.AnalyticsReceiver;

/**
 * Static entry of the SDK's own event pipeline, keyed by the app key. Every call before init is
 * ignored.
 */
public class SFAnalytics {

    /**
     * Name of the event that carries SFAdRevenue.get().
     */
    private static final String EVENT_AD_REVENUE = "sdk_ad_revenue";

    private static volatile AnalyticsInstance instance;

    /**
     * Starts the pipeline, posting to the API server URL; a later call only changes the URL. The
     * first call also registers AnalyticsReceiver, which feeds broadcast events into it.
     */
    public static synchronized void init(Context context, String apiKey, String apiUrl) {
        // first is computed under the class lock, so the receiver is registered only once even
        // when two threads call init together.
        boolean first = instance == null;
        // If a later call uses a different apiKey, this field switches to that key's pipeline,
        // while the earlier pipeline stays in AnalyticsInstance's map.
        instance = AnalyticsInstance.init(context, apiKey, apiUrl);
        if (first) {
            AnalyticsReceiver.register(context.getApplicationContext());
        }
    }

    /**
     * Points later uploads at a new API server URL, starting the pipeline if needed.
     */
    public static void setServerUrl(Context context, String apiKey, String apiUrl) {
        init(context, apiKey, apiUrl);
    }

    public static void login(String uid) {
        if (instance != null) {
            instance.login(uid);
        }
    }

    public static void logout() {
        if (instance != null) {
            instance.logout();
        }
    }

    public static void trackAdRevenue(SFAdRevenue adRevenue) {
        if (instance != null) {
            // A null adRevenue throws NullPointerException here once the pipeline is started. Its
            // get() result is validated and merged like the properties of any other event.
            instance.logEvent(EVENT_AD_REVENUE, adRevenue.get());
        }
    }
}
