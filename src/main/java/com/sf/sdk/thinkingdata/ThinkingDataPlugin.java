/*
 * Analytics plugin that starts the TDAnalytics SDK with the app id and server URL from
 * SdkManager's config, then forwards events to it through track. initialize clears the initialized
 * flag, and until the flag is set again, addCommonProperties hands events to queueEventAsync.
 * After a successful start, executeTasks is called and a timing event is queued. The SDK's login
 * state follows setUserId, onLogout and logAccountDeleted.
 */
package com.sf.sdk.thinkingdata;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.thinkingdata.analytics.TDAnalytics;
import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import com.sf.sdk.SFRequestListener;
import com.sf.sdk.analytics.BaseAnalytics;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFThinkingData;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.session2.TimeSpan;
import com.sf.sdk.startup.DeferredRunner;
import com.sf.sdk.util.DeviceIdUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ThinkingDataPlugin extends BaseAnalytics {

    /**
     * Reads the SDK's device id, distinct id, region, super properties and preset properties into
     * one SFThinkingData. It is called only after init and setSuperProperties, so the super
     * properties already include android_id.
     */
    private SFThinkingData buildEventData() {
        SFThinkingData data = new SFThinkingData();
        data.setSdkVersion("3.0.3");
        data.setDeviceId(TDAnalytics.getDeviceId());
        data.setDistinctId(TDAnalytics.getDistinctId());
        data.setLocalRegion(TDAnalytics.getLocalRegion());
        data.setSuperProperties(TDAnalytics.getSuperProperties());
        data.setPresetProperties(TDAnalytics.getPresetProperties().toEventPresetProperties());
        return data;
    }

    @Override
    public void initialize(Context context, String pluginName) {
        super.initialize(context, pluginName);

        initialized = false;
        if (! SdkManager.getInstance().isThinkingDataEnabled()) {
            Logger.w("SFSDK", "ThinkingData analytic plugin is not enabled.");
            return;
        }

        long startTime = SystemClock.elapsedRealtime();
        // DeferredRunner stays disabled while the SDK starts and is re-enabled only at the end of
        // a successful start.
        DeferredRunner.setEnabled(false);

        String appId = SdkManager.getInstance().getConfigStore().getThinkingAppId();
        String serverUrl = SdkManager.getInstance().getConfigStore().getThinkingServerUrl();

        // TextUtils.isEmpty covers both null and "". The plugin is marked inactive, and
        // initialized stays false.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(serverUrl)) {
            active = false;
            Logger.e("SFSDK", "ThinkingData appId and serverUrl is null or empty.");
            return;
        }

        Logger.i("SFSDK", "ThinkingData appId:" + appId + ", serverUrl:" + serverUrl);

        TDAnalytics.enableLog(SFPlatformImpl.getInstance().isDebugMode());
        TDAnalytics.init(TDConfig.getInstance(context, appId, serverUrl));

        // Failures while reading the Android id or building the JSON are swallowed, so the start
        // continues without that super property.
        try {
            Map<String, String> properties = new HashMap<>();
            properties.put("android_id", DeviceIdUtils.getAndroidId(context));
            TDAnalytics.setSuperProperties(new JSONObject(properties));
        } catch (Exception ignored) {
            // nothing to do
        }

        // bit mask of the auto-tracked event types
        TDAnalytics.enableAutoTrack(63);

        SFThinkingData data = buildEventData();
        SdkManager.getInstance().setThinkingData(data);
        Logger.i("SFSDK", "ThinkingData: " + data.toJson());
        // Set before executeTasks, so any addCommonProperties call from here on tracks its event
        // directly instead of queuing it.
        initialized = true;
        DeferredRunner.setEnabled(true);
        Logger.i("SFSDK", "ThinkingData init successfully.");

        executeTasks();

        // elapsedRealtime is monotonic, so wall-clock changes cannot distort the duration; a 42 ms
        // start is reported as "42ms".
        long endTime = SystemClock.elapsedRealtime();
        long elapsedTime = endTime - startTime;
        Map<String, Object> params = new HashMap<>();
        params.put("success", true);
        params.put("plugin", pluginName);
        params.put("content", data.toJson());
        params.put("time_interval", elapsedTime + "ms");
        queueEvent("ThinkingData", "sdk_thinking_success", params);
    }

    /**
     * Touching TDAnalytics.sInstances forces the class to load. If the library is absent, the
     * resulting NoClassDefFoundError is an Error, not an Exception, which is why Throwable is
     * caught and false is returned.
     */
    @Override
    public boolean isInstalled() {
        boolean ok;
        try {
            Map<String, ThinkingAnalyticsSDK> instances = TDAnalytics.sInstances;
            ok = true;
        }
        catch (Throwable ignored) {
            ok = false;
        }
        return ok;
    }

    @Override
    public void onLogout() {
        super.onLogout();
        TDAnalytics.logout();
    }

    @Override
    public void setDebugMode(boolean enabled) {
        super.setDebugMode(enabled);
        TDAnalytics.enableLog(enabled);
    }

    /**
     * A null or empty uid logs the SDK user out; any other value logs in under that id.
     */
    @Override
    public void setUserId(String uid) {
        super.setUserId(uid);
        if (TextUtils.isEmpty(uid))
            TDAnalytics.logout();
        else
            TDAnalytics.login(uid);
    }

    @Override
    public void logAccountDeleted(TimeSpan timeSpan) {
        super.logAccountDeleted(timeSpan);
        TDAnalytics.logout();
    }

    /**
     * Returns without calling the listener when the plugin is disabled. Before init, the event
     * goes to queueEventAsync under platformName. Otherwise the base step runs first, then data is
     * wrapped in a JSONObject and tracked. Any exception reports onFailed with code -1 and the
     * exception message.
     */
    @Override
    public void addCommonProperties(String eventName, Map data, SFRequestListener listener) {
        if (! SdkManager.getInstance().isThinkingDataEnabled()) {
            return;
        }

        if (! initialized) {
            queueEventAsync(platformName, eventName, data, listener);
            return;
        }

        super.addCommonProperties(eventName, data, listener);
        try {
            TDAnalytics.track(eventName, new JSONObject(data));
            Logger.i("SFSDK", "ThinkingData event " + eventName + " uploaded successfully.");
            if (listener != null) listener.onSuccess();
        } catch (Exception e) {
            Logger.e("SFSDK", "ThinkingData event " + eventName + " uploaded failed.\n" + e.getMessage());
            e.printStackTrace();
            if (listener != null) listener.onFailed(-1, e.getMessage());
        }
    }
}
