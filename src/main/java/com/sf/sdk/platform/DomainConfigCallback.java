/*
 * Receives the domain config that DomainManager delivers once DomainConfigTask found no usable
 * stored one. It then passes that config's current server URLs, with the task's activity, to
 * SFPlatformImpl.initSdk.
 */
package com.sf.sdk.platform;

import com.sf.sdk.SFConsumer;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.session2.DomainConfig;

class DomainConfigCallback implements SFConsumer {
    final DomainConfigTask task;

    DomainConfigCallback(DomainConfigTask task) {
        this.task = task;
    }

    public void onDomainLoaded(DomainConfig result) {
        Logger.i("SFSDK", "Sdk domain config has been requested successfully.");
        task.platform.initSdk(task.activity, result.getCurrentDomain());
    }

    @Override
    public void accept(Object result) {
        onDomainLoaded((DomainConfig) result);
    }
}
