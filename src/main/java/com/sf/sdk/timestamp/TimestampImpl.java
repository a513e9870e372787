/*
 * Wraps one instant and an optional time zone, formatting it as text with milliseconds and
 * reporting a zone-based number through TimeUtils.
 */
package com.sf.sdk.timestamp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sf.sdk.device.TimeUtils;

public class TimestampImpl implements Timestamp {
    public boolean verbose = false;

    private final Date date;
    private final TimeZone timeZone;
    private boolean millisEnabled = true;

    public TimestampImpl(Date date, TimeZone clockTimeZone) {
        // A null date means the instant of construction.
        if (date == null) {
            date = new Date();
        }
        this.date = date;
        this.timeZone = clockTimeZone;
    }

    @Override
    public String format() {
        String timestamp = null;
        try {
            // Built on each call because SimpleDateFormat is not thread-safe, and Locale.US keeps
            // the digits ASCII; without a zone, the default zone applies.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            if (timeZone != null) dateFormat.setTimeZone(timeZone);
            timestamp = dateFormat.format(date);
            String regex = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}";

            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(timestamp);
            // find() looks for the 23-character shape anywhere in the text; if it is absent,
            // TimeUtils.formatTime produces the string instead.
            boolean result = matcher.find();
            if (!result) {
                return TimeUtils.formatTime(date, timeZone);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return timestamp;
    }

    @Override
    public Double toMillis() {
        Double result = null;
        // Null unless millisEnabled is set and a zone was given; otherwise the epoch milliseconds
        // and the zone are passed to TimeUtils.getZoneOffsetHours.
        if (millisEnabled && timeZone != null) {
            result = TimeUtils.getZoneOffsetHours(date.getTime(), timeZone);
        }
        return result;
    }

}
