/*
 * SFAnalytics calls init once per token, and each resulting instance is kept in a static map
 * shared by all threads. A single EventDispatcher, created on the first init, stores and uploads
 * events for every token. logEvent merges the DeviceInfo presets with the caller's properties and
 * stamps the event with the clock's time snapshot, the account id, the identify id and the device
 * id. It then hands the event to the dispatcher. Login and logout only change the account id in
 * UserSettings, and later events pick up that change.
 */
package com.sf.sdk.analytics;

import android.content.Context;

import com.sf.sdk.common.log.Logger;
import com.sf.sdk.device.AnalyticsValidator;
import com.sf.sdk.device.DeviceInfo;
import com.sf.sdk.queue.AnalyticsEvent;
import com.sf.sdk.queue.EventDispatcher;
import com.sf.sdk.storage.UserSettings;
import com.sf.sdk.timestamp.TimestampProvider;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's own event pipeline for one app id (token): user state, preset properties and event
 * building. Events are stored and posted in batches by the EventDispatcher all tokens share.
 */
public class AnalyticsInstance {

    /**
     * ConcurrentHashMap, so getInstance can read without the lock that init holds. Writes happen
     * only inside the synchronized init.
     */
    private static final Map<String, AnalyticsInstance> instances = new ConcurrentHashMap<>();
    /**
     * Set under the class lock in init. logEvent and onAccountDeleted read it without locking, and
     * they run only on instances created after it was set.
     */
    private static EventDispatcher dispatcher;

    final AnalyticsClock clock;
    private final UserSettings userSettings;
    private final DeviceInfo deviceInfo;
    private final TimestampProvider timestampProvider;

    private AnalyticsInstance(Context context, String token, String serverUrl) {
        // The clock is built first because DeviceInfo and TimestampProvider are both created from
        // it.
        clock = new AnalyticsClock(context, token, serverUrl);
        userSettings = new UserSettings(context, token);
        deviceInfo = DeviceInfo.getInstance(context, clock.timeZone());
        timestampProvider = new TimestampProvider(clock);
    }

    /**
     * Starts the pipeline of the token, or points a started one at the new server URL.
     */
    static synchronized AnalyticsInstance init(Context context, String token, String serverUrl) {
        AnalyticsInstance instance = instances.get(token);
        // A second init for the same token keeps the existing user settings and device info and
        // only changes the URL.
        if (instance != null) {
            instance.clock.setServerUrl(serverUrl);
            return instance;
        }
        // Keeps the application context, so the long-lived instance and dispatcher hold no
        // Activity.
        Context appContext = context.getApplicationContext();
        if (dispatcher == null) {
            // Created first: its store reads ServerClock, which loads the skip keys DeviceInfo needs.
            dispatcher = new EventDispatcher(appContext);
        }
        instance = new AnalyticsInstance(appContext, token, serverUrl);
        instances.put(token, instance);
        return instance;
    }

    /**
     * Null when no pipeline was started for the app id.
     */
    public static AnalyticsInstance getInstance(Context context, String appId) {
        // A null appId returns null before the lookup, because ConcurrentHashMap rejects null
        // keys.
        return appId == null ? null : instances.get(appId);
    }

    public void login(String accountId) {
        userSettings.setAccountId(accountId);
    }

    public void logout() {
        userSettings.setAccountId(null);
    }

    /**
     * Sends what is stored, then forgets the account and the identify id, so later events get a
     * new identity.
     */
    public void onAccountDeleted() {
        // Flushes first, so stored events, which already carry the old account id, are sent before
        // the identity is reset.
        dispatcher.flushToken(clock.getToken());
        logout();
        userSettings.setIdentifyId(null);
    }

    /**
     * Stores the event with the preset properties; custom properties override presets of the same
     * name. Dropped while opted out or disabled, or when the name or a property is invalid.
     */
    public void logEvent(String eventName, JSONObject properties) {
        if (userSettings.isOptOut() || !userSettings.isEnabled()) {
            return;
        }
        if (AnalyticsValidator.isInvalidName(eventName) || !AnalyticsValidator.isValidProperties(properties)) {
            Logger.w("SFSDK", "Analytics ==> Event dropped, invalid name or properties: " + eventName);
            return;
        }
        try {
            // Starts from a new object built from the presets, so the merge below never writes
            // into DeviceInfo's properties.
            JSONObject props = new JSONObject(deviceInfo.getProperties());
            if (properties != null) {
                for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
                    String key = it.next();
                    props.put(key, properties.get(key));
                }
            }
            // getOrCreateIdentifyId makes a new id when none is stored, so the first event after
            // onAccountDeleted gets a fresh identity. The pause flag is captured per event, at
            // save time.
            dispatcher.saveEvent(new AnalyticsEvent(clock.getToken(), eventName, timestampProvider.snapshot(),
                    userSettings.getAccountId(), userSettings.getOrCreateIdentifyId(), deviceInfo.getDeviceId(),
                    props, userSettings.isPausePost()));
        } catch (JSONException e) {
            Logger.w("SFSDK", "Analytics ==> Event dropped: " + e.getMessage());
        }
    }
}
