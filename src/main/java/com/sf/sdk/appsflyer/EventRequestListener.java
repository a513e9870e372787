/*
 * Bridges AppsFlyer's logEvent callbacks to the SDK's own listener. AppsFlyerPlugin creates one
 * instance per event, and the runnables read its listener field when they run, so with a null
 * listener the outcome is only logged.
 */
package com.sf.sdk.appsflyer;

import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.sf.sdk.SFRequestListener;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.service.AppExecutors;

/**
 * Outcomes are logged and then handed to SuccessRunnable or ErrorRunnable, which answer the
 * SFRequestListener on the main thread.
 */
class EventRequestListener implements AppsFlyerRequestListener {
    
    final String eventName;
    final AppsFlyerPlugin plugin;
    final SFRequestListener listener;

    EventRequestListener(final AppsFlyerPlugin plugin, String eventName, final SFRequestListener listener) {
        this.plugin = plugin;
        this.eventName = eventName;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        Logger.i("SFSDK", "AppsFlyer event " + eventName + " uploaded successfully.");
        AppExecutors.executeOnMainThread(new SuccessRunnable(this));
    }

    @Override
    public void onError(final int code, final String message) {
        Logger.e("SFSDK", "AppsFlyer event " + eventName + " uploaded failed.\n[" + code + "]"+message);
        // The code and message are passed to onFailed unchanged.
        AppExecutors.executeOnMainThread(new ErrorRunnable(this, code, message));
    }


}
