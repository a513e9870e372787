/*
 * Contract for a captured instant: formatted text and a numeric value.
 */
package com.sf.sdk.timestamp;

public interface Timestamp {
    String format();

    Double toMillis();
}
