package com.sf.sdk.login2;

import com.sf.sdk.data.SFUser;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.util.DeviceIdUtils;

class LoginSuccessTask implements Runnable {
    final LoginCallback outer;
    final SFUser user;


    LoginSuccessTask(LoginCallback callback, SFUser user) {
        this.outer = callback;
        this.user = user;
    }

    @Override
    public void run() {
        LoadingUtils.dismiss(outer.dialog);
        // The visitor id is stored only after the server accepted it, so a failed login keeps the
        // previous id.
        if (outer.isVisitor) {
            DeviceIdUtils.saveVisitorId(outer.item.getTitle());
        }
        SFPlatformImpl.getInstance().onLoginSuccess(user);
        if (outer.callback != null) {
            outer.callback.onSuccess(user);
        }
    }

}
