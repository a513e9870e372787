/*
 * Measures milliseconds since construction on the monotonic elapsedRealtime clock, so changes to
 * the wall clock do not affect the result.
 */
package com.sf.sdk.session2;

import android.os.SystemClock;

public class ElapsedTimer {
    private final long startRealtime;

    public ElapsedTimer() {
        startRealtime = SystemClock.elapsedRealtime();
    }

    public long getElapsedMillis() {
        return SystemClock.elapsedRealtime() - startRealtime;
    }
}
