/*
 * Decides what happens after a failed token refresh, on the main thread. For positive codes other
 * than 1003 and 1023, the cached login is cleared and a fresh login is started for a visitor or
 * Play Games account, while any other account type is logged out. Codes 1003 and 1023 log out
 * directly. Zero or negative codes keep the session and only add a login record for later upload.
 */
package com.sf.sdk.login2;

import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.channel.LoginChannels;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.util.DeviceIdUtils;

class TokenRefreshFailureTask implements Runnable {
    final TokenRefreshCallback refreshCallback;
    final int code;
    final String msg;

    TokenRefreshFailureTask(TokenRefreshCallback refreshCallback, int code, String msg) {
        this.refreshCallback = refreshCallback;
        this.code = code;
        this.msg = msg;
    }

    @Override
    public void run() {
        LoadingUtils.dismiss(refreshCallback.dialog);
        AnalyticsManager.getInstance().notifyRefreshToken("sdk_refresh_token_failed", refreshCallback.user, code, msg);
        if (code > 0) {
            int loginType = refreshCallback.user.getAccountType();
            // False only for 1003 and 1023. For example, code 1001 takes the re-login path and
            // 1003 the logout path.
            boolean recoverable = LoginFlow.isRecoverableError(code);
            if (recoverable) {
                // Clear the cached login.
                UserStore.clearLoginCache();
                if (loginType == LoginChannels.VISITOR) {
                    LoginFlow.loginVisitor(refreshCallback.activity, DeviceIdUtils.getVisitorId(), refreshCallback.showLoading);
                } else if (loginType == LoginChannels.PLAY_GAMES) {
                    LoginFlow.requestLogin(refreshCallback.activity, LoginChannels.PLAY_GAMES, refreshCallback.showLoading, null);
                } else {
                    SFPlatformImpl.getInstance().onLogout(refreshCallback.activity);
                }
            } else {
                // Trigger the logout callback.
                SFPlatformImpl.getInstance().onLogout(refreshCallback.activity);
            }
        } else {
            // Save login record.
            UserStore.addLoginRecord(refreshCallback.user.getUid());
        }
    }
}
