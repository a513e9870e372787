/*
 * Static helpers for event records. They format a Date with millisecond precision in a chosen
 * zone, turn a zone's UTC offset into fractional hours, and cut strings to a maximum length. They
 * also build random digit strings and read the Android id or a HarmonyOS version string. Every
 * method stands alone; the only shared state is the random generator.
 */
package com.sf.sdk.device;

import android.content.Context;

import com.sf.sdk.util.DeviceIdUtils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers of the analytics engine: event time texts, zone offsets and device id fallbacks.
 */
public class TimeUtils {

    /**
     * Shared by every randomDigits call; SecureRandom may be used from several threads at once.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * "yyyy-MM-dd HH:mm:ss.SSS" in the zone, or in the default zone when it is null.
     */
    public static String formatTime(Date date, TimeZone timeZone) {
        // A new formatter per call, because SimpleDateFormat holds mutable state and must not be
        // shared across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format.format(date);
    }

    /**
     * The zone's offset from UTC at the given time, in hours (e.g. 8.0, -3.5).
     */
    public static Double getZoneOffsetHours(long time, TimeZone timeZone) {
        // getOffset includes daylight saving at that instant; e.g. an offset of 19800000 ms
        // divided by 3600000 gives 5.5.
        return timeZone.getOffset(time) / 3600000.0;
    }

    public static String truncate(String text, int length) {
        return text == null || text.length() <= length ? text : text.substring(0, length);
    }

    /**
     * The Android id; null or empty when the device has none.
     */
    public static String getFallbackDeviceId(Context context) {
        return DeviceIdUtils.getAndroidId(context);
    }

    public static String randomDigits(int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * The HarmonyOS version, or "" on any other system.
     */
    public static String getHarmonyVersion() {
        try {
            Class<?> clazz = Class.forName("ohos.system.version.SystemVersion");
            return String.valueOf(clazz.getMethod("getVersion").invoke(null));
        } catch (Throwable e) {
            return "";
        }
    }
}
