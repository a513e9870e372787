/*
 * Defines the public face of the SDK as an abstract class whose only concrete method, getInstance,
 * hands back the object from SFPlatformImpl.getInstance(). Every other operation is abstract and
 * grouped by area: setup, accounts, game server, account management, game features, user data,
 * refunds and links, analytics, device resources and server-address fallback. Results return
 * through the callback interfaces SFSDKListener, SFRequestListener, SFRequestResultListener,
 * SFResultListener and SFLocaleCurrencyListener, and many methods accept a null listener. The
 * class declares no fields, so any state shared between calls lives in the implementation.
 */
package com.sf.sdk;

import android.app.Activity;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sf.sdk.data.SFAdRevenue;
import com.sf.sdk.data.SFAppsFlyerData;
import com.sf.sdk.data.SFFirebaseData;
import com.sf.sdk.data.SFInitParams;
import com.sf.sdk.data.SFOrder;
import com.sf.sdk.data.SFRoleData;
import com.sf.sdk.data.SFShareContent;
import com.sf.sdk.data.SFThinkingData;
import com.sf.sdk.platform.SFPlatformImpl;

import java.util.List;
import java.util.Map;

/**
 * Callers reach the SDK only through getInstance rather than by constructing this type, since it
 * is abstract and declares no state of its own.
 */
public abstract class SFPlatform {

    // ###########################
    //    初始化相关方法
    // ###########################

    /*=====获取SFPlatform实例======*/
    public static SFPlatform getInstance() {
        // This compiles only because the object from SFPlatformImpl.getInstance() is assignable to
        // SFPlatform, so callers see just this API. Whether repeated calls yield the same object
        // depends on that method.
        return SFPlatformImpl.getInstance();
    }

    /*=====初始化平台SDK(必须方法)=======*/
    public abstract void init(@NonNull Activity activity, @NonNull SFSDKListener callback);

    /*=====初始化平台SDK(可选方法)*/
    public abstract void init(@NonNull Activity activity, @NonNull SFInitParams params, @NonNull SFSDKListener callback);

    /*=====启用调试环境=======*/
    public abstract void setDebugMode(boolean debugMode);

    /*===设置消息监听===*/
    public abstract void setFirebaseMessagingListener(@Nullable SFFirebaseMessagingListener listener);

    /*===获取平台SDK版本号===*/
    public abstract String getSdkVersion();

    /*===获取平台渠道名称===*/
    public abstract String getPlatformName();

    // ###########################
    //    游戏用户相关 Account
    // ###########################

    /*=====登陆平台(必须方法)===*/
    public abstract void login(@NonNull Activity activity);

    /**
     * Overload of login with a showLoading flag; the single-argument form takes no such flag.
     */
    public abstract void login(@NonNull Activity activity, boolean showLoading);

    /*=====登出平台(必须方法)===*/
    public abstract void logout(@NonNull Activity activity);

    /*=====进入客服中心(必须方法)======*/
    public abstract void service(@NonNull Activity activity);

    /**
     * Unlike service, this call takes no Activity, only a page string and an optional listener for
     * the outcome.
     */
    public abstract void community(String page, @Nullable SFRequestListener listener);


    // ###########################
    //    游戏接口 GameServer
    // ###########################

    /*====将收集的角色信息上传到平台====*/
    public abstract void submit(@NonNull Activity activity, @NonNull SFRoleData roleData);

    /**
     * Same upload as the two-argument submit, plus a nullable listener. The shorter form gives the
     * caller no way to learn the result.
     */
    public abstract void submit(@NonNull Activity activity, @NonNull SFRoleData roleData, @Nullable SFRequestListener listener);

    /*Gold(金币模式):货币与游戏无关(法币充值) 平台货币转游戏货币*/
    public abstract void pay(@NonNull Activity activity, @NonNull SFOrder order);


    // ###########################
    //    游戏账户处理相关 AccountManager
    // ###########################

    /*===游戏内账号切换===*/
    public abstract void switchAccount(@NonNull Activity activity, int index);

    /**
     * Takes an int index like switchAccount, and this declaration sets no range for it.
     */
    public abstract void linkAccount(@NonNull Activity activity, int index);

    /**
     * Shares the Activity-plus-index shape of switchAccount and linkAccount. Valid index values
     * are not constrained by this signature.
     */
    public abstract void loginAccount(@NonNull Activity activity, int index);

    /**
     * Takes no index and no listener, so a caller cannot learn the outcome through this call.
     */
    public abstract void deleteAccount(@NonNull Activity activity);
    /*===游戏内语言切换===*/

    public abstract void switchLanguage(@NonNull Activity activity, @NonNull String language, String languageScript);

    /**
     * Needs only the url string, no Activity, unlike most screen-opening methods in this class.
     */
    public abstract void openBrowser(@NonNull String url);

    // ###########################
    //    游戏相关 Game
    // ###########################

    /*=====增加同步、云存档功能=====*/
    public abstract SFGameService getGameService(@NonNull Activity activity);

    /*=====预注册===========*/
    public abstract void preRegistration(@NonNull Activity activity, @Nullable SFRequestResultListener listener);

    /*=====分享内容=========*/
    public abstract void shareNative(@NonNull Activity activity, @NonNull SFShareContent content, @Nullable SFRequestListener listener);

    /*=====任务完成记录方法======*/
    public abstract void completeTutorial(@NonNull String tutorialId, @Nullable String tutorialName);

    // ###########################
    //   用户信息/账户信息相关  UserData
    // ###########################

    /*===获取当前正在登录的用户信息===*/
    public abstract void refreshUser(@Nullable SFRequestResultListener listener);

    /*===获取用户profile===*/
    public abstract void queryProfile(@NonNull Activity activity, @Nullable SFRequestResultListener listener);

    // ###########################
    //   平台处理相关 Platform
    // ###########################

    /*=====订单对账方法======*/
    public abstract void checkRefund(@NonNull Activity activity);

    /**
     * Overload of checkRefund that adds a nullable listener. SFResultListener is used as a raw
     * type here, so the compiler does not check the result type the caller expects.
     */
    public abstract void checkRefund(@NonNull Activity activity, @Nullable SFResultListener listener);

    /**
     * Reports its outcome through a raw SFResultListener and has no separate failure callback. Any
     * error has to be carried inside the single result.
     */
    public abstract void queryRefundOrders(@NonNull Activity activity, @Nullable SFResultListener listener);

    /*====设置深度链接监听====*/
    public abstract void setDeepLinkListener(@Nullable SFResultListener listener);

    /**
     * The registered listener receives a List of SFProductDetails. Passing null is permitted by
     * the annotation.
     */
    public abstract void setLocaleCurrencyListener(@Nullable SFLocaleCurrencyListener listener);

    // ###########################
    //   TA & Insights 相关 Analytics
    // ###########################

    /*====获取Firebase数据===*/
    public abstract SFFirebaseData getFirebaseData();

    /*====获取AppsFlyer数据===*/
    public abstract SFAppsFlyerData getAppsFlyerData();

    /*====获取ThinkingData数据===*/
    public abstract SFThinkingData getThinkingData();

    /*=====自定义事件追踪===== */
    // 场景1
    public abstract void trackEvent(@NonNull String eventName, @Nullable Map<String, Object> params);

    // 场景2
    public abstract void trackEvent(String key, @NonNull String eventName, @Nullable Map<String, Object> params);

    // 场景3
    public abstract void trackEvent(String key, @NonNull String eventName, @Nullable Map<String, Object> params, @Nullable SFRequestListener listener);

    /**
     * Completes the four trackEvent forms, which cover every combination of an optional key and an
     * optional listener. This one takes no key but does take a listener.
     */
    public abstract void trackEvent(@NonNull String eventName, @Nullable Map<String, Object> params, @Nullable SFRequestListener listener);

    /*======发送广告收益信息===*/
    public abstract void trackAdRevenue(SFAdRevenue value, String... eventName);

    // ###########################
    //   资源获取相关 Resource
    // ###########################
    /*=====设备ID，Android平台===========*/
    public abstract String getDeviceID();

    /*=====广告ID，Android平台===========*/
    public abstract String getAdvertisingId();

    /*=====唤起商店中的评价版块===========*/
    public abstract void launchInAppReview(@NonNull Activity activity, @Nullable SFResultListener listener);

    /*=====唤起商店中的评价版块自定义的弹窗-评价 ，渠道可以在游戏中添加自己的评价框===========*/
    public abstract void launchGameCustomReview(@FloatRange float ratingValue, @Nullable String comment, @Nullable SFResultListener listener);

    // ###########################
    //   杂项相关 Other
    // ###########################

    /*===测试模式标志===*/
    public abstract void setTestMode(boolean enable);

    /*===处理游戏生命周期===*/
    public abstract void destroy();

    /*==SSL返回错误时使用*/
    public abstract List<String> getGameServerIpWhenSSLError(@NonNull String game_server_domain);

    /*==UnknownHost错误时使用*/
    public abstract List<String> getGameServerIpWhenUnknownHost(@NonNull String game_server_domain);

    /*==当其他错误时使用*/
    public abstract String getGameServerDomainWhenOtherError(@NonNull String game_server_domain);

    /*=动态域名，当配置的静态域名请求不通时使用*/
    public abstract String getGameStaticDomainWhenError(@NonNull String default_game_domain_api);

}
