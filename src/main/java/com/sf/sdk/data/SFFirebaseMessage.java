/*
 * Mutable, write-only container for the fields of a received push message, filled one by one
 * through setters. Notification display details travel in the nested DisplayNotificationInfo,
 * which fixes an id, a tag and a ready NotificationCompat.Builder when it is constructed.
 */
package com.sf.sdk.data;

import androidx.core.app.NotificationCompat;

import java.util.Map;

public class SFFirebaseMessage {
    private String collapseKey;
    /**
     * Raw Map with no type parameters, so neither key nor value types are checked at compile time.
     */
    private Map data;
    private String from;
    private String messageId;
    private String messageType;
    private DisplayNotificationInfo notificationInfo;
    /**
     * Kept apart from priority; the two ints are stored independently, and nothing here derives
     * one from the other.
     */
    private int originalPriority;
    private int priority;
    private String senderId;
    private long sentTime;
    private String to;
    private int ttl;

    public SFFirebaseMessage() {
    }
    public void setCollapseKey(String collapseKey) {
        this.collapseKey = collapseKey;
    }
    public void setData(Map data) {
        this.data = data;
    }
    public void setFrom(String from) {
        this.from = from;
    }
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }
    public void setNotificationInfo(DisplayNotificationInfo notificationInfo) {
        this.notificationInfo = notificationInfo;
    }
    public void setOriginalPriority(int originalPriority) {
        this.originalPriority = originalPriority;
    }
    public void setPriority(int priority) {
        this.priority = priority;
    }
    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }
    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }
    public void setTo(String to) {
        this.to = to;
    }
    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    /**
     * Immutable once built: all three fields are public and final, so readers access them directly
     * without getters.
     */
    public static class DisplayNotificationInfo {
        public final int id;
        public final String tag;
        public final NotificationCompat.Builder notificationBuilder;

        public DisplayNotificationInfo(int id, String tag, NotificationCompat.Builder notificationBuilder) {
            this.id = id;
            this.tag = tag;
            this.notificationBuilder = notificationBuilder;
        }
    }
}
