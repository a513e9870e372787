package com.sf.sdk.platform;

/**
 * Posted to the main thread after a successful submit. run does nothing.
 */
class SubmitSuccessTask implements Runnable {
    final SubmitCallback callback;

    SubmitSuccessTask(SubmitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
    }
}
