/*
 * Receives the result of a token refresh started by LoginFlow.refreshToken and finishes it on the
 * main thread. A success dismisses the dialog, reports analytics and installs the refreshed user
 * as current. A failure is logged here and handed to TokenRefreshFailureTask, which reads this
 * object's fields to pick a recovery path.
 */
package com.sf.sdk.login2;

import android.app.Activity;

import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.api.Callback;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.dialog.LoadingDialog;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.service.AppExecutors;

class TokenRefreshCallback implements Callback {
    private static final String TAG = "SFSDK";

    final LoadingDialog dialog;
    final SFUser user;
    final Activity activity;
    final boolean showLoading;

    TokenRefreshCallback(LoadingDialog dialog, SFUser user, Activity activity, boolean showLoading) {
        this.dialog = dialog;
        this.user = user;
        this.activity = activity;
        this.showLoading = showLoading;
    }

    public void handleRefreshSuccess(final SFUser newUser) {
        Logger.i(TAG, "Token refresh success. The current login uid:" + newUser.getUid());

        AppExecutors.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                LoadingUtils.dismiss(dialog);
                // Analytics is given the user from before the refresh, while the next line
                // installs the user returned by the server.
                AnalyticsManager.getInstance().notifyRefreshToken("sdk_refresh_token_success", user);
                SFPlatformImpl.getInstance().setCurrentUser(newUser);
            }
        });
    }

    @Override
    public void onFailed(final int code, final String msg) {
        Logger.e(TAG, "Token refresh failed. code:" + code + "; message:" + msg);
        AppExecutors.executeOnMainThread(new TokenRefreshFailureTask(this, code, msg));
    }

    @Override
    public void onSuccess(Object o) {
        handleRefreshSuccess((SFUser) o);
    }

}
