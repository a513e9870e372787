/*
 * A request ends either in onSuccess, or in onFailed with a numeric code and a message.
 */
package com.sf.sdk;

/**
 * Two-outcome callback of a request that returns no value.
 */
public interface SFRequestListener {

    void onSuccess();

    void onFailed(int code, String message);
}
