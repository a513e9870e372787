/*
 * Receives Firebase Cloud Messaging callbacks: each incoming RemoteMessage is logged, converted by
 * NotificationBuilder into an SFFirebaseMessage and handed to SFPlatformImpl. Each new
 * registration token is logged and stored in SFPlatformImpl, and sent-message confirmations are
 * only logged.
 */
package com.sf.sdk.internal.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFFirebaseMessage;
import com.sf.sdk.messaging.NotificationBuilder;
import com.sf.sdk.platform.SFPlatformImpl;

public class SFFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Logger.i("SFSDK", "The message " + message.getMessageId() + " received successfully.");
        // The service's Application is used as context, so building the message does not need an
        // open activity.
        SFFirebaseMessage sfMsg = NotificationBuilder.buildSFMessage(getApplication(), message);
        SFPlatformImpl.getInstance().onFirebaseMessage(sfMsg);
    }

    @Override
    public void onMessageSent(String msgID) {
        super.onMessageSent(msgID);
        Logger.i("SFSDK", "The message " + msgID + " sent successfully.");
    }

    @Override
    public void onNewToken(String fcmToken) {
        super.onNewToken(fcmToken);
        Logger.i("SFSDK", "The firebase token is generated: " + fcmToken);
        SFPlatformImpl.getInstance().setFirebaseToken(fcmToken);
    }
}
