// Stand-in for AppLovin MAX (com.applovin): the ad service can't be had here, so ads load plainly and the game's callbacks run.
package com.applovin.sdk;

/**
 * Settings of the SDK instance.
 */
public class AppLovinSdkSettings {

    private String userIdentifier;

    AppLovinSdkSettings() {
    }

    /**
     * Only the SDK's own logging, of which this stand-in has none.
     */
    public void setVerboseLogging(boolean verboseLogging) {
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
        AppLovinSdk.record("user identifier " + userIdentifier);
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }
}
