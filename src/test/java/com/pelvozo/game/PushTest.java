/*
 * Feeds push intents to the game's Firebase messaging service, as Play services would, and checks
 * what comes out. It covers the posted notification, the token and message callbacks to the SDK's
 * listener, and the notification permission request. push builds the intent from key/value pairs,
 * deliver starts it on a newly created service, and awaitNotification waits until
 * NotificationManager holds a notification. The local_title and local_body keys name string
 * resources: they replace the payload's title and body only for a language that has the entries
 * and while the device is online.
 */
package com.pelvozo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvozo.GameTest;
import com.pelvozo.sdk.GameSdkBridge;
import com.pelvozo.start.Device;
import com.sf.sdk.SFFirebaseMessagingListener;
import com.sf.sdk.SFPlatform;
import com.sf.sdk.data.SFFirebaseMessage;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushTest extends GameTest {

    /** Delivers a push as Play services does: the intent is started on the game's messaging service. */
    private static void deliver(Intent intent) {
        // startCommand with flags 0 and start id 1 passes the intent to onStartCommand the way the
        // system does.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Extras come in key, value order; an odd number of arguments fails with an out-of-bounds
     * index on the missing value.
     */
    private static void push(String... extras) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        deliver(intent);
    }

    private Notification awaitNotification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Only the first notification is returned, since each test posts just one.
        runUntil("a notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void localisedPushIsPostedThroughTheSdk() {
        launchGame();
        push("local_title", "daily_reward_title", "local_body", "daily_reward_body",
                "gcm.notification.title", "Hi", "gcm.notification.body", "Come");
        Notification n = awaitNotification();
        // The English resources for daily_reward_title and daily_reward_body replace the payload's
        // "Hi" and "Come".
        assertEquals("Daily reward", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your daily reward is waiting. Come back and claim it!", n.extras.getString(Notification.EXTRA_TEXT));
        // No channel or icon in the payload or the manifest's meta-data: Firebase's fallback channel, the app's icon.
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("fcm_fallback_notification_channel", n.getChannelId());
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GameSplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("daily_reward_title", tap.getStringExtra("local_title"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void pushInALanguageWithoutEntryKeepsItsText() {
        launchGame();
        push("local_title", "daily_reward_title", "local_body", "daily_reward_body",
                "gcm.notification.title", "Salut", "gcm.notification.body", "Reviens");
        Notification n = awaitNotification();
        assertEquals("Salut", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Reviens", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushWhileOfflineIsPostedWithItsOwnTexts() throws Exception {
        launchGame();
        // Offline, the localised texts are not used even in English, and the payload's texts are
        // posted.
        Device.setConnected(false);
        push("local_title", "daily_reward_title", "local_body", "daily_reward_body",
                "gcm.notification.title", "Hi", "gcm.notification.body", "Come");
        Notification n = awaitNotification();
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tokenAndMessagesReachTheListener() {
        // A CopyOnWriteArrayList lets runUntil iterate it while callbacks are still adding to it.
        List<Object> heard = new CopyOnWriteArrayList<>();
        // Set before the launch, so the token fetched at start-up is heard as well.
        SFPlatform.getInstance().setFirebaseMessagingListener(new SFFirebaseMessagingListener() {
            @Override
            public void onNewToken(String token) {
                heard.add(token);
            }

            @Override
            public void onMessageReceived(SFFirebaseMessage message) {
                heard.add(message);
            }
        });
        launchGame();
        // The token FirebaseMessaging hands out must be the same one the listener got at start-up.
        String fetched = FirebaseMessaging.getInstance().getToken().getResult();
        runUntil("the fetched token", () -> heard.contains(fetched));

        // A NEW_TOKEN intent with a token extra tells the service of a new token, which must reach
        // both the listener and the platform's Firebase data.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-2"));
        runUntil("the new token", () -> heard.contains("tok-2")
                && SFPlatform.getInstance().getFirebaseData() != null);
        assertTrue(SFPlatform.getInstance().getFirebaseData().toJson().contains("\"firebaseMessagingToken\":\"tok-2\""));

        // A push with no notification keys reaches onMessageReceived as an SFFirebaseMessage.
        push("reward", "1");
        runUntil("the message", () -> heard.stream().anyMatch(SFFirebaseMessage.class::isInstance));
    }

    @Test
    public void notificationPermissionIsAskedFor() {
        AppActivity activity = launchGame();
        GameSdkBridge.getNotificationPermission();
        runUntil("the permission request", () -> shadowOf(activity).getLastRequestedPermission() != null);
        // The script's call ends in a runtime request for POST_NOTIFICATIONS alone.
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
