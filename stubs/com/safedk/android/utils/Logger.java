// Stand-in for SafeDK's Logger (com.safedk.android.utils): SafeDK's build-time instrumentation, not a library that can be had.
package com.safedk.android.utils;

import android.util.Log;

/**
 * The log SafeDK's injected call wrappers write to.
 */
public class Logger {

    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
