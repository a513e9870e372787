/*
 * Collects analytics identity and property data through setters and turns it into a JSON string
 * with toJson. Callers fill the fields first and read the result afterward. Nothing else reads the
 * fields.
 */
package com.sf.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SFThinkingData {

    private String sdkVersion;
    private String distinctId;
    private String deviceId;
    private String localRegion;
    private JSONObject superProperties;
    private JSONObject presetProperties;

    /**
     * Android's JSONObject.put with a null value removes the key, so any field never set is left
     * out of the output rather than written as null. The two JSONObject fields are nested as
     * objects, not as strings.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sdkVersion", sdkVersion);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("distinctId", distinctId);
            jsonObject.put("localRegion", localRegion);
            jsonObject.put("superProperties", superProperties);
            jsonObject.put("presetProperties", presetProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDistinctId(String distinctId) {
        this.distinctId = distinctId;
    }

    public void setLocalRegion(String localRegion) {
        this.localRegion = localRegion;
    }

    public void setPresetProperties(JSONObject presetProperties) {
        this.presetProperties = presetProperties;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSuperProperties(JSONObject superProperties) {
        this.superProperties = superProperties;
    }
}
