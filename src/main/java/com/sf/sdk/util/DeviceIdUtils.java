/*
 * Holds this install's ids in preferences and static fields. getDeviceId resolves the device id
 * lazily, trying the cached field, then preferences, then the Android id, then a random UUID, and
 * saves what it found. initDeviceId warms that and then fills the advertising id from the store
 * platform. The visitor id falls back to the device id until saveVisitorId stores one.
 */
package com.sf.sdk.util;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.sf.sdk.app.ApplicationHolder;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.platform.SFPlatformImpl;

import java.util.UUID;

/**
 * Ids of this install: the device id (made once and kept), the advertising id (read at start-up)
 * and the visitor id of the visitor login (the device id until a visitor login saves another).
 */
public class DeviceIdUtils {

    private static final String KEY_DEVICE_ID = "sf.device.id";
    private static final String KEY_VISITOR_ID = "sf.visitor.id";
    private static String deviceId;
    /**
     * volatile because initDeviceId writes it on a worker thread while others read it; it starts
     * as "" so readers never get null.
     */
    private static volatile String advertisingId = "";

    /**
     * Runs on a worker thread, as the advertising id look-up blocks.
     */
    public static void initDeviceId(Application app) {
        // Resolves and saves the device id first, so it exists even when the advertising id
        // look-up fails.
        getDeviceId();
        try {
            String id = SFPlatformImpl.getInstance().getStorePlatform().getAdvertisingId(app);
            if (id != null) {
                advertisingId = id;
            }
        } catch (Throwable e) {
            Logger.w("SFSDK", "Failed to get the advertising id: " + e);
        }
    }

    /**
     * The Android id on first use, or a random id where there is none; kept in the preferences.
     */
    public static synchronized String getDeviceId() {
        // Synchronized so two threads cannot each make and save a different random id.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = PreferenceUtils.getString(KEY_DEVICE_ID);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getAndroidId(ApplicationHolder.getApplication());
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = generateVisitorId();
                }
                // Saved only when newly made, so later runs reuse this value from preferences.
                PreferenceUtils.putString(KEY_DEVICE_ID, deviceId);
            }
        }
        return deviceId;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * "" until initDeviceId has read it.
     */
    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static String getVisitorId() {
        String visitorId = PreferenceUtils.getString(KEY_VISITOR_ID);
        return TextUtils.isEmpty(visitorId) ? getDeviceId() : visitorId;
    }

    public static String generateVisitorId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static void saveVisitorId(String visitorId) {
        PreferenceUtils.putString(KEY_VISITOR_ID, visitorId);
    }
}
