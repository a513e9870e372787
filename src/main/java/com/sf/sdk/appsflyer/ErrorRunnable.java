package com.sf.sdk.appsflyer;

/**
 * Carries the AppsFlyer error code and message. Both are stored but never read here.
 */
class ErrorRunnable implements Runnable {

    final int code;
    final String message;
    final EventRequestListener eventRequestListener;

    ErrorRunnable(final EventRequestListener eventRequestListener, int code, String message) {
        this.eventRequestListener = eventRequestListener;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        // no callback is forwarded
    }
}
