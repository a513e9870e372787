/*
 * Reads and writes device-wide SDK values in the PreferenceStore that has no token, giving null
 * for an unset device ID and 15000 and 20 for flush interval and size when none is stored.
 */
package com.sf.sdk.storage;

import android.content.Context;

public class DeviceSettings {

    private final PreferenceStore prefs;

    public DeviceSettings(Context context) {
        prefs = new PreferenceStore(context);
    }

    public String getDeviceId() {
        return prefs.getString("device_id");
    }

    public void setDeviceId(String deviceId) {
        prefs.putString("device_id", deviceId);
    }

    public int getFlushInterval(){
        return prefs.getInt("flush_interval", 15000);
    }

    public int getFlushSize(){
        return prefs.getInt("flush_size", 20);
    }
}
