/*
 * Runs on the disk IO executor during SFPlatformImpl.init to find the server URLs that start SDK
 * init. A stored domain config that has domains is installed in SdkManager and used at once.
 * Otherwise init waits until DomainManager hands a config to DomainConfigCallback, which then
 * calls initSdk. The fields carry the platform, the activity and the connectivity sampled in init
 * to that later step.
 */
package com.sf.sdk.platform;

import android.app.Activity;

import com.sf.sdk.common.log.Logger;
import com.sf.sdk.domain.DomainManager;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.session2.DomainConfig;

class DomainConfigTask implements Runnable {
    final SFPlatformImpl platform;
    final Activity activity;
    final boolean connected;

    DomainConfigTask(SFPlatformImpl platform, Activity activity, boolean connected) {
        this.platform = platform;
        this.activity = activity;
        this.connected = connected;
    }

    @Override
    public void run() {
        DomainConfig config = SdkHelper.loadDomainConfig();
        if (config != null && config.hasDomains()) {
            SdkManager.getInstance().setDomainConfig(config);
            Logger.i("SFSDK", "Sdk domain config has been read successfully.");
            platform.initSdk(activity, config.getCurrentDomain());
            // connected holds the connectivity seen at init, so the domain data is loaded again
            // only when the device was online.
            if (connected) {
                DomainManager.ensureLoaded();
            }
        } else {
            Logger.i("SFSDK", "Sdk is waiting for domain config request to succeed.");
            DomainManager.init(new DomainConfigCallback(this));
        }
    }
}
