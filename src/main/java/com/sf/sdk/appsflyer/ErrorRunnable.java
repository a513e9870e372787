package com.sf.sdk.appsflyer;

/**
 * Answers the event's SFRequestListener, if any, with the AppsFlyer error code and message.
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
        if (eventRequestListener.listener != null) {
            eventRequestListener.listener.onFailed(code, message);
        }
    }
}
