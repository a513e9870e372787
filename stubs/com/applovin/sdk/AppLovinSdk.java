// Stand-in for AppLovin MAX (com.applovin): the ad service can't be had here, so ads load plainly and the game's callbacks run.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The SDK instance. Initialization completes at once on the main looper; the user's country is the
 * one of the device's locale. What the app asks of AppLovin is recorded in {@link #LOG} and printed,
 * one line each, e.g. "[AppLovin] BANNER YOUR_BANNER_AD_UNIT_ID loaded".
 */
public class AppLovinSdk {

    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    /**
     * The configuration is ignored and the callback comes on the next main-looper turn; the real
     * SDK initializes with its servers, which also supply the country code.
     */
    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        MAIN.post(() -> {
            record("initialized");
            listener.onSdkInitialized(new AppLovinSdkConfiguration(Locale.getDefault().getCountry()));
        });
    }

    public static void record(String call) {
        String line = "[AppLovin] " + call;
        LOG.add(line);
        System.out.println(line);
    }

    public interface SdkInitializationListener {

        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
