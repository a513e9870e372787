// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): messages and
// tokens come from Google's servers through Play services, which can't be had here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the app's messaging service. Each intent started on it (com.google.firebase.MESSAGING_EVENT,
 * as Play services delivers it) goes to {@link #handleIntent} on a worker thread, one at a time: a
 * NEW_TOKEN intent's "token" extra to onNewToken, a "send_event" to onMessageSent, anything else to
 * onMessageReceived as a {@link RemoteMessage} of the intent's extras.
 */
public class FirebaseMessagingService extends Service {

    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Firebase-Messaging-Intent-Handle");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            worker.execute(() -> handleIntent(intent));
        }
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if ("send_event".equals(intent.getStringExtra("message_type"))) {
            onMessageSent(intent.getStringExtra("google.message_id"));
        } else {
            // Everything else, deleted_messages and send_error included, comes here, while FCM
            // sends those to onDeletedMessages and onSendError.
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String msgId) {
    }

    public void onNewToken(String token) {
    }
}
