// Stand-in for the AppsFlyer SDK (com.appsflyer): the registry serves 6.13.0 at most, without AFAdRevenueData/MediationNetwork, and AppsFlyer's servers can't be had here.
package com.appsflyer.attribution;

/**
 * Hears whether a request (start, an event) reached AppsFlyer.
 */
public interface AppsFlyerRequestListener {

    void onSuccess();

    void onError(int code, String message);
}
