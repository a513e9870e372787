package com.sf.sdk.appsflyer;

import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.sf.sdk.SFRequestListener;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.service.AppExecutors;

/**
 * The SFRequestListener argument is not kept. Outcomes are only logged and then handed to
 * SuccessRunnable or ErrorRunnable on the main thread.
 */
class EventRequestListener implements AppsFlyerRequestListener {
    
    final String eventName;
    final AppsFlyerPlugin plugin;

    EventRequestListener(final AppsFlyerPlugin plugin, String eventName, final SFRequestListener SFRequestListener) {
        this.plugin = plugin;
        this.eventName = eventName;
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
