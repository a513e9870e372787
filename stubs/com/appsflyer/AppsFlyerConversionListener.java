// Stand-in for the AppsFlyer SDK (com.appsflyer): the registry serves 6.13.0 at most, without AFAdRevenueData/MediationNetwork, and AppsFlyer's servers can't be had here.
package com.appsflyer;

import java.util.Map;

/**
 * Hears the install attribution (conversion data) after start.
 */
public interface AppsFlyerConversionListener {

    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
