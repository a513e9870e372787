/*
 * Keeps one shared last id and time, so clicking another id restarts the window. With taps on id 7
 * at 0, 300 and 600 ms, the 300 ms tap is fast and not recorded, so 600 is measured from 0 and
 * passes.
 */
package com.sf.sdk.util;

import android.os.SystemClock;

/**
 * Debounces clicks per view id.
 */
public class FastClickUtils {

    private static final long INTERVAL = 500;
    private static int lastId;
    private static long lastTime;

    /**
     * True when the same id was clicked less than INTERVAL ms ago; such a click is not recorded.
     */
    public static synchronized boolean isFastClick(int id) {
        long now = SystemClock.elapsedRealtime();
        if (id == lastId && now - lastTime < INTERVAL) {
            return true;
        }
        lastId = id;
        lastTime = now;
        return false;
    }
}
