// Stand-in for the AppsFlyer SDK (com.appsflyer): the registry serves 6.13.0 at most, without AFAdRevenueData/MediationNetwork, and AppsFlyer's servers can't be had here.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppsFlyer's entry point. Events are recorded and printed ("[AppsFlyer] logEvent name {map}")
 * instead of sent, and every request succeeds, on the main looper. After start the conversion
 * listener gets the install's attribution: af_status from the System property "stub.af.status"
 * (default "Organic"), is_first_launch true only on the app's first start (kept in the app's
 * SharedPreferences), and for a non-organic install media_source and campaign from
 * "stub.af.media_source" / "stub.af.campaign" (defaults "network1" / "campaign1").
 * A deep link reaches the subscribed listener when {@link #openDeepLinkForTest} hands one.
 */
public class AppsFlyerLib {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static AppsFlyerLib instance;

    private final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<>());
    private AppsFlyerConversionListener conversionListener;
    private DeepLinkListener deepLinkListener;
    private DeepLinkResult pendingDeepLink;
    private String customerUserId;
    private boolean debugLog;

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    /**
     * Test switch: the app is opened with this link. Its click event holds "link" and the link's
     * query parameters.
     */
    public static void openDeepLinkForTest(String link) {
        JSONObject clickEvent = new JSONObject();
        try {
            Uri uri = Uri.parse(link);
            if (uri.isHierarchical()) {
                for (String name : uri.getQueryParameterNames()) {
                    clickEvent.put(name, uri.getQueryParameter(name));
                }
            }
            clickEvent.put("link", link);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        getInstance().deliverDeepLink(new DeepLinkResult(new DeepLink(clickEvent)));
    }

    /**
     * The events and ad revenues logged so far, each as "name {values}".
     */
    public List<String> loggedEventsForTest() {
        return new ArrayList<>(loggedEvents);
    }

    public String getSdkVersion() {
        // A fixed string, while the real library reports its own build.
        return "version: 6.15.0 (stand-in)";
    }

    /**
     * The id of this install, made on first use and kept in the app's SharedPreferences.
     */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = prefs(context);
        String uid = prefs.getString("AF_INSTALLATION", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new SecureRandom().nextLong());
            prefs.edit().putString("AF_INSTALLATION", uid).apply();
        }
        return uid;
    }

    /**
     * The Facebook attribution id from the Facebook app's provider; null without the Facebook app.
     */
    public String getAttributionId(Context context) {
        Uri provider = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
        try (Cursor cursor = context.getContentResolver().query(provider, new String[]{"aid"}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The store named by the manifest meta-data "AF_STORE", or null.
     */
    public String getOutOfStore(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("AF_STORE");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    /**
     * With debug log on, start and the conversion data are printed too.
     */
    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
        System.out.println("[AppsFlyer] setDebugLog " + debugLog);
    }

    /**
     * Only tunes what the SDK sends to its servers, which this stand-in doesn't reach.
     */
    public void setCollectAndroidID(boolean collect) {
    }

    /**
     * Only tunes how the SDK counts sessions on its servers, which this stand-in doesn't reach.
     */
    public void setMinTimeBetweenSessions(int seconds) {
    }

    /**
     * The dev key and context are dropped; the real library keeps the key and sends it with its
     * requests.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.conversionListener = conversionListener;
        return this;
    }

    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        Context app = context.getApplicationContext();
        // The library answers once its launch request has made its round trip, never within the call.
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            MAIN.post(() -> startAnswered(app, listener));
        }, "AppsFlyer-start").start();
    }

    private void startAnswered(Context app, AppsFlyerRequestListener listener) {
        SharedPreferences prefs = prefs(app);
        boolean firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();
        Map<String, Object> data = new HashMap<>();
        String status = System.getProperty("stub.af.status", "Organic");
        data.put("af_status", status);
        data.put("is_first_launch", firstLaunch);
        if (!"Organic".equals(status)) {
            data.put("media_source", System.getProperty("stub.af.media_source", "network1"));
            data.put("campaign", System.getProperty("stub.af.campaign", "campaign1"));
        }
        if (debugLog) {
            System.out.println("[AppsFlyer] start, customer user id " + customerUserId + ", conversion data " + data);
        }
        // Always success, and onConversionDataFail is never called; the real library calls onError
        // when the launch request fails, and its conversion data come from its servers.
        if (listener != null) {
            listener.onSuccess();
        }
        if (conversionListener != null) {
            conversionListener.onConversionDataSuccess(data);
        }
    }

    /**
     * Only recorded, and the listener always hears success; the real library sends the event and
     * can answer onError.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> values, AppsFlyerRequestListener listener) {
        record("logEvent", eventName + " " + (values == null ? "{}" : values));
        if (listener != null) {
            MAIN.post(listener::onSuccess);
        }
    }

    /**
     * Only recorded; the real library sends the revenue to its servers.
     */
    public void logAdRevenue(AFAdRevenueData adRevenueData, Map<String, Object> additionalParameters) {
        record("logAdRevenue", adRevenueData + " " + additionalParameters);
    }

    /**
     * Only a link handed by openDeepLinkForTest comes through; the real library answers each
     * launch, with a not-found status when the launch held no link.
     */
    public synchronized void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
        if (pendingDeepLink != null) {
            DeepLinkResult result = pendingDeepLink;
            pendingDeepLink = null;
            deliverDeepLink(result);
        }
    }

    /**
     * Hands the result to the subscribed listener, or keeps it until one subscribes.
     */
    private synchronized void deliverDeepLink(DeepLinkResult result) {
        if (deepLinkListener == null) {
            pendingDeepLink = result;
            return;
        }
        DeepLinkListener listener = deepLinkListener;
        MAIN.post(() -> listener.onDeepLinking(result));
    }

    private void record(String call, String line) {
        loggedEvents.add(line);
        System.out.println("[AppsFlyer] " + call + " " + line);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
    }
}
