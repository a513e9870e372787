/*
 * Implements the SDK's public platform API as one process-wide instance and routes game calls to
 * the login, payment, account, analytics and store-platform helpers. init stores the listener and
 * activity, registers the network listener and hands off to DomainConfigTask, which calls initSdk.
 * initSdk completes at once from a cached init config, or otherwise waits until requestInitLog
 * succeeds and calls initComplete. Many public calls first check initialized, a logged-in
 * currentUser and connectivity, and report failures through sdkListener, a toast or the given
 * callback. Server callbacks here mostly post listener and dialog work to the main thread, while
 * volatile flags carry init and login state between threads.
 */
package com.sf.sdk.platform;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Consumer;

import com.sf.sdk.SFFirebaseMessagingListener;
import com.sf.sdk.SFGameService;
import com.sf.sdk.SFLocaleCurrencyListener;
import com.sf.sdk.SFPlatform;
import com.sf.sdk.SFRequestListener;
import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.SFResultListener;
import com.sf.sdk.SFSDKListener;
import com.sf.sdk.analytics.SFAnalytics;
import com.sf.sdk.api.Callback;
import com.sf.sdk.app.ApplicationHolder;
import com.sf.sdk.lifecycle.LoginRequest;
import com.sf.sdk.channel.LoginChannels;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.core.R;
import com.sf.sdk.data.SFAccount;
import com.sf.sdk.data.SFAdRevenue;
import com.sf.sdk.data.SFAppsFlyerData;
import com.sf.sdk.data.SFFirebaseData;
import com.sf.sdk.data.SFFirebaseMessage;
import com.sf.sdk.data.SFInitParams;
import com.sf.sdk.data.SFOrder;
import com.sf.sdk.data.SFProfile;
import com.sf.sdk.data.SFRefund;
import com.sf.sdk.data.SFRoleData;
import com.sf.sdk.data.SFShareContent;
import com.sf.sdk.data.SFThinkingData;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.deeplink.DeepLinks;
import com.sf.sdk.dialog.CancelVerifyDialog;
import com.sf.sdk.dialog.ConfirmDialog;
import com.sf.sdk.dialog.LoadingDialog;
import com.sf.sdk.domain.DomainManager;
import com.sf.sdk.internal.SFInternalProvider;
import com.sf.sdk.lifecycle.AppLifecycleTracker;
import com.sf.sdk.login.LoginManager2;
import com.sf.sdk.login2.LoadingUtils;
import com.sf.sdk.login2.LoginFlow;
import com.sf.sdk.login2.SdkUtils;
import com.sf.sdk.login2.UserStore;
import com.sf.sdk.payment.PaymentManager;
import com.sf.sdk.playgames.PlayGamesService;
import com.sf.sdk.playgames.PlayServicesUtil;
import com.sf.sdk.plugin.PluginManager;
import com.sf.sdk.account.AccountApi;
import com.sf.sdk.order.OrderApi;
import com.sf.sdk.requests.RoleApi;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.session2.DomainConfig;
import com.sf.sdk.session2.ListItem;
import com.sf.sdk.session2.ServerUrls;
import com.sf.sdk.session2.TimeSpan;
import com.sf.sdk.settings.LoginConfig;
import com.sf.sdk.settings.SdkConfig;
import com.sf.sdk.settings.ServiceClassHolder;
import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.util.DeviceIdUtils;
import com.sf.sdk.util.ErrorMessages;
import com.sf.sdk.util.LocaleUtils;
import com.sf.sdk.util.PluginFactory;
import com.sf.sdk.util.PreferenceUtils;
import com.sf.sdk.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SFPlatformImpl extends SFPlatform {
    /**
     * Starts as the holder's application and is replaced by the Application passed to
     * attachApplication or taken in init. It is used for strings, toasts and browser launches, so
     * those need no activity.
     */
    private Context appContext;

    /**
     * Holds the activity from init or from the latest login without keeping it alive. The network
     * listener reads it for game-service authentication, and handleLoginSuccess reads it for
     * purchase recovery; both skip a cleared, destroyed or finishing activity.
     */
    private WeakReference<Activity> activityRef = null;

    private volatile boolean testMode = false;
    private volatile boolean debugMode = false;
    /**
     * Set to true only in initComplete and never reset in this class. A repeat init therefore goes
     * straight to initComplete while SdkManager still holds a config.
     */
    private volatile boolean initialized = false;
    /**
     * True from the start of initSdk until initComplete, or until the init-log request fails or
     * throws. While it is true, login is deferred through loginPending, and queryProfile,
     * refreshUser, the review calls and account loading report not-initialized.
     */
    private volatile boolean initializing = false;
    /**
     * Set only when a silent visitor login starts, and cleared by onLoginFailed and
     * handleLoginSuccess. While it is set, login shows a loading toast instead of starting a
     * second flow.
     */
    private volatile boolean loginInProgress = false;
    /**
     * Set when login is called during init. initComplete clears it and replays login with the
     * saved showLoading value. A failed init clears it and reports onLoginFailed instead.
     */
    private volatile boolean loginPending = false;
    /**
     * Last showLoading value passed to login; initComplete replays a deferred login with it, and
     * isShowLoading exposes it.
     */
    private volatile boolean showLoading = false;
    /**
     * Set by the success callback of requestInitLog. retryInitIfNeeded reissues the request on
     * reconnect while this is false.
     */
    private volatile boolean initLogDone = false;
    /**
     * Set by the success callback of requestInitConfig. It is retried on reconnect the same way as
     * initLogDone.
     */
    private volatile boolean initConfigDone = false;
    /**
     * Raised through markNeedRefreshUser. On the next reconnect with a logged-in user, the network
     * listener clears it and reloads the user, the accounts and the products; clearSession clears
     * it too.
     */
    private volatile boolean needRefreshUser = false;

    /**
     * Linked accounts of the current user, keyed by account type and rebuilt by cacheAccounts
     * after each successful account query. switchAccount and isOnlyDefaultAccount read it to
     * decide whether a visitor has other accounts.
     */
    private final Map<Integer, SFAccount> accountsByType = new HashMap();

    /**
     * Last role data accepted by submit, stamped with the uid and channel. getRoleData returns it,
     * and clearSession drops it.
     */
    private SFRoleData roleData;
    private SFUser currentUser;
    /**
     * Set through setPendingLinkUser and cleared by onLinkSuccess and clearSession. While it is
     * set, onLoginFailed turns error 1023 into a dialog that opens customer service with this
     * user's details.
     */
    private SFUser pendingLinkUser;
    private SFSDKListener sdkListener;
    private ShareHandler shareHelper;

    private SFGameService gameService;
    /**
     * Created lazily by getStorePlatform and reused for reviews, store pages, Crashlytics ids and
     * activity preparation.
     */
    private Platform storePlatform;

    /**
     * Set by setLocaleCurrencyList and replayed to any listener registered later. destroy drops
     * it, and refreshProducts empties it in place.
     */
    private List localeCurrencyList;
    private SFLocaleCurrencyListener localeCurrencyListener;

    /**
     * A SystemClock.elapsedRealtime() value in milliseconds. It throttles
     * checkMemoryAndRecoverPurchases to one recovery per 60 s.
     */
    private long lastMemoryCheckTime;
    /**
     * Latest messaging token from setFirebaseToken. getFirebaseData copies it into the data, and a
     * newly set messaging listener receives it.
     */
    private String firebaseToken;
    private SFFirebaseMessagingListener firebaseMessagingListener;

    /**
     * Registered in attachApplication. It supplies getTopActivity. On resume after init, with a
     * user logged in, it may have PaymentManager recover unfinished purchases.
     */
    private final AppLifecycleTracker lifecycleCallback = new AppLifecycleTracker() {
        @Override
        public void onActivityDestroyed(Activity activity) {
            super.onActivityDestroyed(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            super.onActivityResumed(activity);
            // Purchases are recovered on resume only after init and with a user logged in;
            // checkMemoryAndRecoverPurchases then limits how often that happens.
            if (initialized && currentUser != null) {
                checkMemoryAndRecoverPurchases(activity);
            }
        }
    };

    /**
     * Added in init and removed in destroy. Each time the connection returns, it retries
     * unfinished init requests and uploads stored login records; it also reloads user data when a
     * refresh was marked.
     */
    private final NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(boolean connected, String networkType) {
            Logger.i("SFSDK", "The network type changed:" + networkType);
            if (connected) {
                retryInitIfNeeded();
                syncPendingLogs();
                // The flag is cleared before the reloads, so a later reconnect refreshes again
                // only after another markNeedRefreshUser call.
                if (needRefreshUser && currentUser != null) {
                    needRefreshUser = false;
                    refreshUser(null);
                    loadAccounts(null);
                    refreshProducts();
                    Activity activity = activityRef.get();
                    // Authentication runs only for a live activity and only when getGameService
                    // yields a PlayGamesService. Calling getGameService here also rebinds the
                    // cached service to this activity.
                    if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                        SFGameService gameService = getGameService(activity);
                        if (gameService instanceof PlayGamesService) {
                            ((PlayGamesService) gameService).authenticate();
                        }
                    }
                }
            }
        }
    };

    /**
     * Private so the only instance is the one SingletonHolder creates. appContext may still be
     * replaced by attachApplication or init.
     */
    private SFPlatformImpl() {
        this.appContext = ApplicationHolder.getApplication();
    }

    /**
     * Gets the instance of SFPlatformImpl.
     *
     * @return The instance of SFPlatformImpl.
     */
    public static SFPlatformImpl getInstance() {
        // SingletonHolder is initialized on the first call, so the instance is created lazily and
        // once, by the class initialization rules of the JVM.
        return SingletonHolder.instance;
    }

    /**
     * Notifies the listener that the game exits.
     */
    private void notifyExitGame() {
        if (this.sdkListener != null) {
            this.sdkListener.onExitGame();
        }
    }

    /**
     * Clears the cached locale currencies and requests the list again.
     */
    private void refreshProducts() {
        // PaymentManager is reset only when a list was cached. The list is emptied in place, so a
        // reference already handed to the locale currency listener also becomes empty.
        if (this.localeCurrencyList != null) {
            this.localeCurrencyList.clear();
            PaymentManager.getInstance().resetComponent();
        }

        // On success the product ids go to PaymentManager; a failed request changes nothing here.
        OrderApi.requestProducts(new Callback() {
            public void onProductsLoaded(List products) {
                PaymentManager.getInstance().setProductIds(products);
            }

            @Override
            public void onSuccess(Object result) {
                onProductsLoaded((List) result);
            }

            @Override
            public void onFailed(int code, String message) {
            }
        });
    }

    @Override
    public void checkRefund(Activity activity, final SFResultListener resultListener) {
        ensureMainThread();
        if (!initialized) {
            String message = activity.getString(R.string.sf_not_init);
            Logger.i("SFSDK", message);
            UiUtils.showToast(activity, message);
            return;
        }

        if (currentUser == null) {
            String message = activity.getString(R.string.sf_user_not_login);
            Logger.i("SFSDK", message);
            UiUtils.showToast(activity, message);
            return;
        }

        if (!NetworkMonitor.getInstance().isConnected()) {
            String message = activity.getString(R.string.sf_error_network_error);
            Logger.i("SFSDK", message);
            UiUtils.showToast(activity, message);
            return;
        }
        final LoadingDialog loading = LoadingUtils.showLoading(activity, true);
        OrderApi.checkRefund(currentUser.getAccountType(), currentUser.getUid(), currentUser.getName(), currentUser.getToken(), new Callback() {
            public void onRefundLoaded(final SFRefund refund) {
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingUtils.dismissLoading(loading);
                        // An empty server message is replaced with the local warning text. A null
                        // refund skips the listener, while a failed request passes null to it.
                        if (refund != null && TextUtils.isEmpty(refund.getMessage())) {
                            refund.setMessage(activity.getString(R.string.sf_refund_warning_tips));
                        }
                        if (resultListener != null && refund != null) {
                            resultListener.onResult(refund);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(Object result) {
                onRefundLoaded((SFRefund) result);
            }

            @Override
            public void onFailed(int code, String message) {
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingUtils.dismissLoading(loading);
                        if (resultListener != null)
                            resultListener.onResult(null);
                    }
                });
            }
        });
    }


    @Override
    public void checkRefund(Activity activity) {
        checkRefund(activity, new SFResultListener() {
            public void onRefundResult(SFRefund refund) {
                if (refund != null && refund.getAmount() > 0) {
                    new ConfirmDialog(activity, activity.getString(R.string.sf_refund_warning_tips))
                            .showWithOptions(false, true);
                }
            }

            @Override
            public void onResult(Object value) {
                onRefundResult((SFRefund) value);
            }
        });
    }

    @Override
    public void community(String pageName, SFRequestListener callback) {
        if (!initialized) {
            if (callback != null) {
                callback.onFailed(-1, appContext.getString(R.string.sf_not_init));
            }
        } else {
            LoginConfig.LocalizedLinks links = SdkManager.getInstance().getLocalizedLinks();
            String url = links == null ? null : links.getLink(pageName);
            if (TextUtils.isEmpty(url)) {
                if (callback != null) {
                    callback.onFailed(-1, appContext.getString(R.string.sf_error_data_exception));
                }
            } else {
                boolean result = SdkUtils.openBrowser(appContext, url);
                if (callback != null) {
                    if (result) {
                        callback.onSuccess();
                    } else {
                        callback.onFailed(-1, appContext.getString(R.string.sf_error_data_exception));
                    }
                }
            }
        }
    }

    @Override
    public void completeTutorial(String tutorialId, String tutorialName) {
        AnalyticsManager.getInstance().notifyCompleteTutorial(tutorialId, tutorialName);
    }

    @Override
    public void deleteAccount(final Activity activity) {
        ensureMainThread();
        // check initialization
        if (!initialized) {
            String message = activity.getString(R.string.sf_not_init);
            Logger.i("SFSDK", message);
            UiUtils.showToast(activity, message);
            return;
        }

        // check if the user is logged in
        if (currentUser == null) {
            String message = activity.getString(R.string.sf_user_not_login);
            Logger.i("SFSDK", message);
            UiUtils.showToast(activity, message);
            return;
        }

        // check network
        if (!NetworkMonitor.getInstance().isConnected()) {
            String message = activity.getString(R.string.sf_error_network_error);
            Logger.i("SFSDK", message);
            UiUtils.showToast(activity, message);
            return;
        }

        ConfirmDialog dialog = new ConfirmDialog(activity,
                activity.getString(R.string.sf_cancel_account_title),
                activity.getString(R.string.sf_cancel_account_desc));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                requestAccountDeletion(activity);

            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    @Override
    public void destroy() {
        if (localeCurrencyList != null) {
            localeCurrencyList.clear();
            localeCurrencyList = null;
        }
        shareHelper = null;
        localeCurrencyListener = null;
        PaymentManager.getInstance().destroyComponent();
        NetworkMonitor.getInstance().removeListener(networkListener);
    }

    @Override
    public String getAdvertisingId() {
        return DeviceIdUtils.getAdvertisingId();
    }

    /**
     * Gets AppsFlyerData.
     */
    @Override
    public SFAppsFlyerData getAppsFlyerData() {
        // When the in-memory data has no conversion data, the value stored under the preference
        // key is filled in. A null from SdkManager is returned as is.
        SFAppsFlyerData appsFlyerData = SdkManager.getInstance().getAppsFlyerData();
        if (appsFlyerData != null && TextUtils.isEmpty(appsFlyerData.getConversionData())) {
            appsFlyerData.setConversionData(PreferenceUtils.getString("sf.appsflyer.data", null));
        }
        return appsFlyerData;
    }

    @Override
    public String getDeviceID() {
        return DeviceIdUtils.getDeviceId();
    }

    /**
     * Gets SFFirebaseData for SFSDK.
     *
     * @return The SFFirebaseData.
     */
    @Override
    public SFFirebaseData getFirebaseData() {
        SFFirebaseData firebaseData = SdkManager.getInstance().getFirebaseData();
        // The token held here overrides the one in the data only when it is non-empty; a null data
        // object is returned unchanged.
        if (firebaseData != null && !TextUtils.isEmpty(firebaseToken)) {
            firebaseData.setFirebaseMessagingToken(firebaseToken);
        }
        return firebaseData;
    }

    @Override
    public String getGameServerDomainWhenOtherError(String failedDomain) {
        DomainManager.ensureLoaded();
        String targetDomain = SdkHelper.selectBackupHost(failedDomain);
        AnalyticsManager.getInstance().notifyGameServerError("OtherError", failedDomain, targetDomain);
        return targetDomain;
    }

    @Override
    public List getGameServerIpWhenSSLError(String domain) {
        DomainManager.ensureLoaded();
        List serverIps = SdkHelper.getGameServerIps();
        AnalyticsManager.getInstance().notifyGameServerError("SSLError", domain, serverIps.toString());
        return serverIps;
    }

    @Override
    public List getGameServerIpWhenUnknownHost(String domain) {
        DomainManager.ensureLoaded();
        List fallbackIps = SdkHelper.getFallbackServerIps();
        AnalyticsManager.getInstance().notifyGameServerError("UnknownHost", domain, fallbackIps.toString());
        return fallbackIps;
    }

    @Override
    public SFGameService getGameService(Activity activity) {
        if (gameService == null || activity != gameService.getActivity()) {
            gameService = new PlayGamesService(activity);
        }
        return gameService;
    }

    @Override
    public String getGameStaticDomainWhenError(String failedDomain) {
        DomainManager.ensureLoaded();
        String targetDomain = SdkHelper.selectHost(failedDomain);
        AnalyticsManager.getInstance().notifyGameServerError("StaticDomainError", failedDomain, targetDomain);
        return targetDomain;
    }

    @Override
    public String getPlatformName() {
        return SdkManager.getInstance().getPlatformName();
    }

    @Override
    public String getSdkVersion() {
        return SdkUtils.getVersion();
    }

    @Override
    public SFThinkingData getThinkingData() {
        return SdkManager.getInstance().getThinkingData();
    }

    @Override
    public void init(Activity activity, SFSDKListener callback) {
        SdkConfig configStore = SdkManager.getInstance().getConfigStore();
        SFInitParams params = new SFInitParams.Builder()
                .setAppID(configStore.getSdkAppId())
                .setAppKey(configStore.getSdkAppKey()).build();
        init(activity, params, callback);
    }

    @Override
    public void launchGameCustomReview(float rating, String comment, SFResultListener callback) {
        ensureMainThread();
        if (initializing || !initialized) {
            Logger.i("SFSDK", appContext.getString(R.string.sf_not_init));
            if (callback != null) {
                callback.onResult(false);
            }
        } else {
            AnalyticsManager.getInstance().notifyGameCustomReview(rating, comment);
            if (rating >= SdkManager.getInstance().getGoogleStoreScore()) {
                getStorePlatform().openStore(appContext, appContext.getPackageName());
            }
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    @Override
    public void launchInAppReview(Activity activity, final SFResultListener callback) {
        ensureMainThread();
        if (initializing || !initialized) {
            Logger.i("SFSDK", appContext.getString(R.string.sf_not_init));
            if (callback != null) {
                callback.onResult(false);
            }
        } else {
            getStorePlatform().requestReview(activity, callback);
        }
    }

    @Override
    public void linkAccount(final Activity activity, final int accountType) {
        ensureMainThread();
        // check initialization
        if (!initialized) {
            String message = activity.getString(R.string.sf_not_init);
            Logger.i("SFSDK", message);
            onLinkError(-1, message);
            return;
        }

        // check if the user is logged in
        if (currentUser == null) {
            String message = activity.getString(R.string.sf_user_not_login);
            Logger.i("SFSDK", message);
            onLinkError(-1, message);
            return;
        }

        // check network
        if (!NetworkMonitor.getInstance().isConnected()) {
            onLinkError(-3,
                    activity.getString(R.string.sf_error_network_error));
            return;
        }

        // requests account linking with UI
        LoginFlow.requestLink(activity, accountType, true, null);
    }

    /**
     * Logins an account.
     *
     * @param activity Activity
     */
    @Override
    public void login(Activity activity) {
        // Defaults to showing the loading UI during login.
        login(activity, true);
    }

    @Override
    public void loginAccount(Activity activity, int type) {
        // Goes through the same guards and visitor checks as switchAccount.
        switchAccount(activity, type);
    }

    @Override
    public void logout(Activity activity) {
        ensureMainThread();
        Logger.i("SFSDK", "Sdk logout called");
        if (currentUser == null) {
            return;
        }
        onLogout(activity);
    }

    /**
     * Clears the session like onLogout, but sends no logout analytics and calls onDeleted instead
     * of onLogout.
     */
    public void onAccountDeleted() {
        clearSession();
        if (sdkListener != null) {
            sdkListener.onDeleted();
        }
    }

    /**
     * Opens a browser.
     *
     * @param url The browser URL.
     */
    @Override
    public void openBrowser(String url) {
        // Empty or null URLs are ignored, and no result is reported in any case.
        if (!TextUtils.isEmpty(url)) {
            SdkUtils.openBrowser(appContext, url);
        }
    }

    @Override
    public void pay(Activity activity, SFOrder order) {
        ensureMainThread();
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // check initialization
        if (!initialized) {
            onPaymentFailed(-1, activity.getString(R.string.sf_not_init));
            return;
        }

        // check current login user
        if (currentUser == null) {
            String message = activity.getString(R.string.sf_user_not_login);
            Logger.e("SFSDK", message);
            onPaymentFailed(-1, message);
            return;
        }

        // Payment is refused with sf_pay_closed whenever SdkManager reports isPayEnabled()
        // as false.
        if (!SdkManager.getInstance().isPayEnabled()) {
            String message = activity.getString(R.string.sf_pay_closed);
            Logger.e("SFSDK", message);
            onPaymentFailed(-1, message);
            return;
        }

        // check network
        if (!NetworkMonitor.getInstance().isConnected()) {
            onPaymentFailed(-3,
                    activity.getString(R.string.sf_error_network_error));
            return;
        }

        PaymentManager.getInstance().pay(activity, order, currentUser);
    }

    @Override
    public void preRegistration(Activity activity, SFRequestResultListener callback) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // check initialization
        if (!initialized) {
            if (callback != null) {
                callback.onFailed(-1, activity.getString(R.string.sf_not_init));
            }
            return;
        }

        // check current login user
        if (currentUser == null) {
            if (callback != null) {
                callback.onFailed(-1, activity.getString(R.string.sf_user_not_login));
            }
            return;
        }

        PaymentManager.getInstance().claimPreRegistrationReward(activity, callback);
    }

    @Override
    public void queryProfile(final Activity activity, final SFRequestResultListener resultListener) {
        ensureMainThread();
        if (initializing || !initialized) {
            String message = appContext.getString(R.string.sf_not_init);
            Logger.i("SFSDK", message);
            if (resultListener != null) {
                resultListener.onFailed(-1, message);
            }
            return;
        }

        if (currentUser == null) {
            String message = appContext.getString(R.string.sf_user_not_login);
            Logger.e("SFSDK", message);
            if (resultListener != null) {
                resultListener.onFailed(-1, message);
            }
            return;
        }

        LoginRequest request = LoginRequest.create(activity);
        // The profile is fetched through beginLogin with code 8, and its ListItem is copied field
        // by field. loginType goes to account type, openId to id, and name, email, picture and
        // pictureSize to the fields of the same names.
        LoginManager2.getInstance().beginLogin(request, LoginChannels.PLAY_GAMES, new SFRequestResultListener() {
            @Override
            public void onSuccess(Object result) {
                // The result is cast to ListItem before any listener check, so the cast runs even
                // when resultListener is null.
                onProfileLoaded((ListItem) result);
            }

            public void onProfileLoaded(ListItem profile) {
                if (resultListener != null) {
                    SFProfile result = new SFProfile();
                    result.setAccountType(profile.getLoginType());
                    result.setAccountId(profile.getOpenId());
                    result.setName(profile.getName());

                    result.setEmail(profile.getEmail());
                    result.setPicture(profile.getPicture());
                    result.setPictureSize(profile.getPictureSize());
                    resultListener.onSuccess(result);
                }
            }

            @Override
            public void onFailed(int code, String message) {
                if (resultListener != null) {
                    resultListener.onFailed(code, message);
                }
            }
        });
    }

    @Override
    public void queryRefundOrders(Activity activity, final SFResultListener resultListener) {
        ensureMainThread();
        if (!initialized) {
            String message = activity.getString(R.string.sf_not_init);
            Logger.i("SFSDK", message);
            UiUtils.showToast(activity, message);
            return;
        }

        if (currentUser == null) {
            String message = activity.getString(R.string.sf_user_not_login);
            Logger.i("SFSDK", message);
            UiUtils.showToast(activity, message);
            return;
        }

        if (!NetworkMonitor.getInstance().isConnected()) {
            String message = activity.getString(R.string.sf_error_network_error);
            Logger.i("SFSDK", message);
            UiUtils.showToast(activity, message);
            return;
        }
        final LoadingDialog loading = LoadingUtils.showLoading(activity, true);
        OrderApi.queryRefundOrders(currentUser.getUid(), new Callback() {
            public void onOrdersLoaded(final List orders) {
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingUtils.dismissLoading(loading);
                        if (resultListener != null) {
                            resultListener.onResult(orders);
                        }
                    }
                });
            }

            @Override
            public void onFailed(int code, String message) {
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingUtils.dismissLoading(loading);
                        if (resultListener != null) {
                            resultListener.onResult(null);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(Object result) {
                onOrdersLoaded((List) result);
            }
        });
    }

    @Override
    public void refreshUser(final SFRequestResultListener resultListener) {
        ensureMainThread();
        if (initializing || !initialized) {
            String message = appContext.getString(R.string.sf_not_init);
            Logger.i("SFSDK", message);
            if (resultListener != null) {
                resultListener.onFailed(-1, message);
            }
            return;
        }

        if (currentUser == null) {
            String message = appContext.getString(R.string.sf_user_not_login);
            Logger.e("SFSDK", message);
            if (resultListener != null) {
                resultListener.onFailed(-1, message);
            }
            return;
        }

        AccountApi.refreshToken(currentUser, new Callback() {
            public void onUserRefreshed(final SFUser user) {
                Logger.i("SFSDK", "Token refresh success. The current login uid:" + user.getUid());
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        SFPlatformImpl.getInstance().setCurrentUser(user);
                        if (resultListener != null) {
                            resultListener.onSuccess(user);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(Object result) {
                onUserRefreshed((SFUser) result);
            }

            @Override
            public void onFailed(final int code, final String message) {
                Logger.e("SFSDK", "Token refresh failed. code:" + code + "; message:" + message);
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resultListener != null) {
                            resultListener.onFailed(code, message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens customer service page.
     *
     * @param activity Activity.
     */
    @Override
    public void service(Activity activity) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // check initialization
            if (!initialized) {
                UiUtils.showStringToast(activity, R.string.sf_not_init);
                return;
            }

            // Loads the domain and init config from disk if they are not in memory, so the customer
            // service URL exists before it is read.
            restoreInitConfig();
            String url = SdkManager.getInstance().getCustomerServiceJumpUrl();
            if (TextUtils.isEmpty(url)) {
                return;
            }

            String path = SdkUtils.buildQueryParams(url, getInstance().getCurrentUser());
            SdkUtils.openBrowser(activity.getApplication(), path);
        }
    }

    @Override
    public void setDeepLinkListener(SFResultListener listener) {
        DeepLinks.subscribeDeepLink(listener);
    }

    @Override
    public void setLocaleCurrencyListener(SFLocaleCurrencyListener localeCurrencyListener) {
        this.localeCurrencyListener = localeCurrencyListener;
        if (localeCurrencyListener != null && localeCurrencyList != null) {
            localeCurrencyListener.onLocaleCurrency(localeCurrencyList);
        }
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        Logger.setLocalEnabled(debugMode);
        AnalyticsManager.getInstance().notifyDebugMode(debugMode);
    }

    @Override
    public void setFirebaseMessagingListener(SFFirebaseMessagingListener callback) {
        this.firebaseMessagingListener = callback;
        if (callback != null && !TextUtils.isEmpty(this.firebaseToken)) {
            callback.onNewToken(this.firebaseToken);
        }
    }

    @Override
    public void shareNative(Activity activity, SFShareContent content, SFRequestListener callback) {
        ensureMainThread();
        ShareHandler helper = getShareHelper();
        if (!helper.share(activity, content, callback) && callback != null) {
            callback.onFailed(-1, null);
        }
    }

    @Override
    public void submit(Activity activity, SFRoleData roleData) {
        submit(activity, roleData, null);
    }

    @Override
    public void submit(Activity activity, SFRoleData roleData, SFRequestListener callback) {
        ensureMainThread();
        String message;
        try {
            if (currentUser == null || TextUtils.isEmpty(currentUser.getUid())) {
                message = "Failed to submit game data, the current login user is null.";
                Logger.e("SFSDK", message);
                if (callback != null) {
                    callback.onFailed(-1, appContext.getString(R.string.sf_user_not_login));
                }
                return;
            }

            if (!SdkUtils.isValidStatus(roleData.getType())
                    || TextUtils.isEmpty(roleData.getRoleID())
                    || TextUtils.isEmpty(roleData.getServerID())) {
                message = "Failed to submit game data, invalid params.";
                Logger.e("SFSDK", message);
                if (callback != null) {
                    callback.onFailed(-1, appContext.getString(R.string.sf_error_params_invalid));
                }
                return;
            }

            // Stored before the upload result is known, so getRoleData returns it even if the
            // upload fails.
            this.roleData = roleData;
            roleData.setUid(currentUser.getUid());
            roleData.setChannelID(SdkManager.getInstance().getClientMode());

            SdkHelper.reportRoleEvent(roleData);

            RoleApi.submit(roleData, new SubmitCallback(this, roleData, callback));
            if (roleData.getType().intValue() == 4) {
                notifyExitGame();
            }
        } catch (Exception exception) {
            message = "Failed to submit game data with exception, message:" + exception.getMessage();
            Logger.e("SFSDK", message);
            exception.printStackTrace();
            if (callback != null) {
                callback.onFailed(-1, exception.getMessage());
            }
        }
    }

    @Override
    public void switchAccount(final Activity activity, final int accountType) {
        ensureMainThread();
        // check initialization
        if (!initialized) {
            String message = activity.getString(R.string.sf_not_init);
            Logger.i("SFSDK", message);
            onLoginError(-1, message);
            return;
        }

        // check network
        if (!NetworkMonitor.getInstance().isConnected()) {
            onLoginError(-3,
                    activity.getString(R.string.sf_error_network_error));
            return;
        }

        // requests account login with UI
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LoginFlow.requestLogin(activity, accountType, true, null);
            }
        };

        if (currentUser != null && currentUser.getAccountType() == LoginChannels.VISITOR && SdkManager.getInstance().isCustomModeEnabled()) {
            // An empty cache is loaded first behind a loading dialog. If the load fails, the
            // consumer gets null and the cache stays empty, so isOnlyDefaultAccount is true and
            // the visitor dialog is shown.
            if (accountsByType.isEmpty()) {
                final LoadingDialog loading = LoadingUtils.showLoading(activity, true);
                loadAccounts(new Consumer() {
                    public void onAccountsLoaded(List accounts) {
                        LoadingUtils.dismissLoading(loading);
                        if (!isOnlyDefaultAccount()) {
                            runnable.run();
                        } else {
                            SdkHelper.showVisitorDialog(activity, runnable);
                        }
                    }

                    @Override
                    public void accept(Object result) {
                        onAccountsLoaded((List) result);
                    }
                });
            } else if (!isOnlyDefaultAccount()) {
                // A loaded cache is checked as a freshly loaded one is.
                runnable.run();
            } else {
                SdkHelper.showVisitorDialog(activity, runnable);
            }
        } else {
            runnable.run();
        }
    }

    @Override
    public void switchLanguage(Activity activity, String language, String country) {
        Locale locale = new Locale(language, country != null ? country : "");
        LocaleUtils.applyLocale(activity, locale);
        LocaleUtils.applyLocale(activity.getApplication(), locale);
    }

    /**
     * Sends ad revenue.
     *
     * @param revenue           ad revenue.
     * @param mediationPlatform Platforms to send the revenue to; all of them when empty.
     */
    @Override
    public void trackAdRevenue(SFAdRevenue revenue, String... mediationPlatform) {
        // Each recognized platform name enables one provider call, and unknown names are ignored.
        // With no names, all three calls run; for example, passing only "AppsFlyer" calls only
        // logAdRevenue, and passing "Other" calls nothing.
        List platformList = null;

        boolean useDefaultPlatform = mediationPlatform == null || mediationPlatform.length == 0;
        if (useDefaultPlatform) {
            platformList = Collections.emptyList();
        } else {
            platformList = Arrays.asList(mediationPlatform);
        }

        if (useDefaultPlatform || platformList.contains("Sofish")) {
            SFInternalProvider.trackAdRevenue(revenue);
        }

        if (useDefaultPlatform || platformList.contains("AppsFlyer")) {
            SFInternalProvider.logAdRevenue(revenue);
        }

        if (useDefaultPlatform || platformList.contains("Firebase")) {
            SFInternalProvider.trackAdImpression(revenue);
        }
    }

    @Override
    public void trackEvent(String eventName, Map props) {
        AnalyticsManager.getInstance().trackEvent(eventName, props, null);
    }

    @Override
    public void trackEvent(String key, String eventName, Map props) {
        AnalyticsManager.getInstance().trackEventSingle(key, eventName, props, null);
    }

    @Override
    public void trackEvent(String key, String eventName, Map props, SFRequestListener listener) {
        AnalyticsManager.getInstance().trackEventSingle(key, eventName, props, listener);
    }

    @Override
    public void trackEvent(String eventName, Map props, SFRequestListener listener) {
        AnalyticsManager.getInstance().trackEvent(eventName, props, listener);
    }

    /**
     * Reached from DomainConfigTask on the disk IO thread or from DomainConfigCallback. With a
     * cached init config, init completes at once and the log and config requests run only if the
     * device is online. Without one, init completes only when requestInitLog succeeds;
     * requestInitConfig alone never completes it.
     */
    void initSdk(final Activity activity, ServerUrls serverUrls) {
        // The && binds tighter than ||, so this reads as initializing, or initialized with a
        // config present. An initialized SDK whose config is gone from SdkManager runs again.
        if (initializing || initialized && SdkManager.getInstance().getConfig() != null) {
            return;
        }

        // Set before any request, so a login that arrives meanwhile is deferred instead of
        // refused.
        initializing = true;

        if (Logger.showHttpLog) {
            Logger.i("SFSDK", "Sdk apiUrl:" + serverUrls.getApiUrl());
            Logger.i("SFSDK", "Sdk customerUrl:" + serverUrls.getCustomerUrl());
        }

        // Analytics is first set up with the domain's URLs; requestInitConfig sets it up again
        // from the fetched config.
        initAnalytics(serverUrls);

        LoginConfig config = SdkHelper.loadInitConfig();
        if (config != null) {
            Logger.i("SFSDK", "Sdk init config has been read successfully.");
            SdkManager.getInstance().setConfig(config);
            initComplete(activity);

            // When offline with a cache, both done flags stay false, so retryInitIfNeeded sends
            // the requests on the next reconnect.
            if (NetworkMonitor.getInstance().isConnected()) {
                requestInitLog(activity);
                requestInitConfig(activity);
            }
        } else {
            requestInitLog(activity);
            requestInitConfig(activity);
        }
    }

    /**
     * Reads the activity the lifecycle tracker registered in attachApplication considers current.
     * retryInitIfNeeded and onLoginFailed depend on it.
     */
    public Activity getTopActivity() {
        return lifecycleCallback.getCurrentActivity();
    }

    @Override
    public void init(Activity activity, final SFInitParams params, SFSDKListener callback) {
        ensureMainThread();
        if (callback == null || params == null
                || TextUtils.isEmpty(params.getAppID())
                || TextUtils.isEmpty(params.getAppKey())) {
            throw new RuntimeException("The initialization parameter is invalid.");
        }

        this.sdkListener = callback;
        // Only the in-memory user is cleared; the persisted login cache is left as it is, and a
        // new login is needed to set currentUser.
        currentUser = null;
        appContext = activity.getApplication();
        activityRef = new WeakReference<>(activity);

        if (initialized && SdkManager.getInstance().getConfig() != null) {
            initComplete(activity);
            return;
        }
        // The parameters reach SdkManager only on this first-init path; a repeat init after
        // success ignores new params.
        SdkManager.getInstance().init(params);
        Logger.i("SFSDK", String.format("Sdk start to initialize. The appID is %s.", SdkManager.getInstance().getAppId()));
        String language = LocaleUtils.getLanguage(appContext);
        Logger.i("SFSDK", String.format("The deviceId is %s. The language is %s.", getDeviceID(), language));
        AnalyticsManager.getInstance().notifyInitStart();

        // attachApplication registers the monitor on the first idle moment; this covers an init
        // that runs before that has happened.
        if (!NetworkMonitor.getInstance().isRegistered()) {
            NetworkMonitor.getInstance().register();
        }

        NetworkMonitor.getInstance().addListener(networkListener);

        // Connectivity is sampled once here. Offline, the error dialog appears, and
        // DomainConfigTask uses the value to decide whether to reload domain data after using a
        // stored config.
        boolean connected = NetworkMonitor.getInstance().isConnected();
        if (!connected) {
            showNetworkError(activity);
        }
        AppExecutors.executeOnDiskIO(new DomainConfigTask(this, activity, connected));
    }

    /**
     * Replaces and persists the user without the analytics and reloads that handleLoginSuccess
     * performs; refreshUser relies on it.
     */
    public void setCurrentUser(SFUser user) {
        currentUser = user;
        UserStore.saveLoginUser(user);
    }

    /**
     * Notifies a login failure.
     *
     * @param errorCode    The error code.
     * @param errorMessage The error message.
     */
    public void onLoginError(int errorCode, String errorMessage) {
        onLoginFailed(-1, errorCode, errorMessage);
    }

    /**
     * Clears the in-memory and persisted login state, resets the login time to 0 and cancels any
     * running login.
     */
    private void clearSession() {
        roleData = null;
        currentUser = null;
        pendingLinkUser = null;
        needRefreshUser = false;
        SFAnalytics.logout();
        SdkManager.getInstance().setLastLoginTime(0);
        UserStore.clearLoginCache();
        LoginManager2.getInstance().cancelLogin();
    }

    /**
     * An empty message is replaced by the ErrorMessages text for the code, and both the toast and
     * the listener get the same text.
     */
    public void onPaymentFailed(int errorCode, String errorMessage) {
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = ErrorMessages.getErrorMessage(errorCode, errorMessage);
        }
        UiUtils.showToast(appContext, errorMessage);
        if (sdkListener != null) {
            sdkListener.onPaymentFailed(errorCode, errorMessage);
        }
    }

    /**
     * Clears the session before notifying analytics and the listener, so both see no current user.
     */
    public void onLogout(Activity activity) {
        Logger.i("SFSDK", "The current user is logged out.");
        clearSession();
        AnalyticsManager.getInstance().notifyLogout();
        if (sdkListener != null) {
            sdkListener.onLogout();
        }
    }

    /**
     * True only for a visitor whose cache is empty or holds just the visitor type. For example, a
     * cache of {VISITOR} gives true, while {VISITOR, another type} gives false and lets
     * switchAccount log in directly.
     */
    public boolean isOnlyDefaultAccount() {
        return currentUser != null && currentUser.getAccountType() == LoginChannels.VISITOR
                && (accountsByType.isEmpty() || accountsByType.size() == 1 && accountsByType.containsKey(LoginChannels.VISITOR));
    }

    @Override
    public void login(Activity activity, boolean showLoading) {
        ensureMainThread();
        // Saved before the initializing check so that a deferred login replays with the same
        // showLoading value.
        this.showLoading = showLoading;
        String message;
        if (initializing) {
            loginPending = true;
            message = "Sdk is now initializing, login will be called after init.";
            Logger.w("SFSDK", message);
            return;
        }

        // check initialization
        if (!initialized) {
            message = activity.getString(R.string.sf_not_init);
            Logger.i("SFSDK", message);
            if (sdkListener != null) {
                sdkListener.onLoginFailed(-1, message);
            }
            return;
        }

        // check whether login is closed
        if (!SdkManager.getInstance().isLoginEnabled()) {
            message = activity.getString(R.string.sf_error_login_closed);
            Logger.i("SFSDK", message);
            onLoginError(-1, message);
            return;
        }

        // check whether the login flow is unfinished
        if (loginInProgress) {
            UiUtils.showToast(activity, activity.getString(R.string.sf_loading));
            return;
        }

        // Updated only once login actually starts, so handleLoginSuccess recovers purchases on
        // this activity.
        activityRef = new WeakReference<>(activity);
        if (SdkManager.getInstance().isVisitorLoginEnabled()) {
            loginInProgress = true;
            LoginFlow.silentLogin(activity, showLoading);
        } else {
            LoginFlow.login(activity, showLoading);
        }
    }

    /**
     * Called with the first domain's server URLs and again after init config arrives with the
     * current server URLs. Both calls do nothing unless reportAd is on.
     */
    private void initAnalytics(ServerUrls serverUrls) {
        if (SdkManager.getInstance().isReportAdEnabled()) {
            String apiKey = SdkManager.getInstance().getAppKey();
            SFAnalytics.init(appContext, apiKey, serverUrls.getApiUrl());
        }
    }

    /**
     * The flags change at once on the calling thread, which may be a worker; the rest runs on the
     * main thread. There, login and payment plugins are set up before the listener hears of
     * success, a deferred login is then replayed, and then the privacy dialog is shown.
     */
    private void initComplete(final Activity activity) {
        // initialized is set before initializing is cleared. A concurrent login therefore sees
        // either still-initializing, and is deferred, or initialized, and is never refused as
        // not-initialized.
        initialized = true;
        initializing = false;
        AppExecutors.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                Logger.i("SFSDK", "Sdk init successful.");
                AnalyticsManager.getInstance().notifyReady();
                AnalyticsManager.getInstance().notifyInitSuccess();
                PluginManager.getInstance().initLogin(appContext);
                PluginManager.getInstance().initPayment(appContext);

                if (sdkListener != null) {
                    sdkListener.onInitSuccess();
                }
                // Cleared before the replay, so the replayed login sees initializing false and is
                // not deferred again.
                if (loginPending) {
                    loginPending = false;
                    login(activity, showLoading);
                }
                SdkHelper.showPrivacyDialog(activity);
                // Failures in the store platform are only printed, so they cannot stop init
                // completion.
                try {
                    getStorePlatform().prepareActivity(activity);
                    if (NetworkMonitor.getInstance().isConnected()) {
                        syncPendingLogs();
                    }
                } catch (Exception invalid) {
                    invalid.printStackTrace();
                }
            }
        });
    }

    private void retryInitIfNeeded() {
        // Acts only for an initialized SDK that still misses a successful log or config request.
        // Without a live top activity, it reschedules itself on the disk IO executor every 500 ms
        // until one appears; otherwise it reissues only the missing requests.
        if (initialized && (!initLogDone || !initConfigDone)) {
            Activity activity = getTopActivity();
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                AppExecutors.executeDelayedOnDiskIO(new Runnable() {
                    @Override
                    public void run() {
                        retryInitIfNeeded();
                    }
                }, 500, TimeUnit.MILLISECONDS);
            } else {
                if (!initLogDone) {
                    requestInitLog(activity);
                }
                if (!initConfigDone) {
                    requestInitConfig(activity);
                }
            }
        }
    }

    private void requestInitConfig(final Activity activity) {
        // On success, the config is persisted for the cache path in initSdk and analytics is
        // re-initialized with the current server URLs. A failure is only logged and is retried on
        // the next reconnect.
        AccountApi.initConfig(new Callback() {
            public void onInitConfigLoaded(LoginConfig config) {
                initConfigDone = true;
                Logger.i("SFSDK", "Sdk init config has been requested successfully.");
                AnalyticsManager.getInstance().trackEvent("sdk_init_config", new HashMap<String, Object>(), null);
                SdkManager.getInstance().setConfig(config);
                SdkHelper.saveInitConfig(config);
                initAnalytics(SdkManager.getInstance().getServerUrls());
                // The update check runs on the main thread with the activity captured when the
                // request was issued.
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        SdkHelper.checkAppUpdate(activity);
                    }
                });
            }

            @Override
            public void onSuccess(Object result) {
                onInitConfigLoaded((LoginConfig) result);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                String logMessage = "Sdk init config has been requested failed. code:" + errorCode + "; message:" + errorMessage;
                Logger.e("SFSDK", logMessage);
            }
        });
    }

    /**
     * Each part is loaded from storage only when it is missing in memory. The domain config is
     * loaded when the server URLs are absent or unconfigured, and the init config when SdkManager
     * has none; values already in memory are kept.
     */
    private void restoreInitConfig() {
        ServerUrls serverUrls = SdkManager.getInstance().getServerUrls();
        if (serverUrls == null || !serverUrls.isConfigured()) {
            DomainConfig domainConfig = SdkHelper.loadDomainConfig();
            if (domainConfig != null) {
                SdkManager.getInstance().setDomainConfig(domainConfig);
            }
        }

        LoginConfig config = SdkManager.getInstance().getConfig();
        if (config == null) {
            config = SdkHelper.loadInitConfig();
            if (config != null) {
                SdkManager.getInstance().setConfig(config);
            }
        }
    }

    /**
     * The cache is emptied first, so a null or empty list leaves it empty. Accounts of the same
     * type overwrite each other, keeping the last one.
     */
    private void cacheAccounts(List accounts) {
        accountsByType.clear();
        if (accounts != null && !accounts.isEmpty()) {
            Iterator iterator = accounts.iterator();
            while (iterator.hasNext()) {
                SFAccount item = (SFAccount) iterator.next();
                accountsByType.put(item.getAccountType(), item);
            }
        }
    }

    /**
     * Logs and reports a call that is not made on the UI thread.
     */
    private void ensureMainThread() {
        if (!AppExecutors.isMainThread()) {
            Thread thread = Thread.currentThread();
            StackTraceElement[] stackTrace = thread.getStackTrace();
            String methodName;
            if (stackTrace.length > 3) {
                methodName = stackTrace[3].getMethodName();
            } else {
                methodName = null;
            }
            Log.e("SFSDK",
                    TextUtils.isEmpty(methodName) ? "This function must be called on the UI thread."
                    : String.format("The %s function must be called on the UI thread.", methodName));
            Map params = new HashMap();
            params.put("caller_method_name", methodName);
            params.put("caller_thread_name", thread.getName());
            AnalyticsManager.getInstance().trackEvent("sdk_thread_error", params, null);
        }
    }

    private void checkMemoryAndRecoverPurchases(Activity activity) {
        ActivityManager.MemoryInfo memory = SdkUtils.getMemoryInfo(activity.getApplication());
        // The first check compares against 0. For example, at an uptime of 30000 ms, 30000 - 0 <=
        // 60000, so the recovery is skipped.
        if (memory == null || memory.lowMemory || SystemClock.elapsedRealtime() - lastMemoryCheckTime <= 60000) {
            return;
        }
        // The time is recorded only when a recovery actually starts; unavailable memory info or a
        // low-memory state skips the check without updating it.
        lastMemoryCheckTime = SystemClock.elapsedRealtime();
        PaymentManager.getInstance().recoverPurchases(activity);
    }

    /**
     * Chooses how to show the error. Code 1023 with a pending link user gives a dialog whose OK
     * opens customer service for that user, and 1003 gives a dialog. Code 1002 shows nothing and
     * passes a null message; any other code gets a toast. The listener always gets the code with
     * the message chosen here.
     */
    public void onLoginFailed(int accountType, int errorCode, String errorMessage) {
        String message;
        // Cleared first so that a new login can start whatever happens during display.
        loginInProgress = false;
        AnalyticsManager.getInstance().notifyLoginFailed(accountType, errorCode, errorMessage);
        Activity activity = getTopActivity();
        if (errorCode == 1023 && pendingLinkUser != null) {
            message = appContext.getString(R.string.sf_error_1023);
            ConfirmDialog dialog = new ConfirmDialog(activity, message);
            dialog.setOkText(appContext.getString(R.string.sf_user_contact_service));
            dialog.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    String customerServiceJumpUrl = SdkManager.getInstance().getCustomerServiceJumpUrl();
                    String url = SdkUtils.buildQueryParams(customerServiceJumpUrl, pendingLinkUser);
                    SdkUtils.openBrowser(appContext, url);
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show();
        } else if (errorCode == 1003) {
            message = ErrorMessages.getErrorMessage(errorCode, errorMessage);
            new ConfirmDialog(activity, message)
                    .showWithOptions(false, true);
        } else if (errorCode != 1002) {
            message = ErrorMessages.getErrorMessage(errorCode, errorMessage);
            UiUtils.showToast(appContext, message);
        } else {
            message = null;
        }
        if (sdkListener != null) {
            sdkListener.onLoginFailed(errorCode, message);
        }
    }

    /**
     * The code is translated through ErrorMessages once, so the toast and the listener get the
     * same text.
     */
    public void onInitFailed(int errorCode, String errorMessage) {
        AnalyticsManager.getInstance().notifyInitFailed(errorCode, errorMessage);
        String message = ErrorMessages.getErrorMessage(errorCode, errorMessage);
        UiUtils.showToast(appContext, message);
        if (sdkListener != null) {
            sdkListener.onInitFailed(errorCode, message);
        }
    }

    /**
     * Persists the user as part of the login; handleLoginSuccess with false is the path that skips
     * this.
     */
    public void onLoginSuccess(SFUser user) {
        handleLoginSuccess(user, true);
    }

    /**
     * Passing false for cacheUser skips persisting the user. State and analytics are updated
     * before onLoginSuccess. Loading accounts and products and recovering purchases come after
     * it.
     */
    public void handleLoginSuccess(SFUser user, boolean cacheUser) {
        Logger.i("SFSDK", "Sdk login successfully. The account type:" + user.getAccountType() + ", uid:" + user.getUid());
        loginInProgress = false;
        currentUser = user;
        SdkManager.getInstance().setLastLoginTime(System.currentTimeMillis());
        if (cacheUser) {
            UserStore.saveLoginUser(user);
        }
        SFAnalytics.login(user.getUid());
        getStorePlatform().setCrashlyticsUserId(user.getUid());

        AnalyticsManager.getInstance().notifySetUserId(user.getUid());

        // A user that LoginFlow reports as recently registered is stored as a registered account
        // and reported as a registration before the login event.
        if (LoginFlow.isRecentlyRegistered(user)) {
            UserStore.addRegisterAccount(user.getUid());
            AnalyticsManager.getInstance().notifyRegister(user);
        }
        AnalyticsManager.getInstance().notifyLoginSuccess(user);
        HashMap params = new HashMap();
        // Records whether a listener existed to be told of the login, since a null listener means
        // the game never hears of it.
        params.put("success", sdkListener != null);
        params.put("account_type", user.getAccountType());
        params.put("user_id", user.getUid());
        params.put("user_name", user.getLoginName());
        // Only the last four characters of the token go into the event.
        params.put("token_suffix", SdkHelper.lastFourChars(user.getToken()));
        AnalyticsManager.getInstance().trackEvent("sdk_login_success_notify", params, null);
        if (sdkListener != null) {
            sdkListener.onLoginSuccess(user);
        }

        loadAccounts(null);
        refreshProducts();
        // Uses the activity from init or the latest login; if it is gone, destroyed or finishing,
        // purchase recovery is skipped.
        Activity currentActivity = activityRef.get();
        if (currentActivity != null && !currentActivity.isDestroyed() && !currentActivity.isFinishing()) {
            PaymentManager.getInstance().recoverPurchases(currentActivity);
        }
    }

    public void onFirebaseMessage(SFFirebaseMessage message) {
        if (firebaseMessagingListener != null) {
            firebaseMessagingListener.onMessageReceived(message);
        }
    }

    /**
     * Reports through onLinkFailed with account type -1.
     */
    public void onLinkError(int errorCode, String errorMessage) {
        onLinkFailed(-1, errorCode, errorMessage);
    }

    /**
     * The linked user becomes current and is persisted, and the pending link user is cleared, so a
     * later 1023 error no longer offers customer service. The account cache is reloaded after the
     * listener and analytics are told.
     */
    public void onLinkSuccess(int type, SFUser user) {
        Logger.i("SFSDK", LoginChannels.getChannelName(type) + " link successfully. The uid:" + user.getUid());
        pendingLinkUser = null;
        currentUser = user;
        UserStore.saveLoginUser(user);
        getStorePlatform().setCrashlyticsUserId(user.getUid());
        AnalyticsManager.getInstance().notifySetUserId(user.getUid());
        if (sdkListener != null) {
            sdkListener.onLinkSuccess(currentUser);
        }
        AnalyticsManager.getInstance().notifyLinkSuccess(type, currentUser);
        loadAccounts(null);
    }

    /**
     * The code is translated through ErrorMessages, and the toast and the listener get the same
     * text.
     */
    public void onLinkFailed(int accountType, int errorCode, String errorMessage) {
        AnalyticsManager.getInstance().notifyLinkFailed(accountType, errorCode, errorMessage);
        String message = ErrorMessages.getErrorMessage(errorCode, errorMessage);
        UiUtils.showToast(appContext, message);
        if (sdkListener != null) {
            sdkListener.onLinkFailed(errorCode, message);
        }
    }

    public void onPaymentSuccess(SFOrder order) {
        if (sdkListener != null) {
            sdkListener.onPaymentSuccess(order);
        }
    }

    /**
     * Adapts loadAccountList to a Consumer that gets a list on success and null on any failure.
     * Server outcomes reach it on the main thread. A failed init or login check calls it
     * synchronously on the caller's thread.
     */
    public void loadAccounts(final Consumer<List<SFAccount>> consumer) {
        loadAccountList(new SFRequestResultListener() {
            @Override
            public void onSuccess(Object result) {
                onAccountsLoaded((List<SFAccount>) result);
            }

            public void onAccountsLoaded(List<SFAccount> list) {
                if (consumer != null) {
                    consumer.accept(list);
                }
            }

            @Override
            public void onFailed(int code, String message) {
                if (consumer != null) {
                    consumer.accept(null);
                }
            }
        });
    }

    /**
     * On success, cacheAccounts runs on the callback's thread before the listener is posted, so
     * the cache is already updated when listeners run. Failure messages from the server are
     * translated through ErrorMessages for their code.
     */
    private void loadAccountList(final SFRequestResultListener resultListener) {
        if (initializing || !initialized) {
            String message = appContext.getString(R.string.sf_not_init);
            Logger.i("SFSDK", message);
            if (resultListener != null) {
                resultListener.onFailed(-1, message);
            }
            return;
        }

        if (currentUser == null) {
            String message = appContext.getString(R.string.sf_user_not_login);
            Logger.e("SFSDK", message);
            if (resultListener != null) {
                resultListener.onFailed(-1, message);
            }
            return;
        }

        AccountApi.queryAccounts(currentUser.getUid(), new Callback() {
            public void onAccountsLoaded(final List list) {
                cacheAccounts(list);
                if (resultListener != null) {
                    AppExecutors.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            resultListener.onSuccess(list);
                        }
                    });
                }
            }

            @Override
            public void onSuccess(Object result) {
                onAccountsLoaded((List) result);
            }

            @Override
            public void onFailed(final int code, final String error) {
                if (resultListener != null) {
                    AppExecutors.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            resultListener.onFailed(code, ErrorMessages.getErrorMessage(code, error));
                        }
                    });
                }
            }
        });
    }

    /**
     * Without server URLs, the records stay stored. Otherwise they are cleared from storage first
     * and then handed over in pages of 100. For example, 250 records go as 0-100, 100-200 and
     * 200-250.
     */
    public void syncPendingLogs() {
        ServerUrls serverUrls = SdkManager.getInstance().getServerUrls();
        if (serverUrls == null) return;

        List logList = UserStore.getLoginRecords();
        if (logList != null && !logList.isEmpty()) {
            UserStore.clearLoginRecords();
            int size = logList.size();
            int pageLimit = 100;
            int pagesCount = (int) Math.ceil(size / (double) pageLimit);
            for (int pageIdx = 0; pageIdx < pagesCount; pageIdx++) {
                int pageStart = pageIdx * pageLimit;
                int pageEnd = Math.min(pageLimit * (pageIdx + 1), size);
                LoginFlow.uploadLoginRecords(logList.subList(pageStart, pageEnd));
            }
        }
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    public boolean isTestMode() {
        return testMode;
    }

    /**
     * SDK call this function to set test mode
     *
     * @param testMode true for test mode, false for release mode
     */
    @Override
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * Consumed by the network listener on the next reconnect while a user is logged in.
     */
    public void markNeedRefreshUser() {
        needRefreshUser = true;
    }

    /**
     * Created on first use and released by destroy; a later share creates a new one.
     */
    private ShareHandler getShareHelper() {
        if (shareHelper == null) {
            shareHelper = new ShareHandler();
        }
        return shareHelper;
    }

    /**
     * May be called from any thread. Delivery is posted to the main thread by reusing
     * setLocaleCurrencyListener with the current listener, which does nothing while no listener is
     * set.
     */
    public void setLocaleCurrencyList(List localeCurrencyList) {
        this.localeCurrencyList = localeCurrencyList;
        AppExecutors.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                setLocaleCurrencyListener(localeCurrencyListener);
            }
        });
    }

    /**
     * getFirebaseData reads the stored token; the messaging listener gets it on the main thread.
     */
    public void setFirebaseToken(String token) {
        firebaseToken = token;
        AppExecutors.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                setFirebaseMessagingListener(firebaseMessagingListener);
            }
        });
    }

    public void setPendingLinkUser(SFUser user) {
        pendingLinkUser = user;
    }

    public SFUser getCurrentUser() {
        return currentUser;
    }

    public SFRoleData getRoleData() {
        return roleData;
    }

    /**
     * Created on first use by PluginFactory from ServiceClassHolder.serviceClass, cast to Platform
     * and reused afterwards.
     */
    public Platform getStorePlatform() {
        if (storePlatform == null) {
            storePlatform = (Platform) PluginFactory.create(ServiceClassHolder.serviceClass);
        }
        return storePlatform;
    }

    public boolean isShowLoading() {
        return showLoading;
    }

    /**
     * Registers the lifecycle tracker that getTopActivity and purchase recovery on resume depend
     * on. Looper.myQueue needs a looper on the calling thread. Network registration waits for the
     * first idle moment of that queue; returning false removes the idle handler after one run. A
     * worker thread then loads the config store and logs whether Google Play services are
     * available.
     */
    public void attachApplication(Application application) {
        appContext = application;
        application.registerActivityLifecycleCallbacks(lifecycleCallback);
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                NetworkMonitor.getInstance().register();
                return false;
            }
        });
        AppExecutors.executeOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                SdkManager.getInstance().getConfigStore();
                if (PlayServicesUtil.isPlayServicesAvailable(appContext)) {
                    Logger.i("SFSDK", "The Google play service is available.");
                } else {
                    Logger.e("SFSDK", "The Google play service is unavailable.");
                }
            }
        });
    }

    /**
     * Success marks the log done and completes init unless it is already complete. A failure or
     * exception clears initializing, and an already initialized SDK then stops there, leaving
     * retryInitIfNeeded to try again. Otherwise onInitFailed runs on the main thread; in the
     * failure callback, a login deferred during init also fails with the same code.
     */
    private void requestInitLog(final Activity activity) {
        try {
            AccountApi.initLog(new Callback() {
                @Override
                public void onSuccess(Object result) {
                    initLogDone = true;
                    AnalyticsManager.getInstance().trackEvent("sdk_init_log", new HashMap(), null);
                    Logger.i("SFSDK", "Sdk init log has been requested successfully.");
                    if (!initialized) {
                        initComplete(activity);
                    }
                }

                @Override
                public void onFailed(final int errorCode, final String errorMessage) {
                    initializing = false;
                    if (initialized) {
                        return;
                    }
                    String message = "Sdk init failed. code:" + errorCode + "; message:" + errorMessage;
                    Logger.e("SFSDK", message);
                    AppExecutors.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onInitFailed(errorCode, errorMessage);
                            if (loginPending) {
                                loginPending = false;
                                if (sdkListener != null) {
                                    sdkListener.onLoginFailed(errorCode, errorMessage);
                                }
                            }
                        }
                    });
                }
            });
        } catch (Exception exception) {
            initializing = false;
            if (initialized) {
                return;
            }
            String message = "Sdk init failed with exception:" + exception.getMessage();
            Logger.e("SFSDK", message);
            AppExecutors.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    String message = appContext.getString(R.string.sf_init_failed);
                    onInitFailed(-1, message + ": " + exception.getMessage());
                }
            });
        }
    }

    /**
     * The network-error ping is always sent. The dialog, whose confirm opens wireless settings,
     * appears only when the config store enables network tips.
     */
    private void showNetworkError(Activity activity) {
        SdkHelper.sendNetworkErrorPing();
        SdkConfig store = SdkManager.getInstance().getConfigStore();
        if (store.isNetworkTipsEnabled()) {
            ConfirmDialog dialog = new ConfirmDialog(activity, activity.getString(R.string.sf_error_network_error));
            dialog.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    SdkUtils.openWirelessSettings(appContext);
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.showWithOptions(false, true);
        }
    }

    private void requestAccountDeletion(final Activity activity) {
        // Success opens the e-mail verification dialog and leaves the session as it is. On failure,
        // only codes 1018 to 1020 show a dialog, and other codes just dismiss the loading dialog.
        final LoadingDialog loading = LoadingUtils.showLoading(activity, true);

        // Success ignores the time span it receives and opens the verification dialog from the
        // activity that started the deletion.
        AccountApi.checkAccountDeletion(currentUser, new Callback() {
            public void onRequestSuccess(TimeSpan result) {
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingUtils.dismissLoading(loading);
                        CancelVerifyDialog.launch(activity);
                    }
                });
            }

            @Override
            public void onSuccess(Object result) {
                onRequestSuccess((TimeSpan) result);
            }

            @Override
            public void onFailed(final int code, final String message) {
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingUtils.dismissLoading(loading);
                        String errorMessage;
                        // Each listed code maps to its own string; every other code yields null,
                        // so only the loading dialog is dismissed.
                        switch (code) {
                            case 1018:
                                errorMessage = activity.getString(R.string.sf_error_1018);
                                break;
                            case 1019:
                                errorMessage = activity.getString(R.string.sf_error_1019);
                                break;
                            case 1020:
                                errorMessage = activity.getString(R.string.sf_error_1020);
                                break;
                            default:
                                errorMessage = null;
                                break;
                        }
                        if (!TextUtils.isEmpty(errorMessage)) {
                            new ConfirmDialog(activity, errorMessage)
                                    .showWithOptions(false, true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Updates the analytics server URL for later events. Like initAnalytics, it does nothing
     * unless reportAd is on.
     */
    public void initAnalyticsServer(ServerUrls serverUrls) {
        if (SdkManager.getInstance().isReportAdEnabled()) {
            String apiKey = SdkManager.getInstance().getAppKey();
            SFAnalytics.setServerUrl(appContext, apiKey, serverUrls.getApiUrl());
        }
    }

    /**
     * Abstract and never subclassed; it exists only so its static field is initialized on first
     * access from getInstance.
     */
    private static abstract class SingletonHolder {
        private static final SFPlatformImpl instance = new SFPlatformImpl();
    }
}
