/*
 * Declares the analytics callbacks that each implementing tracking platform must provide: SDK
 * init, login, linking, token refresh, purchases, role events, reviews and error reports. It
 * extends SdkPlugin, so implementers also carry the plugin contract used by BaseAnalytics,
 * including initialize and isReady.
 */
package com.sf.sdk.analytics;

import com.sf.sdk.SFRequestListener;
import com.sf.sdk.data.SFOrder;
import com.sf.sdk.data.SFRoleData;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.session2.BaseOrder;
import com.sf.sdk.session2.TimeSpan;
import com.sf.sdk.plugin.SdkPlugin;

import java.util.Map;

/**
 * 不管什么平台都需要实现的功能
 */
public interface AnalyticsTracker extends SdkPlugin {
    void onInitFailed(int code, String message);

    void onInitSuccess();

    /**
     * 记录SDK初始化开始
     */
    void logInitStart();

    void onLogout();

    void addCommonProperties(String event, Map params, SFRequestListener listener);

    void setUserId(String userId);

    void setDebugMode(boolean debug);

    void logRegister(SFUser user);

    void logTutorialCompletion(String tutorialId, String content);

    void logLoginBegin(int accountType);

    /**
     * BaseAnalytics sends resumeFromBackground as resume_from_background, plus a cost_ms timing
     * when a login start was recorded.
     */
    void logLoginSuccess(SFUser user, boolean resumeFromBackground);

    void logAccountDeleted(TimeSpan timeSpan);

    void logLoginFailed(int accountType, int errorCode, String errorMsg);

    void logLinkBegin(int accountType, SFUser user);

    void logLinkSuccess(int accountType, SFUser user);

    void logEmailVerify(String email, String verifyType);

    /**
     * In BaseAnalytics the event name decides the success flag, whether the login timer restarts
     * and whether error fields are sent.
     */
    void logTokenRefresh(String event, SFUser user, int errorCode, String errorMsg);

    /**
     * BaseAnalytics treats an errorCode of Integer.MIN_VALUE as having no error and adds http
     * fields for any other value.
     */
    void logPurchase(String event, SFOrder sfOrder, int errorCode, String errorMsg);

    void logPreRegistration(BaseOrder sOrder);

    /**
     * BaseAnalytics runs the tasks queued for its platform; if one throws, it and the tasks after
     * it stay queued.
     */
    void executeTasks();

    void logRoleEvent(String event, SFRoleData roleData);

    void logParseError(String url, String result, String error);

    void logGameServerError(String error, String domain, String reason);

    void logGameCustomReview(float reviewScore, String reviewInfo);

    void logInternalError(String event);

    void logLinkFailed(int accountType, int errorCode, String errorMsg);

    /**
     * 授权失败时调用
     */
    void logAuthorizationFailed(int accountType, int errorCode, String errorMsg, Map extraData);

    /**
     * @return 是否已初始化
     */
    boolean isInitialized();
}
