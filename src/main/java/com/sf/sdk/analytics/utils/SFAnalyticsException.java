/*
 * Wraps either a message or a cause. Because it is unchecked, the methods that throw it need no
 * throws clause.
 */
package com.sf.sdk.analytics.utils;

/**
 * Unchecked failure of the SDK's own event pipeline, thrown when an upload is rejected.
 */
public class SFAnalyticsException extends RuntimeException {

    public SFAnalyticsException(String message) {
        super(message);
    }

    public SFAnalyticsException(Throwable cause) {
        super(cause);
    }
}
