/*
 * Runs on the main thread after a successful login: closes the loading dialog, saves a newly
 * generated visitor id, reports the user to the platform and then passes the same user to the
 * caller's callback, if any.
 */
package com.sf.sdk.login2;

import com.sf.sdk.data.SFUser;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.util.DeviceIdUtils;

class LoginSuccessTask implements Runnable {
    final LoginCallback loginCallback;
    final SFUser user;


    LoginSuccessTask(LoginCallback callback, SFUser user) {
        this.loginCallback = callback;
        this.user = user;
    }

    @Override
    public void run() {
        LoadingUtils.dismiss(loginCallback.dialog);
        if (loginCallback.isNewVisitor) {
            DeviceIdUtils.saveVisitorId(loginCallback.item.getOpenId());
        }
        SFPlatformImpl.getInstance().onLoginSuccess(user);
        if (loginCallback.callback != null) {
            loginCallback.callback.onSuccess(user);
        }
    }

}
