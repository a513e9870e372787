/*
 * Converts a Firebase RemoteMessage into an SFFirebaseMessage. When the message has a notification
 * payload, it also builds and posts the system notification itself. buildSFMessage starts the
 * payload image download first, then buildDisplayNotification fills a NotificationCompat.Builder
 * from the payload, falling back to manifest metadata and app defaults for icon, colour and
 * channel. attachLargeIcon waits briefly for the image before the notification is posted. A tap
 * opens an activity through a one-shot immutable PendingIntent whose request code comes from a
 * shared atomic counter.
 */
package com.sf.sdk.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.CommonNotificationBuilder;
import com.google.firebase.messaging.ImageDownload;
import com.google.firebase.messaging.RemoteMessage;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFFirebaseMessage;
import com.sf.sdk.util.PackageUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationBuilder {

    private static final String SFSDK_TAG = "SFSDK";

    /**
     * PendingIntents that differ only in extras match each other unless their request codes
     * differ, so each content intent takes the next value of this counter. The seed is
     * elapsedRealtime cast to int. incrementAndGet wraps to negative values past Integer.MAX_VALUE
     * without failing.
     */
    private static final AtomicInteger requestCodeCounter =
            new AtomicInteger((int) SystemClock.elapsedRealtime());

    /**
     * This can block for up to 5 seconds waiting for the image, and Tasks.await rejects the main
     * thread, so call it from a background thread. A notification payload is built and posted; when
     * there is none, only the message fields are copied and no display info is set.
     */
    public static SFFirebaseMessage buildSFMessage(Context context, RemoteMessage remote) {
        SFFirebaseMessage message = new SFFirebaseMessage();
        RemoteMessage.Notification notification = remote.getNotification();
        if (notification != null) {
            // The download starts before the builder is assembled so the fetch overlaps that work;
            // a null ImageDownload means nothing is fetched and attachLargeIcon skips the image.
            ImageDownload largeIconImageDownload = NotificationBuilder.startImageDownload(
                    remote.getNotification().getImageUrl());
            SFFirebaseMessage.DisplayNotificationInfo info =
                    NotificationBuilder.buildDisplayNotification(
                            context,
                            notification,
                            remote.getData()
                    );

            message.setNotificationInfo(info);

            // This must come before build(), because the notification is taken from the builder's
            // state at that moment; it blocks for up to 5 seconds.
            NotificationBuilder.attachLargeIcon(info.notificationBuilder, largeIconImageDownload);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The system keys notifications by tag and id; the id from buildDisplayNotification is
            // always 0, so a new message with the same tag, or with no tag, replaces the one
            // already shown.
            notificationManager.notify(info.tag, info.id, info.notificationBuilder.build());
        }

        // These fields are copied whether or not a notification was posted, so a data-only message
        // yields an SFFirebaseMessage without notification info.
        message.setSenderId(remote.getSenderId());
        message.setFrom(remote.getFrom());
        message.setTo(remote.getTo());
        message.setCollapseKey(remote.getCollapseKey());
        message.setMessageId(remote.getMessageId());
        message.setMessageType(remote.getMessageType());
        message.setSentTime(remote.getSentTime());
        message.setTtl(remote.getTtl());
        message.setOriginalPriority(remote.getOriginalPriority());
        message.setPriority(remote.getPriority());
        message.setData(remote.getData());

        return message;
    }

    /**
     * Builds a notification with the contents of a received push.
     */
    public static SFFirebaseMessage.DisplayNotificationInfo buildDisplayNotification(
            Context context, RemoteMessage.Notification notification, Map data) {
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        PackageManager packageManager = context.getPackageManager();
        Bundle appMetaData = PackageUtils.getAppMetaData(context.getPackageManager(),
                context.getPackageName());

        // The channel is resolved first because the builder constructor needs its id.
        String channelId =
                NotificationBuilder.ensureChannel(
                        context, notification.getChannelId());

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        context, channelId);

        String title = notification.getTitle();
        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }

        String body = notification.getBody();
        if (!TextUtils.isEmpty(body)) {
            // BigTextStyle lets long bodies expand; attachLargeIcon later swaps it for
            // BigPictureStyle when an image arrives.
            builder.setContentText(body);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }

        // A small icon is always set because the platform refuses to post a notification without
        // one; resolveSmallIcon never returns 0.
        builder.setSmallIcon(
                NotificationBuilder.resolveSmallIcon(
                        packageManager,
                        resources,
                        packageName,
                        notification.getIcon(),
                        appMetaData
                )
        );

        Uri sound =
                NotificationBuilder.resolveSound(
                        packageName, notification.getSound(), resources);
        // With no sound in the payload, the builder's sound is left unset.
        if (sound != null) {
            builder.setSound(sound);
        }

        builder.setContentIntent(
                NotificationBuilder.buildContentIntent(
                        context, notification, data));

        Integer color =
                NotificationBuilder.resolveColor(
                        context, notification.getColor(), appMetaData);
        if (color != null) {
            builder.setColor(color);
        }

        // A sticky notification stays after it is tapped; others are dismissed on tap.
        builder.setAutoCancel(!notification.getSticky());
        builder.setLocalOnly(notification.getLocalOnly());

        String ticker = notification.getTicker();
        if (ticker != null) {
            builder.setTicker(ticker);
        }

        Integer notificationPriority = notification.getNotificationPriority();
        if (notificationPriority != null) {
            builder.setPriority(notificationPriority);
        }

        Integer visibility = notification.getVisibility();
        if (visibility != null) {
            builder.setVisibility(visibility);
        }

        Integer notificationCount = notification.getNotificationCount();
        if (notificationCount != null) {
            builder.setNumber(notificationCount);
        }

        Long eventTime = notification.getEventTime();

        if (eventTime != null) {
            // The timestamp is shown only when the payload gives an event time.
            builder.setShowWhen(true);
            builder.setWhen(eventTime);
        }

        long[] vibrateTimings = notification.getVibrateTimings();
        if (vibrateTimings != null) {
            builder.setVibrate(vibrateTimings);
        }

        int[] lightSettings = notification.getLightSettings();
        if (lightSettings != null) {
            // The three entries are passed as colour, on-time and off-time in milliseconds, the
            // order setLights expects.
            builder.setLights(
                    lightSettings[0],
                    lightSettings[1],
                    lightSettings[2]);
        }

        builder.setDefaults(NotificationBuilder.resolveDefaults(notification));

        // Id 0 paired with the payload tag is what buildSFMessage posts with, so notifications are
        // told apart only by tag.
        return new SFFirebaseMessage.DisplayNotificationInfo(0, notification.getTag(), builder);
    }

    /**
     * Returns the channel id to build with, creating the channel if needed. Below Android O the
     * package name is returned, and the platform ignores channel ids there. Otherwise an empty
     * payload channel is replaced by Firebase's CommonNotificationBuilder choice from manifest
     * metadata, then by the package name. An absent channel is created with default importance and
     * its id as its name; an existing one is left untouched, keeping any settings the user
     * changed.
     */
    private static String ensureChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return context.getPackageName();
        }

        if (TextUtils.isEmpty(channelId)) {
            Bundle appMetaData = PackageUtils.getAppMetaData(context.getPackageManager(),
                    context.getPackageName());

            channelId = CommonNotificationBuilder.getOrCreateChannel(context, channelId, appMetaData);
        }

        if (TextUtils.isEmpty(channelId)) {
            channelId = context.getPackageName();
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(
                            channelId,
                            channelId,
                            NotificationManager.IMPORTANCE_DEFAULT)
            );
        }

        return channelId;
    }

    /**
     * Resolves the small icon to use, as specified by the developer either in the message payload,
     * or in the app manifest.
     */
    private static int resolveSmallIcon(PackageManager manager, Resources resources, String packageName, String iconName, Bundle appMetaData) {
        // Lookup order is the payload icon name as a drawable, then as a mipmap, then the manifest
        // default_notification_icon, then the application's own icon, then the platform default
        // app icon; for example, "ic_push" that exists only under res/mipmap is found by the
        // second lookup.
        if (!TextUtils.isEmpty(iconName)) {
            // getIdentifier returns 0 when no resource of that name and type exists.
            int iconRes = resources.getIdentifier(iconName, "drawable", packageName);
            if (iconRes != 0
                    && NotificationBuilder.isValidIcon(resources, iconRes)) {
                return iconRes;
            }

            iconRes = resources.getIdentifier(iconName, "mipmap", packageName);
            if (iconRes != 0
                    && NotificationBuilder.isValidIcon(resources, iconRes)) {
                return iconRes;
            }

            Logger.w(
                    SFSDK_TAG,
                    "Icon resource "
                            + iconName
                            + " not found. Notification will use default icon.");
        }

        // getInt returns the fallback 0 when the manifest has no such entry.
        int defaultIcon = appMetaData.getInt("com.google.firebase.messaging.default_notification_icon", 0);
        if (defaultIcon == 0
                || !NotificationBuilder.isValidIcon(resources, defaultIcon)) {
            try {
                // If this lookup throws, defaultIcon keeps its earlier value, and the check below
                // replaces it if that value is still unusable.
                defaultIcon = PackageUtils.getApplicationInfo(manager, packageName, 0).icon;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.w(SFSDK_TAG, "Couldn't get own application info: " + e);
            }
        }

        if (defaultIcon == 0
                || !NotificationBuilder.isValidIcon(resources, defaultIcon)) {
            // The platform icon is the last resort, so the method never returns 0.
            defaultIcon = android.R.drawable.sym_def_app_icon;
        }

        return defaultIcon;
    }

    /**
     * Checks if a given icon is usable, providing a meaningful log error in case it isn't.
     */
    private static boolean isValidIcon(Resources resources, int iconRes) {
        // Only Android 8.0 (API 26) is checked. Every other release accepts the id without loading
        // it. On 8.0 the drawable is rejected if it is an AdaptiveIconDrawable or cannot be found.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return true;
        }
        try {
            Drawable drawable = resources.getDrawable(iconRes, null);
            if (drawable instanceof AdaptiveIconDrawable) {
                Logger
                        .e(
                                SFSDK_TAG,
                                "Adaptive icons cannot be used in notifications. Ignoring icon id: "
                                        + iconRes);
                return false;
            }
            return true;
        } catch (Resources.NotFoundException e) {
            Logger.e(SFSDK_TAG, "Couldn't find resource " + iconRes + ", treating it as an invalid icon");
            return false;
        }
    }

    /**
     * Resolves the color to use, as specified by the developer either in the message payload, or in
     * the app manifest.
     */
    private static Integer resolveColor(Context context, String colorString, Bundle appMetaData) {
        // A payload colour wins when Color.parseColor accepts it, for example "#FF0000" becomes
        // 0xFFFF0000; a malformed string is logged and falls through to the manifest default.
        if (!TextUtils.isEmpty(colorString)) {
            try {
                return Color.parseColor(colorString);
            } catch (IllegalArgumentException e) {
                Logger.w(SFSDK_TAG, "Color is invalid: " + colorString + ". Notification will use " + "default color.");
            }
        }

        // The manifest value is read as a colour resource id and resolved through ContextCompat; 0
        // means none was set.
        int defaultColor = appMetaData.getInt(
                "com.google.firebase.messaging.default_notification_color", 0);
        if (defaultColor != 0) {
            try {
                return ContextCompat.getColor(context, defaultColor);
            } catch (Resources.NotFoundException e) {
                Logger.w(SFSDK_TAG, "Cannot find the color resource referenced in AndroidManifest.");
            }
        }

        // Null tells the caller to leave the builder's colour unset.
        return null;
    }

    /**
     * Resolves the sound to use, be it the default one or a custom one specified in the payload.
     */
    private static Uri resolveSound(String packageName, String sound, Resources resources) {
        if (TextUtils.isEmpty(sound)) {
            return null;
        } else if (
                "default".equals(sound)
                        || resources.getIdentifier(sound, "raw", packageName) == 0) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            return Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE
                            + "://"
                            + packageName
                            + "/raw/"
                            + sound);
        }
    }

    /**
     * Combines the payload's default switches into bit flags; with default sound and lights set,
     * the result is DEFAULT_SOUND | DEFAULT_LIGHTS, that is 1 | 4 = 5.
     */
    private static int resolveDefaults(RemoteMessage.Notification notification) {
        int defaults = 0;
        if (notification.getDefaultSound()) {
            defaults |= Notification.DEFAULT_SOUND;
        }

        if (notification.getDefaultVibrateSettings()) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        if (notification.getDefaultLightSettings()) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }

        return defaults;
    }

    /**
     * Returns null when no launch intent can be built, leaving the notification without a tap
     * action.
     */
    private static PendingIntent buildContentIntent(Context context, RemoteMessage.Notification notification, Map data) {
        Intent launchIntent = NotificationBuilder.buildLaunchIntent(
                context.getPackageName(), context.getPackageManager(), notification
        );

        if (launchIntent == null) {
            return null;
        }

        // CLEAR_TOP brings an already running instance of the target activity forward and finishes
        // the activities above it.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (data != null && !data.isEmpty()) {
            Bundle extra = new Bundle();
            // Each data entry becomes a String extra; the casts rely on the map holding String
            // keys and values, as RemoteMessage.getData supplies.
            Set<Map.Entry<Object, Object>> dataSet = data.entrySet();
            for (Map.Entry<Object, Object> entry : dataSet) {
                extra.putString((String) entry.getKey(), (String) entry.getValue());
            }
            launchIntent.putExtras(extra);
        }

        // A fresh request code per call keeps this PendingIntent from matching an earlier one, and
        // FLAG_ONE_SHOT lets it fire only once.
        return PendingIntent.getActivity(context, nextRequestCode(), launchIntent,
                addImmutableFlag(PendingIntent.FLAG_ONE_SHOT));
    }

    private static Intent buildLaunchIntent(
            String packageName, PackageManager packageManager, RemoteMessage.Notification notification) {
        // Precedence is an explicit click action, then a link opened with ACTION_VIEW, then the
        // app's launcher activity; both explicit forms are limited to this package by setPackage.
        String clickAction = notification.getClickAction();
        if (!TextUtils.isEmpty(clickAction)) {
            Intent intent = new Intent(clickAction);
            intent.setPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }

        Uri link = notification.getLink();
        if (link != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(packageName);
            intent.setData(link);
            return intent;
        }

        // This is null when the app has no launcher activity.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            Logger.w(SFSDK_TAG, "No activity found to launch app");
        }
        return launchIntent;
    }


    private static int nextRequestCode() {
        return NotificationBuilder.requestCodeCounter.incrementAndGet();
    }

    private static int addImmutableFlag(int flags) {
        // Apps targeting Android 12 or later must give each PendingIntent a mutability flag, so
        // FLAG_ONE_SHOT becomes FLAG_ONE_SHOT | FLAG_IMMUTABLE wherever the platform supports it.
        int updatedFlags = flags;
        // FLAG_IMMUTABLE is applied only from API 23, where it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            updatedFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return updatedFlags;
    }

    private static ImageDownload startImageDownload(Uri imageUrl) {
        // A null Uri is passed on as a null string; a null result means no download was started.
        ImageDownload imageDownload =
                ImageDownload.create(imageUrl == null ? null : imageUrl.toString());
        if (imageDownload != null) {
            // shutdown lets the download run, then its thread ends instead of idling for good.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            imageDownload.start(executor);
            executor.shutdown();
        }
        return imageDownload;
    }

    private static void attachLargeIcon(NotificationCompat.Builder notificationBuilder, ImageDownload imageDownload) {
        if (imageDownload == null) {
            return;
        }

        Bitmap downloaded;
        try {
            // Blocks until the bitmap arrives, the download fails or the 5-second limit passes;
            // each failure path leaves the builder without an image.
            downloaded =
                    Tasks.await(imageDownload.getTask(), 5, TimeUnit.SECONDS);
            notificationBuilder.setLargeIcon(downloaded);
            // BigPictureStyle replaces the body's BigTextStyle, and bigLargeIcon(null) hides the
            // large icon in the expanded view so the image is not shown twice.
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(downloaded).bigLargeIcon((Bitmap) null));
        } catch (ExecutionException t) {
            Logger.w(SFSDK_TAG, "Failed to download image: " + t.getCause());
        } catch (InterruptedException t) {
            Logger.w(SFSDK_TAG, "Interrupted while downloading image, showing notification without it");
            imageDownload.close();
            // Restore the interrupt status for the caller.
            Thread.currentThread().interrupt();
        } catch (TimeoutException t) {
            Logger.w(SFSDK_TAG, "Failed to download image in time, showing notification without it");
            // close ends the unfinished download so it stops once the notification goes out
            // without the image.
            imageDownload.close();
        }
    }
}
