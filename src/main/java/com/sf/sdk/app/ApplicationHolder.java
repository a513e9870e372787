/*
 * Takes the host Application's lifecycle callbacks and starts or stops SDK parts in response,
 * keeping the Application in a static field for the rest of the SDK. onAttachBaseContext runs
 * first and readies Logger and RequestManager; onCreate stores the Application, then starts
 * platform, config, analytics and device-ID setup; onTerminate tears Logger and RequestManager
 * down. getApplication returns null until onCreate has run.
 */
package com.sf.sdk.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.sf.sdk.common.log.Logger;
import com.sf.sdk.login2.SdkUtils;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.platform.SdkHelper;
import com.sf.sdk.plugin.PluginManager;
import com.sf.sdk.request.RequestManager;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.settings.LoginConfig;
import com.sf.sdk.util.DeviceIdUtils;

public class ApplicationHolder {

    private static Application application;

    public static void onAttachBaseContext(Context base) {
        Logger.init(base);

        RequestManager.getInstance().configure(true);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        //ignored
    }

    public static void onTerminate(Application app) {
        Logger.destroy();

        RequestManager.getInstance().shutdown();
    }

    public static void onCreate(final Application app) {
        application = app;

        SFPlatformImpl.getInstance().attachApplication(app);

        Logger.i("SFSDK", "The sdk version is " + SdkUtils.getVersion() + ", platform is " + SdkManager.getInstance().getPlatformName() + ".");

        // Both worker tasks run off the calling thread and nothing waits for them, so
        // initApplication below and early callers may run before the config or device ID is ready;
        // a null config leaves whatever SdkManager already holds.
        AppExecutors.executeOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                LoginConfig config = SdkHelper.loadInitConfig();

                if(config != null) {
                    SdkManager.getInstance().setConfig(config);
                }

                PluginManager.getInstance().initAnalytics(app);
            }
        });

        AppExecutors.executeOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                DeviceIdUtils.initDeviceId(app);
            }
        });

        SFPlatformImpl.getInstance().getStorePlatform().initApplication(app);
    }

    public static Application getApplication() {
        return application;
    }
}
