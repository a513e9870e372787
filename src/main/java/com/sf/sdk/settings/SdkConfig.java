package com.sf.sdk.settings;

import android.content.Context;
import android.text.TextUtils;

import com.sf.sdk.core.R;
import com.sf.sdk.util.AesUtils;

import org.json.JSONObject;

/**
 * Static settings read once from an encrypted string resource. Every failure is swallowed, so
 * callers may get an object whose fields are all null.
 */
public final class SdkConfig {

    private String sdkInitConfig;
    private String sdkDomainConfig;
    private String sdkAppId;
    private String sdkAppKey;
    private String sdkDomainDetail;
    private String uiVersion;
    private String networkTips;
    private String platformId;
    private String platformName;
    private String applovinSdkKey;
    private String appsflyerDevKey;
    private String thinkingAppId;
    private String thinkingServerUrl;

    /**
     * 创建包内 SDK 静态配置对象。
     *
     * @param context 用于读取当前应用资源的上下文
     */
    public SdkConfig(Context context) {
        try {
            String config = context.getString(R.string.sf_sdk_config);
            // An empty resource or an empty decryption result returns early with every field null.
            if (TextUtils.isEmpty(config)) return;
            config = AesUtils.decrypt(config);
            if (TextUtils.isEmpty(config)) return;
            JSONObject json = new JSONObject(config);
            // optString turns a missing key into an empty string. After a successful parse,
            // getters return "" rather than null for absent keys.
            sdkAppId = json.optString("sdkAppId");
            sdkAppKey = json.optString("sdkAppKey");
            uiVersion = json.optString("uiVersion");
            networkTips = json.optString("networkTips");
            platformId = json.optString("platformId");
            platformName = json.optString("platformName");
            applovinSdkKey = json.optString("applovinSdkKey");
            appsflyerDevKey = json.optString("appsflyerDevKey");
            thinkingAppId = json.optString("thinkingAppId");
            thinkingServerUrl = json.optString("thinkingServerUrl");

            // Nested objects are kept as JSON text. An absent or non-object value gives null.
            JSONObject objInitConfig = json.optJSONObject("sdkInitConfig");
            JSONObject objDomainConfig = json.optJSONObject("sdkDomainConfig");
            JSONObject objDomainDetail = json.optJSONObject("sdkDomainDetail");
            this.sdkInitConfig = objInitConfig == null ? null : objInitConfig.toString();
            this.sdkDomainConfig = objDomainConfig == null ? null : objDomainConfig.toString();
            this.sdkDomainDetail = objDomainDetail == null ? null : objDomainDetail.toString();
        } catch (Exception e) {
            // A failure part-way leaves already assigned fields in place and the rest null.
            e.printStackTrace();
        }
    }

    /**
     * 判断是否开启网络提示。
     *
     * @return 开启时返回 {@code true}
     */
    public boolean isNetworkTipsEnabled() {
        // Only the exact string "1" enables tips; "true" or " 1" do not.
        return !TextUtils.isEmpty(networkTips) && "1".equals(networkTips);
    }

    /**
     * 获取 SDK AppId。
     *
     * @return SDK AppId
     */
    public String getSdkAppId() {
        return sdkAppId;
    }

    /**
     * 获取 SDK AppKey。
     *
     * @return SDK AppKey
     */
    public String getSdkAppKey() {
        return sdkAppKey;
    }

    /**
     * 获取 AppsFlyer 统计 Key。
     *
     * @return AppsFlyer 数据统计 Key
     */
    public String getAppsflyerDevKey() {
        return appsflyerDevKey;
    }

    /**
     * 获取域名配置原文。
     *
     * @return 域名配置 JSON 字符串，不存在时返回 {@code null}
     */
    public String getSdkDomainConfig() {
        return sdkDomainConfig;
    }

    /**
     * 获取域名详细配置原文。
     *
     * @return 域名详细配置 JSON 字符串，不存在时返回 {@code null}
     */
    public String getSdkDomainDetail() {
        return sdkDomainDetail;
    }

    /**
     * 获取 SDK 初始化配置原文。
     *
     * @return 初始化配置 JSON 字符串，不存在时返回 {@code null}
     */
    public String getSdkInitConfig() {
        return sdkInitConfig;
    }

    /**
     * 获取平台 ID。
     *
     * @return 平台 ID
     */
    public String getPlatformId() {
        return platformId;
    }

    /**
     * 获取平台名称。
     *
     * @return 平台名称
     */
    public String getPlatformName() {
        return platformName;
    }

    /**
     * 获取数数 AppId。
     *
     * @return 数数 SDK 使用的 AppId
     */
    public String getThinkingAppId() {
        return thinkingAppId;
    }

    /**
     * 获取数数上报地址。
     *
     * @return 数数上报地址
     */
    public String getThinkingServerUrl() {
        return thinkingServerUrl;
    }
}
