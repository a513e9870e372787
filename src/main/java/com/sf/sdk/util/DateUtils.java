/*
 * Formats and compares times through a new SimpleDateFormat in Locale.US on each call. No
 * formatter is shared, so any thread may call these. Most methods funnel into format with the
 * device zone and the default pattern.
 */
package com.sf.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts of the SDK's reports, "yyyy-MM-dd HH:mm:ss" unless a pattern is given.
 */
public class DateUtils {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String format(TimeZone timeZone, String pattern, long millis) {
        // Locale.US keeps digits and month names ASCII whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }

    public static String formatDate(String pattern, long millis) {
        return format(TimeZone.getDefault(), pattern, millis);
    }

    public static String formatTimestamp(long millis) {
        return formatDate(PATTERN, millis);
    }

    /**
     * The device's time now in the given zone.
     */
    public static String formatTime(TimeZone timeZone) {
        return format(timeZone, PATTERN, System.currentTimeMillis());
    }

    /**
     * An HTTP Date header (RFC 1123) in the device zone; "" when it is missing or unreadable.
     */
    public static String formatDate(String httpDate) {
        if (httpDate == null) {
            return "";
        }
        try {
            // The US locale matches the header's English day and month names; the parsed instant
            // is then shown in the device zone, so a GMT header time is shifted by the zone
            // offset.
            return formatTimestamp(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(httpDate).getTime());
        } catch (ParseException e) {
            return "";
        }
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * The device zone's offset from UTC now, in hours (e.g. 8.0, 5.5).
     */
    public static double getZoneOffset() {
        // Dividing by 3600000.0, the milliseconds in an hour, in floating point keeps half-hour
        // zones: an offset of 19800000 ms gives 5.5. Passing the current time makes daylight
        // saving count.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
    }

    /**
     * Whether both times fall on the same calendar day in the device zone.
     */
    public static boolean isSameDay(long millis1, long millis2) {
        // Compares yyyyMMdd texts, so two times a minute apart across midnight are different days.
        return formatDate("yyyyMMdd", millis1).equals(formatDate("yyyyMMdd", millis2));
    }
}
