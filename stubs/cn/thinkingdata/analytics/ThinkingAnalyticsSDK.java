// Stand-in for the ThinkingData SDK 3.x (cn.thinkingdata.analytics): not served by the registry.
package cn.thinkingdata.analytics;

import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One project's tracker, kept in memory: its ids, super properties and the events tracked, each
 * printed as "[ThinkingData] track name {props}" instead of being sent to the server.
 */
public class ThinkingAnalyticsSDK {

    final TDConfig config;
    /**
     * Random on every new instance and so on every launch, unlike the SDK, which keeps its device
     * and distinct ids stored between launches.
     */
    final String deviceId = UUID.randomUUID().toString();
    final String distinctId = UUID.randomUUID().toString();
    final JSONObject superProperties = new JSONObject();
    final List<JSONObject> events = new ArrayList<>();
    String accountId;

    ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
    }

    JSONObject presetProperties() {
        JSONObject preset = new JSONObject();
        try {
            preset.put("#device_id", deviceId);
            preset.put("#bundle_id", config.context.getPackageName());
            preset.put("#os", "Android");
            preset.put("#os_version", Build.VERSION.RELEASE);
            preset.put("#device_model", Build.MODEL);
            preset.put("#manufacturer", Build.MANUFACTURER);
            preset.put("#system_language", Locale.getDefault().getLanguage());
            preset.put("#zone_offset", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return preset;
    }

    /**
     * The events tracked so far, each with #event_name, #account_id, #distinct_id, #time and properties.
     */
    public synchronized List<JSONObject> eventsForTest() {
        return new ArrayList<>(events);
    }

    /**
     * Records the event with the super properties under the given ones.
     */
    synchronized void track(String eventName, JSONObject properties) {
        try {
            JSONObject props = new JSONObject(superProperties.toString());
            if (properties != null) {
                merge(props, properties);
            }
            JSONObject event = new JSONObject();
            event.put("#event_name", eventName);
            event.put("#account_id", accountId);
            event.put("#distinct_id", distinctId);
            event.put("#time", System.currentTimeMillis());
            event.put("properties", props);
            events.add(event);
            System.out.println("[ThinkingData] track " + eventName + " " + props);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts each key of from into into, over what into had.
     */
    static void merge(JSONObject into, JSONObject from) {
        try {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                into.put(key, from.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
