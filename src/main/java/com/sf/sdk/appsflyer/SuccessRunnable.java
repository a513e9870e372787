/*
 * Posted to the main thread by EventRequestListener.onSuccess. It keeps the whole listener object
 * and checks the listener field only when it runs.
 */
package com.sf.sdk.appsflyer;

/**
 * Answers the event's SFRequestListener, if any, with success.
 */
class SuccessRunnable implements Runnable {

    final EventRequestListener eventRequestListener;

    SuccessRunnable(final EventRequestListener eventRequestListener) {
        this.eventRequestListener = eventRequestListener;
    }

    @Override
    public void run() {
        if (eventRequestListener.listener != null) {
            eventRequestListener.listener.onSuccess();
        }
    }
}
