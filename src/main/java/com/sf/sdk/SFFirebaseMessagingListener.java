package com.sf.sdk;

import com.sf.sdk.data.SFFirebaseMessage;

/**
 * Passed to setFirebaseMessagingListener, where null is permitted. Receives the messaging token
 * (again each time it is set or renewed) and every push message the SDK receives.
 */
public interface SFFirebaseMessagingListener {

    void onNewToken(String token);

    void onMessageReceived(SFFirebaseMessage message);
}
