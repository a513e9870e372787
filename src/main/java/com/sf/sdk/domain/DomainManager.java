/*
 * Chooses the SDK's API server in two stages. init reads a JSON object of domain configs from the
 * config store and requests a route map for each entry. The first callback whose DomainConfig then
 * has domains wins: it becomes the SdkManager config, is passed to the consumer and is saved, and
 * later callbacks are ignored. useCachedRoutes probes the API URL of every domain in the current
 * config, and the first successful probe sets the current domain id, the server URLs and the
 * analytics server. Both stages count callbacks against the number of requests sent, so a failure
 * event fires once, after every request has answered without success. All state lives in static
 * volatile fields shared by init and the synchronized result handlers.
 */
package com.sf.sdk.domain;

import android.os.SystemClock;

import com.sf.sdk.SFConsumer;
import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.api.Callback;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.net.ConfigApi;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.platform.SdkHelper;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.session2.DomainConfig;
import com.sf.sdk.session2.ServerUrls;
import com.sf.sdk.util.PingUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Api domain manager.
 */
public class DomainManager {

    /**
     * Start of the current init run, read by reportConfigResult to compute cost_ms.
     */
    private static volatile long startTime;
    private static volatile boolean configDone;
    /**
     * Set by init and cleared when a config succeeds or every request has failed; ensureLoaded
     * reads it with configDone so it does not start a second load.
     */
    private static volatile boolean configLoading;
    private static volatile int configCallbacks;
    private static volatile int configTotal;
    /**
     * Kept so ensureLoaded can restart a load with the same consumer.
     */
    private static volatile SFConsumer configConsumer;

    /**
     * Set by the first successful probe; later probe successes are ignored.
     */
    private static volatile boolean routed;
    private static volatile int routeCallbacks;
    private static volatile int routeTotal;

    public static void useCachedRoutes() {
        DomainConfig domainConfig = SdkManager.getInstance().getDomainConfig();
        if (domainConfig != null && domainConfig.hasDomains()) {
            final Map<String, ServerUrls> domains = domainConfig.getDomains();
            // The counters are reset before any probe is sent, so onRouteResult compares against
            // this round's total.
            routeCallbacks = 0;
            routeTotal = domains.size();
            routed = false;
            for (Map.Entry<String, ServerUrls> urls : domains.entrySet()) {
                routeDomain(urls.getKey(), urls.getValue());
            }
        }
    }

    private static void requestRouteMap(final DomainConfig config) {
        ConfigApi.fetchRouteMap(config.getUrl(), new Callback() {
            @Override
            public void onSuccess(Object obj) {
                handleRouteMap((Map) obj);
            }

            @Override
            public void onFailed(int code, String error) {
                // A failed fetch still counts toward configTotal, so the failure report can fire
                // once every request has answered.
                onConfigResult(config);
            }

            private void handleRouteMap(final Map map) {
                // The fetched map is stored in the config; onConfigResult then checks whether it
                // produced any domains.
                config.setDomains(map);
                onConfigResult(config);
            }
        });
    }

    private static void routeDomain(final String domainId, final ServerUrls serverUrls) {
        ConfigApi.probe(serverUrls.getApiUrl(), new Callback() {
            @Override
            public void onSuccess(Object obj) {
                handleJson((JSONObject) obj);
            }

            @Override
            public void onFailed(int code, String error) {
                onRouteResult(domainId, serverUrls, false);
            }

            private void handleJson(JSONObject json) {
                // The probe body is not inspected; any successful reply counts as reachable.
                onRouteResult(domainId, serverUrls, true);
            }
        });
    }

    /**
     * Does nothing while a load is running or after one has succeeded; after a load in which every
     * request failed, it starts again with the last consumer.
     */
    public static void ensureLoaded() {
        if (!configLoading && !configDone) {
            init(configConsumer);
        }
    }

    public static void init(SFConsumer consumer) {
        configConsumer = consumer;
        try {
            String configJson = SdkManager.getInstance().getConfigStore().getSdkDomainConfig();
            // Parsing happens before any state is reset, so an unreadable stored config leaves the
            // flags unchanged and sends no request.
            final JSONObject config = new JSONObject(configJson);
            configCallbacks = 0;
            // One route-map request per top-level key; e.g. with three keys, the failure report
            // waits for three callbacks.
            configTotal = config.length();
            configDone = false;
            configLoading = true;
            startTime = SystemClock.elapsedRealtime();
            Iterator<String> iterator = config.keys();
            // Stops sending requests if a callback has already completed the config while this
            // loop runs.
            while (iterator.hasNext() && !configDone) {
                String key = iterator.next();
                String value = config.getString(key);
                DomainConfig domainConfig = new DomainConfig(key, value);
                requestRouteMap(domainConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the class, so the counter increment and the first-success check run
     * atomically across concurrent probe callbacks.
     */
    private static synchronized void onRouteResult(String domainId, ServerUrls serverUrls, boolean success) {
        routeCallbacks++;
        if (!routed) {
            if (success) {
                routed = true;
                Logger.i("", "Sdk domain routing has been requested successfully.");
                DomainConfig domainConfig = SdkManager.getInstance().getDomainConfig();
                if (domainConfig != null) {
                    domainConfig.setCurrentId(domainId);
                }
                SdkManager.getInstance().setServerUrls(serverUrls);
                SFPlatformImpl.getInstance().initAnalyticsServer(serverUrls);
                reportRouteResult(domainId, serverUrls.getApiUrl(), true);
            } else if (routeCallbacks == routeTotal) {
                reportRouteResult(domainId, serverUrls.getApiUrl(), false);
            }
        }
    }

    private static void reportConfigResult(String domainId, String url, boolean success) {
        // Measured from init's startTime, so it covers the whole load up to this result.
        long delta = SystemClock.elapsedRealtime() - startTime;
        Map<String, Object> props = new HashMap<>();
        props.put("success", success);
        props.put("cost_ms", delta + "");
        if (success) {
            props.put("domain_id", domainId);
            props.put("http_url", url);
            AnalyticsManager.getInstance().trackEvent("sdk_domain_config", props, null);
        } else {
            AnalyticsManager.getInstance().trackEvent("sdk_domain_config_failed", props, null);
        }
    }

    private static void reportRouteResult(String domainId, final String apiUrl, boolean success) {
        Map<String, Object> props = new HashMap<>();
        props.put("success", success);
        if (success) {
            props.put("domain_id", domainId);
            props.put("http_url", apiUrl);
            AnalyticsManager.getInstance().trackEvent("sdk_domain_route", props, null);
            // The ping runs on a worker pool thread, not on the thread that delivered the probe
            // callback.
            AppExecutors.executeOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    PingUtils.pingUrlHost(apiUrl);
                }
            });
        } else {
            AnalyticsManager.getInstance().trackEvent("sdk_domain_route_failed", props, null);
        }
    }

    /**
     * Takes the same class lock as onRouteResult.
     */
    private static synchronized void onConfigResult(DomainConfig config) {
        configCallbacks++;
        if (!configDone) {
            // A config counts as good when its route map gave it domains; the first such config
            // wins even if other requests are still pending.
            if (config != null && config.hasDomains()) {
                configDone = true;
                configLoading = false;
                Logger.i("", "Sdk domain config has been requested successfully.");
                SdkManager.getInstance().setDomainConfig(config);
                if (configConsumer != null) {
                    // The consumer runs while the class lock is held, before the config is saved.
                    configConsumer.accept(config);
                }
                SdkHelper.saveDomainConfig(config);
                reportConfigResult(config.getId(), config.getUrl(), true);
            } else if (config != null && configCallbacks == configTotal) {
                configLoading = false;
                reportConfigResult(config.getId(), config.getUrl(), false);
            }
        }
    }

}
