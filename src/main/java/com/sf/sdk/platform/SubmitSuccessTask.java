package com.sf.sdk.platform;

/**
 * Posted to the main thread after a successful submit: tells the listener of submit.
 */
class SubmitSuccessTask implements Runnable {
    final SubmitCallback callback;

    SubmitSuccessTask(SubmitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.listener != null) {
            callback.listener.onSuccess();
        }
    }
}
