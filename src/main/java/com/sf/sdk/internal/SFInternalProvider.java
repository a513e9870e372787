/*
 * Forwards ad revenue and impression data held in an SFAdRevenue to analytics back ends.
 * logAdRevenue maps the platform string to an AppsFlyer MediationNetwork and reports revenue with
 * country, unit, format and placement extras. trackAdImpression logs a Firebase "ad_impression"
 * event, and trackAdRevenue hands the object to SFAnalytics. The first two print and swallow any
 * exception, so a bad record never reaches the caller.
 */
package com.sf.sdk.internal;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AFAdRevenueData;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.MediationNetwork;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sf.sdk.analytics.SFAnalytics;
import com.sf.sdk.app.ApplicationHolder;
import com.sf.sdk.data.SFAdRevenue;

import java.util.HashMap;

public class SFInternalProvider {

    /**
     * Resolves a platform name in three passes: a case-insensitive match against each constant's
     * getValue(), then valueOf on the upper-cased name, then substring checks if valueOf throws.
     * For example "applovin_x" matches neither, valueOf throws, and the "APPLOVIN" check yields
     * APPLOVIN_MAX; null or empty returns CUSTOM_MEDIATION at once.
     */
    private static MediationNetwork getMediationNetwork(String platform) {
        MediationNetwork network = null;
        if (TextUtils.isEmpty(platform)) {
            return MediationNetwork.CUSTOM_MEDIATION;
        }

        String tmp = platform.toUpperCase();
        try {
            for (MediationNetwork networkTmp : MediationNetwork.values()) {
                if (platform.equalsIgnoreCase(networkTmp.getValue())) {
                    return networkTmp;
                }
            }

            network = MediationNetwork.valueOf(tmp);
        } catch (Exception e) {
            // Order matters: a name containing both MAX and GOOGLE resolves to APPLOVIN_MAX
            // because this test runs first, and anything unrecognised falls back to
            // CUSTOM_MEDIATION.
            if (tmp.contains("APPLOVIN") || tmp.contains("MAX")) {
                network = MediationNetwork.APPLOVIN_MAX;
            } else if (tmp.contains("GOOGLE") || tmp.contains("ADMOB")) {
                network = MediationNetwork.GOOGLE_ADMOB;
            } else {
                network = MediationNetwork.CUSTOM_MEDIATION;
            }
        }
        return network;
    }

    // 统计广告收入
    public static void logAdRevenue(SFAdRevenue adRevenue) {
        try {
            MediationNetwork network = getMediationNetwork(adRevenue.getPlatform());
            AFAdRevenueData afAdRevenueData = new AFAdRevenueData(adRevenue.getNetworkName(), network, adRevenue.getCurrency(), adRevenue.getRevenue());
            HashMap<String, Object> additionalParamsMap = new HashMap<String, Object>();
            additionalParamsMap.put("country", adRevenue.getCountry());
            additionalParamsMap.put("ad_unit", adRevenue.getAdUnitId());
            additionalParamsMap.put("ad_type", adRevenue.getAdFormat());
            additionalParamsMap.put("placement", adRevenue.getPlacement());
            AppsFlyerLib.getInstance().logAdRevenue(afAdRevenueData, additionalParamsMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 统计广告展示
    public static void trackAdImpression(SFAdRevenue adRevenue) {
        try {
            Application app = ApplicationHolder.getApplication();
            Bundle params = new Bundle();
            params.putString("ad_platform", adRevenue.getPlatform());
            params.putString("ad_source", adRevenue.getNetworkName());
            params.putString("ad_unit_name", adRevenue.getAdUnitId());
            params.putString("ad_format", adRevenue.getAdFormat());
            // Revenue goes in as a double under "value", paired with "currency", so the event
            // carries a monetary amount rather than a count.
            params.putDouble("value", adRevenue.getRevenue());
            params.putString("currency", adRevenue.getCurrency());
            FirebaseAnalytics.getInstance(app).logEvent("ad_impression", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the two methods above there is no try/catch, so any exception from SFAnalytics
     * propagates to the caller.
     */
    public static void trackAdRevenue(SFAdRevenue adRevenue) {
        SFAnalytics.trackAdRevenue(adRevenue);
    }
}
