/*
 * Drives the SDK's login, token refresh, account linking and login-record upload. A session starts
 * either by refreshing a cached user whose token is still inside its expiry window, or by a fresh
 * login. In a fresh login, a channel sign-in through LoginManager2 yields a ListItem that
 * performLogin sends to AccountApi, and LoginCallback finishes the result. Refresh results go to
 * TokenRefreshCallback, and linking attaches a new channel to the user who was current when the
 * request began. Platform notifications and caller callbacks are posted to the main thread in most
 * paths, and every path that shows a loading dialog dismisses it in its result handlers.
 */
package com.sf.sdk.login2;

import android.app.Activity;
import android.text.TextUtils;

import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.api.Callback;
import com.sf.sdk.channel.LoginChannels;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.core.R;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.dialog.LoadingDialog;
import com.sf.sdk.account.AccountApi;
import com.sf.sdk.account.LoginLogUploader;
import com.sf.sdk.login.LoginManager2;
import com.sf.sdk.lifecycle.LoginRequest;
import com.sf.sdk.platform.NetworkMonitor;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.session2.ListItem;
import com.sf.sdk.session2.NamedTimestamp;
import com.sf.sdk.util.DeviceIdUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFlow {

    private static final String TAG = "SFSDK";

    /**
     * Reuses the cached user when its token is still valid. Otherwise it logs in as a visitor with
     * the stored visitor id instead of going through a login channel.
     */
    public static void silentLogin(Activity activity, boolean showLoading) {
        SFUser user = UserStore.getLoginUser();
        if (isTokenValid(user)) {
            Logger.i(TAG, "Start silent login. The last login uid:" + user.getUid());
            refreshToken(activity, user, showLoading);
        } else {
            String uid = DeviceIdUtils.getVisitorId();
            Logger.i(TAG, "Start silent login. The visitor login uid:" + uid);
            loginVisitor(activity, uid, showLoading);
        }
    }

    /**
     * Same cached-user check as silentLogin, but without a valid token it falls back to a Play
     * Games sign-in with no caller callback.
     */
    public static void login(Activity activity, boolean showLoading) {
        SFUser user = UserStore.getLoginUser();
        if (isTokenValid(user)) {
            Logger.i(TAG, "Start login. The last login uid:" + user.getUid());
            refreshToken(activity, user, showLoading);
        } else {
            requestLogin(activity, LoginChannels.PLAY_GAMES, showLoading, null);
        }
    }

    /**
     * Begins a channel sign-in and, on success, logs in to the account server with the returned
     * ListItem. A user who is already current marks the request as an app switch, which
     * performLogin uses for visitor logins. Failures are reported to the platform and the callback
     * directly on whatever thread the listener runs on.
     */
    public static void requestLogin(Activity activity,
                                    int loginType,
                                    boolean showLoading,
                                    Callback callback) {
        AnalyticsManager.getInstance().notifyLoginBegin(loginType);
        final LoginRequest request = LoginRequest.create(activity);
        LoginManager2.getInstance().beginLogin(request, loginType, new SFRequestResultListener() {

            @Override
            public void onSuccess(Object obj) {
                SFUser currentUser = SFPlatformImpl.getInstance().getCurrentUser();
                boolean isAppSwitch = currentUser != null;
                performLogin(activity, (ListItem) obj, isAppSwitch, showLoading, callback);
            }

            @Override
            public void onFailed(final int code, final String msg) {
                Logger.e(TAG, LoginChannels.getChannelName(loginType) + " login failed. code:" + code + "; message:" + msg);
                SFPlatformImpl.getInstance().onLoginFailed(loginType, code, msg);
                if (callback != null) {
                    callback.onFailed(code, msg);
                }
            }

        });
    }

    /**
     * Returns false only for codes 1003 and 1023; TokenRefreshFailureTask logs out for those
     * instead of retrying a login.
     */
    static boolean isRecoverableError(int code) {
        return code != 1003
                && code != 1023;
    }

    /**
     * Applies the cached user at once and then refreshes its token in the background. Without a
     * network the cached session is kept, a login record is stored for later upload and the
     * platform is told to refresh the user later. No dialog is shown in that case.
     */
    public static void refreshToken(final Activity activity, final SFUser user, final boolean showLoading) {
        AnalyticsManager.getInstance().notifyRefreshToken("sdk_refresh_token", user);
        // Deduct the seconds elapsed since the last login from the expired time.
        long lastLoginTime = UserStore.getLastLoginTime();
        long timeInterval = (SdkManager.getInstance().getServerTimeSync().getCurrentTime()
                - lastLoginTime) / 1000;
        // Example: an expired time of 2592000 seconds and a last login 86400000 ms ago give an
        // interval of 86400 and a remaining expired time of 2505600.
        user.setExpiredTime(user.getExpiredTime() - timeInterval);
        // Apply the cached user on the main thread before refreshing.
        AppExecutors.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                SFPlatformImpl.getInstance().handleLoginSuccess(user, false);
            }
        });

        if (!NetworkMonitor.getInstance().isConnected()) {
            Logger.e(TAG, "Token refresh failed. Currently the network is not available.");
            String msg = activity.getString(R.string.sf_error_network_error);
            // Save login record.
            UserStore.addLoginRecord(user.getUid());
            AnalyticsManager.getInstance().notifyRefreshToken("sdk_refresh_token_failed",
                    user, -3, msg);
            SFPlatformImpl.getInstance().markNeedRefreshUser();
            return;
        }

        Logger.i(TAG, "Token refresh start...");
        // The dialog is shown only after the offline check, so the early return needs no dismiss.
        final LoadingDialog dialog = LoadingUtils.show(activity, showLoading);
        AccountApi.refreshToken(user, new TokenRefreshCallback(dialog, user, activity, showLoading));
    }

    /**
     * Logs in to the account server. If the login is type 1, another user is current and custom
     * mode is on, a freshly generated visitor id replaces the openId. That id is saved only after
     * the login succeeds.
     */
    public static void performLogin(final Activity activity,
                                    final ListItem item,
                                    final boolean isAppSwitch,
                                    final boolean showLoading,
                                    final Callback callback) {
        // LoginCallback dismisses this dialog on both success and failure.
        final LoadingDialog dialog = LoadingUtils.show(activity, showLoading);
        final int loginType = item.getLoginType();
        final boolean isNewVisitor = isAppSwitch && loginType == LoginChannels.VISITOR
                && SdkManager.getInstance().isCustomModeEnabled();
        if (isNewVisitor) {
            item.setOpenId(DeviceIdUtils.generateVisitorId());
            Logger.i(TAG, "Visitor login uid:" + item.getOpenId());
        }

        AccountApi.login(item, new LoginCallback(dialog, isNewVisitor, item, callback, loginType, activity));
    }

    /**
     * Builds a visitor ListItem from the given uid and logs in without a callback. Because
     * isAppSwitch is false, the uid is never replaced by a generated one.
     */
    public static void loginVisitor(Activity activity, String uid, boolean showLoading) {
        ListItem item = new ListItem();
        item.setOpenId(uid);
        item.setLoginType(LoginChannels.VISITOR);
        AnalyticsManager.getInstance().notifyLoginBegin(item.getLoginType());
        performLogin(activity, item, false, showLoading, null);
    }

    /**
     * Starts a channel sign-in to attach another account to the user who is current now. That user
     * is captured before the sign-in, so a later change of user does not alter which account is
     * linked. Failures are posted to the main thread before reaching the platform and the
     * callback.
     */
    public static void requestLink(final Activity activity,
                                   final int loginType,
                                   final boolean showLoading,
                                   final Callback callback) {
        final SFUser currentUser = SFPlatformImpl.getInstance().getCurrentUser();
        AnalyticsManager.getInstance().notifyLinkBegin(loginType, currentUser);
        final LoginRequest request = LoginRequest.create(activity);
        LoginManager2.getInstance().startLogin(request, loginType, new SFRequestResultListener() {

            @Override
            public void onSuccess(Object obj) {
                linkAccount(activity, (ListItem) obj, currentUser, showLoading, callback);
            }

            @Override
            public void onFailed(final int code, final String msg) {
                Logger.e(TAG, LoginChannels.getChannelName(loginType) + " linked failed. code:" + code + "; message:" + msg);
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        SFPlatformImpl.getInstance().onLinkFailed(loginType, code, msg);
                        if (callback != null) {
                            callback.onFailed(code, msg);
                        }
                    }
                });
            }

        });
    }

    /**
     * Sends the channel's ListItem and the user to AccountApi.link. Both outcomes dismiss the
     * dialog and notify the platform on the main thread before the caller's callback.
     */
    private static void linkAccount(final Activity activity,
                                    final ListItem item,
                                    final SFUser user,
                                    final boolean showLoading,
                                    final Callback callback) {
        final LoadingDialog dialog = LoadingUtils.show(activity, showLoading);
        final int loginType = item.getLoginType();
        AccountApi.link(item, user, new Callback() {

            public void handleSuccess(final SFUser obj) {
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingUtils.dismiss(dialog);
                        SFPlatformImpl.getInstance().onLinkSuccess(loginType, obj);
                        if (callback != null) {
                            callback.onSuccess(obj);
                        }
                    }
                });
            }

            @Override
            public void onFailed(final int code, final String msg) {
                Logger.e(TAG, LoginChannels.getChannelName(loginType) + " link failed. code:" + code + "; message:" + msg);
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingUtils.dismiss(dialog);
                        SFPlatformImpl.getInstance().onLinkFailed(loginType, code, msg);
                        if (callback != null) {
                            callback.onFailed(code, msg);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(Object o) {
                handleSuccess((SFUser) o);
            }

        });
    }

    /**
     * Mutates the user: a zero expired time is replaced with the default before the check.
     */
    public static boolean isTokenValid(SFUser user) {
        if (user == null || TextUtils.isEmpty(user.getUid())
                || TextUtils.isEmpty(user.getToken())) {
            return false;
        }
        if (user.getExpiredTime() == 0) {
            // The default expired time is 30 days(60 * 60 * 24 * 30).
            user.setExpiredTime(2592000);
        }

        // Valid while the seconds since the last login stay at least one minute below the expired time.
        long lastLoginTime = UserStore.getLastLoginTime();
        long currentTime = SdkManager.getInstance().getServerTimeSync().getCurrentTime();
        long timeInterval = (currentTime - lastLoginTime) / 1000;
        // Example: with an expired time of 2592000, an interval of 2591940 seconds is still valid
        // and 2591941 is not. A negative interval, from a login time ahead of the current time,
        // also counts as valid.
        return timeInterval <= user.getExpiredTime() - 60;
    }

    /**
     * Turns each record into a loginlog event with its uid and a duration clamped at zero, then
     * uploads them as one JSON array. Records that fail to serialize are left out of the upload.
     * On failure the whole list is appended back to storage through saveLoginRecords.
     */
    public static void uploadLoginRecords(final List<NamedTimestamp> records) {
        long currentTime = System.currentTimeMillis();
        JSONArray data = new JSONArray();
        for (NamedTimestamp record : records) {
            try {
                JSONObject object = new JSONObject();
                object.putOpt("uid", record.getName());
                long duration = Math.max(0, record.elapsedSince(currentTime));
                object.putOpt("duration", duration);
                object.putOpt("eventname", "loginlog");
                data.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LoginLogUploader.upload(data, new Callback() {

            public void handleSuccess(Void obj) {
                Logger.i(TAG, "Upload login record successfully.[" + records.size() + " records]");
            }

            @Override
            public void onFailed(int code, String msg) {
                Logger.e(TAG, "Upload login record failed. code:" + code + "; message:" + msg);
                // Save the records locally again.
                UserStore.saveLoginRecords(records);
            }

            @Override
            public void onSuccess(Object o) {
                handleSuccess((Void) o);
            }

        });
    }

    /**
     * Any user flagged as a new account counts at once. Otherwise both times must be positive, and
     * the server time may lead the register time by less than 600000. For example, 300000
     * qualifies and 600000 does not.
     */
    public static boolean isRecentlyRegistered(SFUser user) {
        if (user.isNewAccount()) {
            return true;
        }

        /**
         * A user counts as newly registered when the registration happened within the last
         * 10 minutes of server time and the uid is not yet in the stored register accounts.
         */
        long registerTime = user.getRegisterTime();
        long currentTime = SdkManager.getInstance().getServerTimeSync().getServerTime();

        long timeInterval = currentTime - registerTime;
        if (registerTime > 0 && currentTime > 0 && timeInterval >= 0 && timeInterval < 600000L) {
            List<String> accounts = UserStore.getRegisterAccounts();
            // A missing register-account list means no uid has been recorded, so the user counts
            // as new.
            return accounts == null || !accounts.contains(user.getUid());
        }
        return false;
    }

}
