// Stand-in for Amazon Publisher Services (com.amazon.device.ads): not served by the registry, and its ad service can't be had here.
package com.amazon.device.ads;

import android.content.Context;

/**
 * Registers the app with APS; bid requests need it done first. A registration is printed
 * ("[APS] app ... registered").
 */
public class AdRegistration {

    private static AdRegistration instance;

    private final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    /**
     * The context is ignored here, whereas APS needs it to initialize.
     */
    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new AdRegistration(appKey);
            System.out.println("[APS] app " + appKey + " registered");
        }
        return instance;
    }

    static synchronized boolean isInitialized() {
        return instance != null;
    }

    /**
     * Only tells APS's creatives which MRAID versions the app renders; no creative is rendered here.
     */
    public static void setMRAIDSupportedVersions(String[] versions) {
    }

    /**
     * Only tells APS's creatives how MRAID is rendered; no creative is rendered here.
     */
    public static void setMRAIDPolicy(MRAIDPolicy policy) {
    }
}
