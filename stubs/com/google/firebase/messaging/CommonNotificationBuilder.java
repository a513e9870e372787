// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): messages and
// tokens come from Google's servers through Play services, which can't be had here.
package com.google.firebase.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Picks the notification channel of a message.
 */
public class CommonNotificationBuilder {

    /** Manifest meta-data naming the app's default channel. */
    private static final String DEFAULT_CHANNEL = "com.google.firebase.messaging.default_notification_channel_id";
    private static final String FALLBACK_CHANNEL = "fcm_fallback_notification_channel";

    /**
     * The channel asked for if it exists, else the manifest's default channel if it exists, else
     * a fallback channel, made here when missing. Null where channels don't exist (below Android O,
     * or an app targeting below O).
     */
    public static String getOrCreateChannel(Context context, String channelId, Bundle manifestMetadata) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O) {
            return null;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!TextUtils.isEmpty(channelId) && manager.getNotificationChannel(channelId) != null) {
            return channelId;
        }
        String defaultChannel = manifestMetadata.getString(DEFAULT_CHANNEL);
        if (!TextUtils.isEmpty(defaultChannel) && manager.getNotificationChannel(defaultChannel) != null) {
            return defaultChannel;
        }
        if (manager.getNotificationChannel(FALLBACK_CHANNEL) == null) {
            // The channel is always named "Misc" here, while FCM takes the name from the app's
            // fcm_fallback_notification_channel_label string resource.
            manager.createNotificationChannel(new NotificationChannel(FALLBACK_CHANNEL, "Misc",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        return FALLBACK_CHANNEL;
    }
}
