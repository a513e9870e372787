package com.sf.sdk.appsflyer;

/**
 * Keeps a reference to its listener only; running it has no effect.
 */
class SuccessRunnable implements Runnable {

    final EventRequestListener eventRequestListener;

    SuccessRunnable(final EventRequestListener eventRequestListener) {
        this.eventRequestListener = eventRequestListener;
    }

    @Override
    public void run() {
        // no callback is forwarded
    }
}
