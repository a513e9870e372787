// Stand-in for the ThinkingData SDK 3.x (cn.thinkingdata.analytics): not served by the registry.
package cn.thinkingdata.analytics;

import org.json.JSONObject;

/**
 * The properties the SDK adds to every event by itself.
 */
public class TDPresetProperties {

    private final JSONObject properties;

    TDPresetProperties(JSONObject properties) {
        this.properties = properties;
    }

    public JSONObject toEventPresetProperties() {
        return properties;
    }
}
