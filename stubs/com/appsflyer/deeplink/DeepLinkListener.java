// Stand-in for the AppsFlyer SDK (com.appsflyer): the registry serves 6.13.0 at most, without AFAdRevenueData/MediationNetwork, and AppsFlyer's servers can't be had here.
package com.appsflyer.deeplink;

/**
 * Hears each deep link the app is opened with.
 */
public interface DeepLinkListener {

    void onDeepLinking(DeepLinkResult result);
}
