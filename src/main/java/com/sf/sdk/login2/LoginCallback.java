/*
 * Receives the account server's answer to a login request and finishes it on the main thread. A
 * success is handed to LoginSuccessTask, which reads this object's package-private fields. A
 * failure dismisses the loading dialog and reports to the platform. It then logs out for positive
 * codes and forwards to the caller's callback if one was given.
 */
package com.sf.sdk.login2;

import android.app.Activity;

import com.sf.sdk.api.Callback;
import com.sf.sdk.channel.LoginChannels;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.dialog.LoadingDialog;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.session2.ListItem;

class LoginCallback implements Callback {
    private static final String TAG = "SFSDK";

    final LoadingDialog dialog;
    /**
     * True only when performLogin replaced the openId with a freshly generated visitor id;
     * LoginSuccessTask then saves that id.
     */
    final boolean isNewVisitor;
    final ListItem item;
    final Callback callback;
    final int loginType;
    final Activity activity;


    LoginCallback(LoadingDialog dialog, boolean isNewVisitor, ListItem item, Callback callback, int loginType, Activity activity) {
        this.dialog = dialog;
        this.isNewVisitor = isNewVisitor;
        this.item = item;
        this.callback = callback;
        this.loginType = loginType;
        this.activity = activity;
    }

    public void handleLoginSuccess(final SFUser user) {
        // Execute on the main thread.
        AppExecutors.executeOnMainThread(new LoginSuccessTask(this, user));
    }
    @Override
    public void onFailed(final int code, final String msg) {
        Logger.e(TAG, LoginChannels.getChannelName(loginType) + " login failed. code:" + code + "; message:" + msg);
        AppExecutors.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                LoadingUtils.dismiss(dialog);
                SFPlatformImpl.getInstance().onLoginFailed(loginType, code, msg);
                // Positive codes also end the current session; zero or negative codes only report
                // the failure.
                if (code > 0) {
                    SFPlatformImpl.getInstance().logout(activity);
                }
                if (callback != null) {
                    callback.onFailed(code, msg);
                }
            }
        });
    }

    @Override
    public void onSuccess(Object o) {
        handleLoginSuccess((SFUser) o);
    }
}
