/*
 * AnalyticsInstance builds one of these per token and exposes it through forToken. Flush interval
 * and batch size are read from DeviceSettings once, at construction. The server URL can still
 * change through setServerUrl when the pipeline is initialised again. The remaining getters return
 * fixed answers: one URL, no local-only mode, no thrown errors and no retries.
 */
package com.sf.sdk.analytics;

import android.content.Context;

import com.sf.sdk.storage.DeviceSettings;

import java.util.TimeZone;

/**
 * Upload settings of one token of the SDK's own pipeline: where and how often EventDispatcher
 * posts its stored events, and the zone of the event times.
 */
public class AnalyticsClock {

    /**
     * Path of the event upload under the API server URL.
     */
    private static final String REPORT_PATH = "/analytics/report";

    private final String token;
    private final int flushInterval;
    private final int batchSize;
    /**
     * volatile, so a URL changed by setServerUrl is seen by readers on other threads without
     * locking.
     */
    private volatile String serverUrl;

    AnalyticsClock(Context context, String token, String serverUrl) {
        DeviceSettings settings = new DeviceSettings(context);
        this.token = token;
        // Read once here, so later changes to DeviceSettings do not reach this clock.
        this.flushInterval = settings.getFlushInterval();
        this.batchSize = settings.getFlushSize();
        this.serverUrl = serverUrl;
    }

    /**
     * Null when no pipeline was started for the token; the dispatcher then stops sending for it.
     */
    public static AnalyticsClock forToken(Context context, String token) {
        AnalyticsInstance instance = AnalyticsInstance.getInstance(context, token);
        return instance == null ? null : instance.clock;
    }

    void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        // Plain concatenation, so a server URL that ends in a slash gives "//analytics/report".
        return serverUrl + REPORT_PATH;
    }

    /**
     * No alternate URL is configured, so the main one is always used.
     */
    public boolean useAlternateUrl() {
        return false;
    }

    public String getAlternateUrl() {
        return getUrl();
    }

    public int getFlushInterval() {
        return flushInterval;
    }

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Events are posted, not only kept on the device.
     */
    public boolean isLocalOnly() {
        return false;
    }

    public boolean isThrowOnError() {
        return false;
    }

    /**
     * False, so an event whose immediate post failed is stored for a later batch.
     */
    public boolean isRetryable() {
        return false;
    }

    /**
     * Any connected network type may carry uploads.
     */
    public boolean allowsNetwork(String networkType) {
        // Only the exact string "NONE" blocks uploads; any other value, including null, allows
        // them.
        return !"NONE".equals(networkType);
    }

    public TimeZone timeZone() {
        return TimeZone.getDefault();
    }
}
