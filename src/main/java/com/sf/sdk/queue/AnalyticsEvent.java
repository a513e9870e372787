/*
 * Immutable value for one queued event. EventDispatcher reads the package-private token and
 * ignored fields directly, and toJson builds the JSON object that is stored and posted.
 */
package com.sf.sdk.queue;

import com.sf.sdk.timestamp.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event of the SDK's own pipeline as EventDispatcher stores and posts it. The token must be
 * the same String instance as the config's token, since the dispatcher's handlers match tokens
 * by reference.
 */
public class AnalyticsEvent {
    final String token;

    /**
     * Set while posting is paused: the event is stored but triggers no send.
     */
    final boolean ignored;

    private final String name;
    private final Timestamp time;
    private final String accountId;
    private final String identifyId;
    private final String deviceId;
    private final JSONObject properties;

    public AnalyticsEvent(String token, String name, Timestamp time, String accountId, String identifyId,
                          String deviceId, JSONObject properties, boolean ignored) {
        // The properties object is kept as passed, not copied, so later changes by the caller show
        // up in toJson.
        this.token = token;
        this.name = name;
        this.time = time;
        this.accountId = accountId;
        this.identifyId = identifyId;
        this.deviceId = deviceId;
        this.properties = properties;
        this.ignored = ignored;
    }

    /**
     * A new object on every call; a missing account id or zone offset is left out.
     */
    public JSONObject toJson() throws JSONException {
        // Each call builds a fresh outer object, but properties goes in as the same object the
        // event holds.
        JSONObject json = new JSONObject();
        json.put("event_name", name);
        json.put("event_time", time.format());
        json.putOpt("zone_offset", time.toMillis());
        json.putOpt("account_id", accountId);
        json.put("identify_id", identifyId);
        json.put("device_id", deviceId);
        json.put("properties", properties);
        return json;
    }
}
