/*
 * Builds a parameter map for each SDK lifecycle, account, purchase, role and error event and hands
 * it to logEvent, which in this class only adds shared fields through addCommonProperties. Timing
 * state links pairs of calls: logInitStart and logLoginBegin (or a token refresh start) record an
 * elapsedRealtime value that onInitSuccess and logLoginSuccess turn into cost_ms and then clear.
 * The stored userId, set by setUserId and cleared on logout or account deletion, is added to each
 * event while it is non-empty. Pending work for this platform is held by AnalyticsManager and
 * drained by executeTasks, while queueEventAsync defers a single track call until the plugin is
 * ready.
 */
package com.sf.sdk.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sf.sdk.SFRequestListener;
import com.sf.sdk.data.SFOrder;
import com.sf.sdk.data.SFOrderResult;
import com.sf.sdk.data.SFRoleData;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.login2.SdkUtils;
import com.sf.sdk.platform.NetworkMonitor;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.platform.SdkHelper;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.session2.BaseOrder;
import com.sf.sdk.session2.TimeSpan;
import com.sf.sdk.util.DateUtils;
import com.sf.sdk.util.DeviceIdUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据打点基类
 */
public abstract class BaseAnalytics implements AnalyticsTracker {

    /**
     * Set by initialize; it keys this plugin's pending tasks in AnalyticsManager and is compared
     * with a fixed platform literal in logPurchase, and it is null before initialize runs.
     */
    protected String platformName;
    protected String userId;
    protected Context context;
    protected boolean debugMode = false;

    /**
     * 是否可用
     */
    protected boolean active = true;
    /**
     * 是否已初始化
     */
    protected boolean initialized = false;

    /**
     * Milliseconds from elapsedRealtime at logInitStart; 0 means no start was recorded, so cost_ms
     * is left out.
     */
    private long initStartTime = 0L;
    /**
     * Set by logLoginBegin or a token refresh start and reset to 0 by login success, login failure
     * and logout, so a stale start never feeds a later cost_ms.
     */
    private long loginStartTime = 0L;

    /**
     * 执行该平台缓存的待执行任务
     */
    @Override
    public void executeTasks() {
        // If any task throws, the loop stops. The tasks that already ran have been removed; the
        // failed one and those after it stay queued and run on the next call.
        try {
            // The lookup uses platformName, so tasks can only be found once initialize has stored
            // the name.
            List<Runnable> tasks = AnalyticsManager.getInstance().getPendingTasks(platformName);

            if (tasks == null || tasks.isEmpty()) {
                return;
            }

            // Runs a snapshot, so tasks added while the loop is running don't break iteration.
            // They stay in the list for the next call because only the snapshot's entries are
            // removed, each once it has run.
            List<Runnable> pendingTasks = new ArrayList<>(tasks);
            for (Runnable runnable : pendingTasks) {
                runnable.run();
                // remove drops the first equal entry only, so a Runnable queued twice runs twice
                // and removes one occurrence per run.
                tasks.remove(runnable);
            }
        } catch (Exception e) {
            String error = "BaseAnalytics:executeTasks with exception:" + e.getMessage();
            // The error is reported through the manager instead of being rethrown, so the caller
            // of executeTasks continues normally.
            AnalyticsManager.getInstance().notifySdkInternalError(error);
        }
    }

    @Override
    public void logInitStart() {
        // elapsedRealtime is monotonic and unaffected by wall-clock changes, so the measured
        // duration holds even if the user changes the device time.
        initStartTime = SystemClock.elapsedRealtime();
        Map<String, Object> params = new HashMap<>();
        logEvent("sdk_init_start", params);
    }

    @Override
    public void onInitSuccess() {
        Map<String, Object> params = new HashMap<>();
        params.put("success", true);
        if (initStartTime > 0) {
            // For example, a start at 5000 ms and success at 5800 ms gives the string "800ms", not
            // a number.
            params.put("cost_ms", (SystemClock.elapsedRealtime() - initStartTime) + "ms");
        }
        logEvent("sdk_init_success", params);
        // Reset after logging, so a second success without a new logInitStart omits cost_ms.
        initStartTime = 0L;
    }

    @Override
    public void onInitFailed(int code, String message) {
        Map<String, Object> params = new HashMap<>();
        params.put("success", false);
        params.put("http_code", code);
        params.put("http_message", message);
        // initStartTime is not reset here, so a later onInitSuccess still measures from the first
        // logInitStart.
        logEvent("sdk_init_failed", params);
    }

    @Override
    public void onLogout() {
        Map<String, Object> params = new HashMap<>();
        params.put("success", true);
        logEvent("sdk_logout", params);
        // userId is cleared only after logEvent, so the logout event itself still carries user_id
        // while later events do not.
        userId = null;
        loginStartTime = 0L;
    }

    @Override
    public void logRegister(SFUser user) {
        Map<String, Object> params = new HashMap<>();
        params.put("success", true);
        // user is dereferenced directly and must not be null.
        params.put("account_type", user.getAccountType());
        params.put("user_id", user.getUid());
        params.put("user_name", user.getLoginName());
        params.put("country_code", user.getCountryCode());
        params.put("token_suffix", SdkHelper.lastFourChars(user.getToken()));
        logEvent("sdk_register", params);
    }

    @Override
    public void logLinkBegin(int accountType, SFUser user) {
        Map<String, Object> param = new HashMap<>();
        param.put("account_type", accountType);
        param.put("user_id", user.getUid());
        param.put("user_name", user.getLoginName());
        param.put("token_suffix", SdkHelper.lastFourChars(user.getToken()));
        logEvent("sdk_link_begin", param);
    }

    /**
     * 记录Token刷新相关事件
     */
    @Override
    public void logTokenRefresh(String event, SFUser user, int errorCode, String errorMsg) {
        Map<String, Object> param = new HashMap<>();
        if ("sdk_refresh_token".equals(event)) {
            // Restarting the login timer here means a logLoginSuccess after a refresh reports
            // cost_ms measured from the refresh start.
            loginStartTime = SystemClock.elapsedRealtime();
            // For the start event success reflects only whether the network is connected at that
            // moment, not the refresh outcome.
            param.put("success", NetworkMonitor.getInstance().isConnected());
        } else {
            // True only for "sdk_refresh_token_success"; any other name, including the failed
            // event, gives false.
            param.put("success", "sdk_refresh_token_success".equals(event));
        }
        param.put("account_type", user.getAccountType());
        param.put("user_id", user.getUid());
        param.put("user_name", user.getLoginName());
        param.put("country_code", user.getCountryCode());
        param.put("token_suffix", SdkHelper.lastFourChars(user.getToken()));
        // Error fields are added only for the failed event; for other events errorCode and
        // errorMsg are ignored.
        if ("sdk_refresh_token_failed".equals(event)) {
            param.put("http_code", errorCode);
            param.put("http_message", errorMsg);
        }
        logEvent(event, param);
    }

    @Override
    public void logEmailVerify(String email, String verifyType) {
        Map<String, Object> params = new HashMap<>();
        params.put("success", true);
        params.put("email_address", email);
        params.put("verify_type", verifyType);
        logEvent("sdk_email_verify", params);
    }

    @Override
    public void logInternalError(String error) {
        Map<String, Object> params = new HashMap<>();
        params.put("error_message", error);
        logEvent("sdk_internal_error", params);
    }

    @Override
    public void logParseError(String url, String result, String error) {
        Map<String, Object> params = new HashMap<>();
        params.put("http_url", url);
        params.put("http_result", result);
        params.put("error_message", error);
        logEvent("sdk_parse_error", params);
    }

    /**
     * 记录开始登录
     *
     * @param accountType sdk用户类型
     */
    @Override
    public void logLoginBegin(int accountType) {
        // Overwrites any earlier start, so repeated begins measure from the latest one.
        loginStartTime = SystemClock.elapsedRealtime();
        Map<String, Object> params = new HashMap<>();
        params.put("account_type", accountType);
        logEvent("sdk_login_begin", params);
    }

    /**
     * 登录成功后调用
     *
     * @param user                 sdk用户数据
     * @param resumeFromBackground 是否从后台切回前台
     */
    @Override
    public void logLoginSuccess(SFUser user, boolean resumeFromBackground) {
        int accountType = user.getAccountType();
        Map<String, Object> params = new HashMap<>();
        params.put("success", true);
        params.put("account_type", accountType);
        params.put("user_id", user.getUid());
        params.put("user_name", user.getLoginName());
        params.put("country_code", user.getCountryCode());
        params.put("token_suffix", SdkHelper.lastFourChars(user.getToken()));
        params.put("resume_from_background", resumeFromBackground);
        // For example, a begin at 10000 ms and success at 12500 ms gives "2500ms"; with no
        // recorded begin (0) cost_ms is omitted.
        if (loginStartTime > 0) {
            params.put("cost_ms", (SystemClock.elapsedRealtime() - loginStartTime) + "ms");
        }
        logEvent("sdk_login_success", params);
        loginStartTime = 0L;
    }

    @Override
    public void logLoginFailed(int accountType, int errorCode, String errorMsg) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_type", accountType);
        params.put("http_code", errorCode);
        params.put("http_message", errorMsg);
        logEvent("sdk_login_failed", params);
        // Cleared so a later success without a new begin does not report a duration that spans the
        // failed attempt.
        loginStartTime = 0L;
    }

    /**
     * 账号绑定成功时调用
     */
    @Override
    public void logLinkSuccess(int accountType, SFUser user) {
        Map<String, Object> params = new HashMap<>();
        params.put("success", true);
        params.put("account_type", accountType);
        params.put("user_id", user.getUid());
        params.put("user_name", user.getLoginName());
        params.put("country_code", user.getCountryCode());
        params.put("token_suffix", SdkHelper.lastFourChars(user.getToken()));
        logEvent("sdk_link_success", params);
    }

    /**
     * 账号绑定失败时调用
     */
    @Override
    public void logLinkFailed(int accountType, int errorCode, String errorMsg) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_type", accountType);
        params.put("http_code", errorCode);
        params.put("http_message", errorMsg);
        logEvent("sdk_link_failed", params);
    }

    /**
     * 授权失败时调用
     */
    @Override
    public void logAuthorizationFailed(int accountType, int errorCode, String errorMsg, Map extraData) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("account_type", accountType);
        paramMap.put("http_code", errorCode);
        paramMap.put("http_message", errorMsg);
        if (extraData != null && !extraData.isEmpty()) {
            // putAll runs after the fixed keys, so an extraData entry named account_type,
            // http_code or http_message replaces them; the common fields added in logEvent
            // override extraData for their own keys.
            paramMap.putAll(extraData);
        }
        logEvent("sdk_authorization_failed", paramMap);
    }

    @Override
    public void logPurchase(String event, SFOrder order, int errorCode, String errorMsg) {
        Map<String, Object> params = new HashMap<>();
        if (order != null) {
            // Computed once and reused for price and, below, for the extra price and revenue keys.
            String formatPrice = order.formatPrice();
            params.put("price", formatPrice);
            params.put("currency", order.getCurrency());
            params.put("quantity", order.getQuantity());
            params.put("product_id", order.getProductID());
            params.put("product_name", order.getProductName());
            params.put("product_desc", order.getProductDesc());
            params.put("receipt_id", order.getCpOrderID());
            params.put("role_id", order.getRoleID());
            params.put("role_name", order.getRoleName());
            params.put("server_id", order.getServerID());
            params.put("server_name", order.getServerName());

            SFOrderResult mOrderResult = order.getOrderResult();
            // Server and platform order fields are added only when the order already carries a
            // result.
            if (mOrderResult != null) {
                params.put("order_id", mOrderResult.getOrderID());
                params.put("server_product_id", mOrderResult.getRealProductID());
                params.put("platform_price", mOrderResult.getPlatformPrice());
                params.put("platform_currency", mOrderResult.getPlatformCurrency());
                params.put("platform_order_id", mOrderResult.getPlatformOrderId());
                params.put("platform_product_id", mOrderResult.getPlatformProductId());
            }

            // 正式环境，支付成功, 且是 AppsFlyer平台，附带 SF 支付金额
            if (!SFPlatformImpl.getInstance().isTestMode() && TextUtils.equals(event, "sdk_purchase_success") && TextUtils.equals(platformName, "AppsFlyer")) {

                // These extra keys repeat price, currency and quantity only outside test mode, for
                // the success event, and when platformName equals the checked literal.
                params.put("af_price", formatPrice);
                params.put("af_revenue", formatPrice);

                params.put("af_currency", order.getCurrency());
                params.put("af_quantity", order.getQuantity());
            }
        }

        // Integer.MIN_VALUE is the marker for no error; any other value, including 0 and
        // negatives, adds the http fields.
        if (errorCode > Integer.MIN_VALUE) {// 有接口错误返回
            params.put("http_code", errorCode);
            params.put("http_message", errorMsg);
        }
        // With a null order the map holds at most the http fields before the common properties are
        // added.
        logEvent(event, params);
    }

    @Override
    public void logPreRegistration(BaseOrder sOrder) {
        Map<String, Object> params = new HashMap<>();
        params.put("success", true);
        params.put("product_id", sOrder.getProductId());
        params.put("product_name", sOrder.getPurchaseData());
        params.put("purchase_time", sOrder.getPurchaseTime());
        params.put("purchase_token", sOrder.getPurchaseToken());
        logEvent("sdk_pre_registration", params);
    }

    @Override
    public void logRoleEvent(String event, SFRoleData roleData) {
        Map<String, Object> params = new HashMap<>();
        if (roleData != null) {
            params.put("role_id", roleData.getRoleID());
            params.put("role_name", roleData.getRoleName());
            params.put("server_id", roleData.getServerID());
            params.put("server_name", roleData.getServerName());
            // Level and score are sent only for the upgrade event, and score is always 0 here.
            if (TextUtils.equals(event, "sdk_level_upgrade")) {
                params.put("level", roleData.getRoleLevel());
                params.put("score", 0);
            }
        }
        logEvent(event, params);
    }

    @Override
    public void logTutorialCompletion(String tutorialId, String content) {
        Map<String, Object> params = new HashMap<>();
        params.put("success", true);
        params.put("tutorial_id", tutorialId);
        params.put("content", content);
        logEvent("sdk_tutorial_completion", params);
    }

    @Override
    public void logAccountDeleted(TimeSpan timeSpan) {
        Map<String, Object> params = new HashMap<>();
        params.put("success", true);
        // Both times are formatted to minute precision with the same pattern.
        params.put("create_time", DateUtils.formatDate("yyyy-MM-dd HH:mm", timeSpan.getStartTime()));
        params.put("cancel_time", DateUtils.formatDate("yyyy-MM-dd HH:mm", timeSpan.getEndTime()));
        logEvent("sdk_deleted_account", params);
        // Cleared after logging, so the deletion event still carries the user's id and later
        // events do not.
        userId = null;
    }

    @Override
    public void logGameServerError(String error, String domain, String reason) {
        Map<String, Object> params = new HashMap<>();
        params.put("game_server_error", error);
        params.put("game_server_domain", domain);
        params.put("game_server_result", reason);
        logEvent("sdk_game_server_error", params);
    }

    @Override
    public void logGameCustomReview(float reviewScore, String reviewInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("game_review_score", reviewScore);
        params.put("game_review_comment", reviewInfo);
        logEvent("sdk_game_custom_review", params);
    }

    public void logEvent(final String event, final Map params) {
        // In this class logEvent only fills params in place through addCommonProperties with no
        // listener, so params must be a mutable, non-null map.
        addCommonProperties(event, params, null);
    }

    @Override
    public void addCommonProperties(final String event, final Map params, final SFRequestListener listener) {
        // When the stored id is non-empty it replaces any user_id the caller put, such as the uid
        // in logRegister; when it is null or empty the caller's value stays.
        if (!TextUtils.isEmpty(userId)) {
            params.put("user_id", userId);
        }
        // event_time comes from SdkManager's getServerTimeSync current time rather than the device
        // clock.
        params.put("event_time", DateUtils.formatTimestamp(SdkManager.getInstance().getServerTimeSync().getCurrentTime()));
        params.put("app_version", SdkUtils.getAppVersion());
        params.put("sdk_version", SdkUtils.getSdkVersion());
        params.put("device_id", DeviceIdUtils.getDeviceId());
        params.put("advertising_id", DeviceIdUtils.getAdvertisingId());
        params.put("platform_id", SdkManager.getInstance().getPlatformId());
        params.put("platform_name", SdkManager.getInstance().getPlatformName());
        params.put("network_type", NetworkMonitor.getInstance().getNetworkType());
    }

    protected void queueEvent(final String plugin, final String event, final Map params) {
        queueEventAsync(plugin, event, params, null);
    }

    protected void queueEventAsync(final String plugin, final String event, final Map params, final SFRequestListener listener) {
        // The Runnable keeps a reference to the same params map, so changes made to it before the
        // plugin becomes ready are included in the tracked event.
        AnalyticsManager.getInstance().whenPluginReady(plugin, new Runnable() {
            @Override
            public void run() {
                AnalyticsManager.getInstance().trackEventSingle(plugin, event, params, listener);
            }
        });
    }

    @Override
    public void initialize(Context context, String plugin) {
        // platformName must be set here before executeTasks can find this platform's queued tasks.
        this.platformName = plugin;
        this.context = context;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void setDebugMode(boolean debug) {
        this.debugMode = debug;
    }

    @Override
    public boolean isReady() {
        // Readiness is the active flag, which starts true and is not cleared anywhere in this
        // class.
        return this.active;
    }

    @Override
    public boolean isInitialized() {
        // initialized starts false and this class never sets it, so it stays false unless a
        // subclass changes it.
        return this.initialized;
    }
}
