package com.sf.sdk.platform;

/**
 * Carries the failure code and message to the main thread, to the listener of submit.
 */
class SubmitFailedTask implements Runnable {
    final SubmitCallback callback;
    final String message;
    final int code;

    SubmitFailedTask(SubmitCallback callback, int code, String msg) {
        this.callback = callback;
        this.message = msg;
        this.code = code;
    }

    @Override
    public void run() {
        if (callback.listener != null) {
            callback.listener.onFailed(code, message);
        }
    }
}
