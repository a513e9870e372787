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

    EventRequestListener(final AppsFlyerPlugin plugin, String eventName, final SFRequestListener SFRequestListener) {
        this.plugin = plugin;
        this.eventName = eventName;
        this.listener = SFRequestListener;
    }

    @Override
    public void onSuccess() {
        Logger.i("SFSDK", "AppsFlyer event " + eventName + " uploaded successfully.");
        AppExecutors.executeOnMainThread(new SuccessRunnable(this));
    }

    @Override
    public void onError(final int i, final String s) {
        Logger.e("SFSDK", "AppsFlyer event " + eventName + " uploaded failed.\n[" + i + "]"+s);
        AppExecutors.executeOnMainThread(new ErrorRunnable(this, i, s));
    }


}
