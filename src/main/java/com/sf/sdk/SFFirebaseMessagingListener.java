package com.sf.sdk;

/**
 * Marker interface with no methods, passed to setFirebaseMessagingListener, where null is
 * permitted.
 */
public interface SFFirebaseMessagingListener {
}
