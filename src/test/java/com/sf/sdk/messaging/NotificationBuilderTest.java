/*
 * Starts the game's messaging service with a messaging intent under Robolectric and inspects the
 * first notification the shadow manager records. push builds the intent from key-value pairs,
 * starts the service and pumps the main looper until a notification is posted or ten seconds pass.
 * Each test then checks one rule of the built notification: the channel and small icon come from
 * the application's meta-data, and a failed image download still leaves a plain text notification.
 */
package com.sf.sdk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.pelvozo.game.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the posted notification rests on, for pushes started on the game's messaging service.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationBuilderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /**
     * extras must hold an even number of strings, each key followed by its value, for example
     * "gcm.notification.title", "Hi".
     */
    private Notification push(String... extras) throws InterruptedException {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // The notification is not checked right after startCommand; the loop below waits for it to
        // appear.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(manager).getAllNotifications().isEmpty()) {
            if (System.currentTimeMillis() > deadline) {
                fail("no notification was posted");
            }
            // Idling runs whatever the service posted to the main looper, and the 20 ms sleep
            // gives work on other threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void channelAndIconComeFromTheManifestMetaData() throws Exception {
        // Registers the channel that the meta-data below names as the default.
        manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT));
        Bundle metaData = new Bundle();
        metaData.putString("com.google.firebase.messaging.default_notification_channel_id", "news");
        metaData.putInt("com.google.firebase.messaging.default_notification_icon", android.R.drawable.star_on);
        // Replaces the meta-data the package manager reports for this app, which is where the
        // service takes its default channel id and icon from.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        Notification n = push("gcm.notification.title", "Hi", "gcm.notification.body", "Come");
        assertEquals("news", n.getChannelId());
        assertEquals(android.R.drawable.star_on, n.getSmallIcon().getResId());
    }

    @Test
    public void imageThatFailsToDownloadKeepsTheTextNotification() throws Exception {
        // The server's address from the settings; no server runs in this test, so the download fails.
        Notification n = push("gcm.notification.title", "Pic", "gcm.notification.body", "Look",
                "gcm.notification.image", "http://127.0.0.1:18080/pic.png");
        assertEquals("Pic", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Look", n.extras.getString(Notification.EXTRA_TEXT));
        // No large icon and the big-text template show that the failed download left the text-only
        // notification in place.
        assertNull(n.getLargeIcon());
        assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
    }
}
