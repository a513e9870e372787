/*
 * Application subclass that forwards attachBaseContext, onConfigurationChanged, onCreate and
 * onTerminate to ApplicationHolder, each after the framework's own handling.
 */
package com.sf.sdk.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class SFApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        ApplicationHolder.onAttachBaseContext(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ApplicationHolder.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ApplicationHolder.onCreate(this);
    }

    @Override
    public void onTerminate() {
        // Android only delivers onTerminate in emulated processes, so the shutdown in
        // ApplicationHolder.onTerminate does not run on real devices.
        super.onTerminate();

        ApplicationHolder.onTerminate(this);
    }
}
