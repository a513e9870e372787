// Stand-in for the AppsFlyer SDK (com.appsflyer): the registry serves 6.13.0 at most, without AFAdRevenueData/MediationNetwork, and AppsFlyer's servers can't be had here.
package com.appsflyer;

/**
 * The mediation platform an ad revenue came through, with AppsFlyer's name for it.
 */
public enum MediationNetwork {
    /**
     * This stub defines only three of the SDK's mediation networks.
     */
    APPLOVIN_MAX("applovinmax"),
    GOOGLE_ADMOB("googleadmob"),
    CUSTOM_MEDIATION("customMediation");

    private final String value;

    MediationNetwork(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
