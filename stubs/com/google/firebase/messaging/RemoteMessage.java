// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): messages and
// tokens come from Google's servers through Play services, which can't be had here.
package com.google.firebase.messaging;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * A delivered message, read from the intent extras FCM delivers: its own keys (from, collapse_key,
 * message_type, google.*), the notification under "gcm.notification.*", and every other extra as
 * data.
 */
public class RemoteMessage {

    /**
     * Only this prefix is read in this stub, while FCM reads each notification field under
     * "gcm.n." first and falls back to this one.
     */
    private static final String NOTIFICATION = "gcm.notification.";

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : new Bundle(extras);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                    && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, text(extras, key));
            }
        }
        return data;
    }

    /**
     * Null when the message has no notification part.
     */
    public Notification getNotification() {
        for (String key : extras.keySet()) {
            if (key.startsWith(NOTIFICATION)) {
                return new Notification(extras);
            }
        }
        return null;
    }

    public String getFrom() {
        return text(extras, "from");
    }

    public String getTo() {
        return text(extras, "google.to");
    }

    public String getSenderId() {
        return text(extras, "google.c.sender.id");
    }

    public String getCollapseKey() {
        return text(extras, "collapse_key");
    }

    public String getMessageId() {
        String id = text(extras, "google.message_id");
        return id != null ? id : text(extras, "message_id");
    }

    public String getMessageType() {
        return text(extras, "message_type");
    }

    public long getSentTime() {
        Long time = number(text(extras, "google.sent_time"));
        return time == null ? 0 : time;
    }

    public int getTtl() {
        Long ttl = number(text(extras, "google.ttl"));
        return ttl == null ? 0 : ttl.intValue();
    }

    public int getOriginalPriority() {
        // There is no fallback here, while FCM reads "google.priority" when
        // "google.original_priority" is missing.
        return priority(text(extras, "google.original_priority"));
    }

    /**
     * The priority it was delivered with, which is the one asked for unless FCM lowered it.
     */
    public int getPriority() {
        String delivered = text(extras, "google.delivered_priority");
        return delivered != null ? priority(delivered) : getOriginalPriority();
    }

    /** 1 high, 2 normal, 0 unknown (FCM's PRIORITY_* values). */
    private static int priority(String priority) {
        return "high".equals(priority) ? 1 : "normal".equals(priority) ? 2 : 0;
    }

    private static String text(Bundle extras, String key) {
        Object value = extras.get(key);
        return value == null ? null : value.toString();
    }

    private static Long number(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The notification part: each field is the extra "gcm.notification." + its name; flags are
     * "1" or "true", vibrate timings a JSON array of milliseconds, light settings a JSON array
     * [colour, on ms, off ms].
     */
    public static class Notification {

        private final Bundle extras;

        Notification(Bundle extras) {
            this.extras = extras;
        }

        private String get(String name) {
            return text(extras, NOTIFICATION + name);
        }

        private boolean flag(String name) {
            String value = get(name);
            return "1".equals(value) || "true".equalsIgnoreCase(value);
        }

        private Integer integer(String name) {
            Long value = number(get(name));
            return value == null ? null : value.intValue();
        }

        private Uri uri(String name) {
            String value = get(name);
            return value == null || value.isEmpty() ? null : Uri.parse(value);
        }

        private JSONArray array(String name) {
            String value = get(name);
            try {
                return value == null ? null : new JSONArray(value);
            } catch (JSONException e) {
                return null;
            }
        }

        public String getTitle() {
            return get("title");
        }

        public String getBody() {
            return get("body");
        }

        public String getIcon() {
            return get("icon");
        }

        public Uri getImageUrl() {
            return uri("image");
        }

        public String getChannelId() {
            return get("android_channel_id");
        }

        public String getSound() {
            return get("sound");
        }

        public String getColor() {
            return get("color");
        }

        public String getTicker() {
            return get("ticker");
        }

        public String getClickAction() {
            return get("click_action");
        }

        public String getTag() {
            return get("tag");
        }

        public Uri getLink() {
            // Only "link" is read here, while FCM reads "link_android" first and falls back to
            // "link".
            return uri("link");
        }

        public boolean getSticky() {
            return flag("sticky");
        }

        public boolean getLocalOnly() {
            return flag("local_only");
        }

        public boolean getDefaultSound() {
            return flag("default_sound");
        }

        public boolean getDefaultVibrateSettings() {
            return flag("default_vibrate_timings");
        }

        public boolean getDefaultLightSettings() {
            return flag("default_light_settings");
        }

        public Integer getNotificationPriority() {
            return integer("notification_priority");
        }

        public Integer getVisibility() {
            return integer("visibility");
        }

        public Integer getNotificationCount() {
            return integer("notification_count");
        }

        public Long getEventTime() {
            return number(get("event_time"));
        }

        public long[] getVibrateTimings() {
            JSONArray array = array("vibrate_timings");
            if (array == null) {
                return null;
            }
            long[] timings = new long[array.length()];
            for (int i = 0; i < timings.length; i++) {
                timings[i] = array.optLong(i);
            }
            return timings;
        }

        public int[] getLightSettings() {
            JSONArray array = array("light_settings");
            if (array == null || array.length() != 3) {
                return null;
            }
            try {
                return new int[]{Color.parseColor(array.optString(0)), array.optInt(1), array.optInt(2)};
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
