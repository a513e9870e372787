/*
 * Parses the login configuration JSON and writes it back with toJson under the same keys. The
 * parsed data covers switches, URLs, a store rating score, report settings, optional version info,
 * community links and a raw feature switch object. Community links go into a LocalizedLinks holder
 * that merges per-language maps from the "community" object with the flat communityLINE-style
 * fields. getLink resolves a link for the device locale through several fallbacks. clientMode is
 * never read from or written to JSON and is set only through setClientMode. Any parse failure,
 * including a missing required key, is rethrown unchecked from the constructor.
 */
package com.sf.sdk.settings;

import android.text.TextUtils;

import com.sf.sdk.app.ApplicationHolder;
import com.sf.sdk.login2.SdkUtils;
import com.sf.sdk.util.LocaleUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 登录配置。
 *
 * <p>用于控制登录、支付、协议、客服、社区和上报等入口展示与行为。</p>
 */
public class LoginConfig {
    /**
     * 登录入口模式。
     */
    private int loginMode;
    /**
     * 总登录开关。
     */
    private int loginState;
    /**
     * 游客登录开关。
     */
    private int visitorMode;
    /**
     * 邮箱登录开关。
     */
    private int emailLoginState;
    /**
     * 社交登录开关。
     */
    private int socialLoginState;
    /**
     * 社交登录类型列表。
     */
    private List socialLoginTypes;
    /**
     * 账号绑定类型列表。
     */
    private List socialBindTypes;
    /**
     * 支付入口开关。
     */
    private int payState;
    /**
     * 客户端展示模式。
     */
    private int clientMode;
    /**
     * 协议弹窗开关。
     */
    private int protocolState;
    /**
     * 用户协议地址。
     */
    private String userProtocolUrl;
    /**
     * 隐私协议地址。
     */
    private String privacyProtocolUrl;
    /**
     * 客服基础地址。
     */
    private String customerServiceBaseUrl;
    /**
     * 客服跳转地址。
     */
    private String customerServiceJumpUrl;
    /**
     * LINE 社区配置。
     */
    private String communityLine;
    /**
     * Discord 社区配置。
     */
    private String communityDiscord;
    /**
     * Facebook 社区配置。
     */
    private String communityFacebook;
    /**
     * Instagram 社区配置。
     */
    private String communityIns;
    /**
     * Twitter 社区配置。
     */
    private String communityTwitter;
    /**
     * 多语言社区配置
     */
    private LocalizedLinks localizedLinks = new LocalizedLinks();
    /**
     * 客户端 IP。
     */
    private String ipAddress;
    /**
     * Google 商品 ID。
     */
    private String googleProductId;
    /**
     * Google Web Client ID。
     */
    private String googleWebClientId;
    /**
     * Google Play 评分弹窗分值。
     */
    private double googleStoreScore;
    /**
     * 数数埋点开关。
     */
    private int shushuState;
    /**
     * 服务器上报开关。
     */
    private int reportAd;
    /**
     * 服务端上报地址。
     */
    private String reportAdUrl;
    /**
     * 服务端版本更新信息。
     */
    private VersionInfo versionInfo;
    /**
     * 功能开关配置
     */
    private JSONObject gameFunctionSwitch;

    /**
     * 创建登录配置对象。
     *
     * @param json 完整登录配置 JSON
     */
    public LoginConfig(JSONObject json) {
        try {
            loginMode = json.optInt("loginMode");
            // Five switches (loginState, visitorMode, emailLoginState, socialLoginState, payState)
            // and socialLoginTypes are read with required getters. If any one is missing,
            // JSONException is thrown and the whole config fails. loginMode, protocolState and the
            // other strings use opt getters and default to 0 or an empty string.
            loginState = json.getInt("loginState");
            visitorMode = json.getInt("visitorMode");
            emailLoginState = json.getInt("emailLoginState");
            socialLoginState = json.getInt("socialLoginState");
            String strSocialLoginTypes = json.getString("socialLoginTypes");
            // Arrays.asList over split gives a fixed-size list: "1,3,5" becomes ["1", "3", "5"].
            // An empty string leaves the list null, and toJson writes a null list back as an empty
            // string.
            if (!TextUtils.isEmpty(strSocialLoginTypes)) socialLoginTypes = Arrays.asList(strSocialLoginTypes.split(","));
            String strSocialBindTypes = json.optString("socialBindTypes");
            // Unlike socialLoginTypes, the bind list is optional. When it is null, toJson leaves
            // out the key instead of writing an empty string.
            if (!TextUtils.isEmpty(strSocialBindTypes)) socialBindTypes = Arrays.asList(strSocialBindTypes.split(","));
            payState = json.getInt("payState");
            protocolState = json.optInt("protocolState");
            userProtocolUrl = json.optString("userProtocolUrl");
            privacyProtocolUrl = json.optString("privacyProtocolUrl");
            customerServiceBaseUrl = json.optString("customerServiceBaseUrl");
            customerServiceJumpUrl = json.optString("customerServiceJumpUrl");
            communityLine = json.optString("communityLINE");
            communityDiscord = json.optString("communityDiscord");
            communityFacebook = json.optString("communityFacebook");
            communityIns = json.optString("communityINS");
            communityTwitter = json.optString("communityTwitter");
            ipAddress = json.optString("ipAddress");
            googleProductId = json.optString("googleProductID");
            googleWebClientId = json.optString("googleWebClientId");
            // optDouble without a default returns NaN for a missing key, so the explicit 0 keeps
            // an absent score at 0.
            googleStoreScore = json.optDouble("googleStoreScore", 0);
            shushuState = json.optInt("shushuState", 0);
            reportAd = json.optInt("reportAd", 0);
            reportAdUrl = json.optString("reportAdUrl");

            // When "version" is present, it must be an object containing all four keys. A missing
            // one throws and aborts the whole config, so versionInfo is either fully filled or
            // null.
            if (json.has("version")) {
                JSONObject jsonObject = json.getJSONObject("version");
                versionInfo = new VersionInfo();
                // VersionInfo has no setters; the enclosing class sets its private fields
                // directly, which Java allows between an outer class and its nested class.
                versionInfo.versionCode = jsonObject.getInt("versionCode");
                versionInfo.versionName = jsonObject.getString("versionName");
                versionInfo.url = jsonObject.getString("url");
                versionInfo.forceUpdate = jsonObject.getInt("forceUpdate");
            }

            // Each platform key maps to an object of language tags to URLs, for example {"line":
            // {"en": u1, "zh-TW": u2, "default": u3}}. Non-object platform values, empty objects
            // and empty URLs are skipped. A platform left with no URLs is not stored.
            if (json.has("community")) {
                JSONObject jsonObject = json.getJSONObject("community");
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject platformLinks = jsonObject.optJSONObject(key);
                    if(platformLinks!=null&&platformLinks.length()>0){
                        Map langMap = new HashMap<>();
                        Iterator<String> languageKeys = platformLinks.keys();
                        while (languageKeys.hasNext()) {
                            String languageKey = languageKeys.next();
                            String langValue = platformLinks.optString(languageKey);
                            if (!TextUtils.isEmpty(langValue)) {
                                langMap.put(languageKey, langValue);
                            }
                        }
                        // Keys are stored exactly as they appear in the JSON, so getLink finds a
                        // localized map only when called with the same spelling.
                        localizedLinks.putLocalized(key,langMap);
                    }
                }
            }
            // The flat fields are stored under lower-case platform names, separately from the
            // localized maps. getLink uses them only when no localized URL is found, and putLink
            // ignores empty values.
            localizedLinks.putLink("line",communityLine);
            localizedLinks.putLink("discord",communityDiscord);
            localizedLinks.putLink("facebook",communityFacebook);
            localizedLinks.putLink("instagram",communityIns);
            localizedLinks.putLink("twitter",communityTwitter);
            if (json.has("gameFunctionSwitch")) {
                // The parsed JSONObject is kept by reference and written back as-is by toJson.
                gameFunctionSwitch = json.optJSONObject("gameFunctionSwitch");
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * 转换为 JSON 对象。
     *
     * @return 包含控制开关、协议地址和版本信息的 JSON 对象
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // putOpt does nothing when the value is null. Strings read with optString are never
            // null, so they are written here even when empty.
            json.putOpt("loginMode", loginMode);
            json.putOpt("loginState", loginState);
            json.putOpt("visitorMode", visitorMode);
            json.putOpt("emailLoginState", emailLoginState);
            json.putOpt("socialLoginState", socialLoginState);
            // A null social login list is written as an empty string, which the constructor turns
            // back into a null list.
            json.putOpt("socialLoginTypes", socialLoginTypes != null ? TextUtils.join(",", socialLoginTypes) : "");
            if (socialBindTypes != null) json.putOpt("socialBindTypes", TextUtils.join(",", socialBindTypes));
            json.putOpt("payState", payState);
            json.putOpt("protocolState", protocolState);
            json.putOpt("userProtocolUrl", userProtocolUrl);
            json.putOpt("privacyProtocolUrl", privacyProtocolUrl);
            json.putOpt("customerServiceBaseUrl", customerServiceBaseUrl);
            json.putOpt("customerServiceJumpUrl", customerServiceJumpUrl);
            json.putOpt("communityLINE", communityLine);
            json.putOpt("communityDiscord", communityDiscord);
            json.putOpt("communityFacebook", communityFacebook);
            json.putOpt("communityINS", communityIns);
            json.putOpt("communityTwitter", communityTwitter);
            json.putOpt("ipAddress", ipAddress);
            json.putOpt("googleProductID", googleProductId);
            json.putOpt("googleWebClientId", googleWebClientId);
            json.putOpt("googleStoreScore", googleStoreScore);
            json.putOpt("shushuState", shushuState);
            json.putOpt("reportAd", reportAd);
            json.putOpt("reportAdUrl", reportAdUrl);

            // The same four keys the constructor requires are written, so a config with version
            // info parses back.
            if (versionInfo != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.putOpt("versionCode", versionInfo.versionCode);
                jsonObject.putOpt("versionName", versionInfo.versionName);
                jsonObject.putOpt("url", versionInfo.url);
                jsonObject.putOpt("forceUpdate", versionInfo.forceUpdate);
                json.putOpt("version", jsonObject);
            }

            // Only the localized maps go under "community". The flat links are already written
            // under the communityLINE-style keys above, so parsing this JSON again rebuilds the
            // same holder contents.
            if(localizedLinks!=null&&localizedLinks.getLocalizedMaps() != null && !localizedLinks.getLocalizedMaps().isEmpty()) {
                JSONObject jsonObject = new JSONObject();

                for(Map.Entry entry : (Set<Map.Entry>) localizedLinks.getLocalizedMaps().entrySet()) {
                    String key = (String) entry.getKey();
                    Map langMap = (Map) entry.getValue();
                    if (langMap != null && !langMap.isEmpty()) {
                        JSONObject platformLinks = new JSONObject();

                        for(Map.Entry langEntry : (Set<Map.Entry>) langMap.entrySet()) {
                            platformLinks.putOpt((String) langEntry.getKey(), langEntry.getValue());
                        }

                        jsonObject.putOpt(key, platformLinks);
                    }
                }

                json.putOpt("community", jsonObject);
            }

            if(gameFunctionSwitch!=null){
                json.putOpt("gameFunctionSwitch", gameFunctionSwitch);
            }

            return json;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public int getClientMode() {
        return clientMode;
    }

    public void setClientMode(int clientMode) {
        this.clientMode = clientMode;
    }

    /**
     * Returns the live holder rather than a copy, so maps added through putLocalized appear in
     * later toJson output.
     */
    public LocalizedLinks getLocalizedLinks() {
        return localizedLinks;
    }

    public String getCustomerServiceBaseUrl() {
        return customerServiceBaseUrl;
    }

    public String getCustomerServiceJumpUrl() {
        return customerServiceJumpUrl;
    }

    public int getEmailLoginState() {
        return emailLoginState;
    }

    public double getGoogleStoreScore() {
        return googleStoreScore;
    }

    public String getGoogleWebClientId() {
        return googleWebClientId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getLoginMode() {
        return loginMode;
    }

    public int getLoginState() {
        return loginState;
    }

    public int getPayState() {
        return payState;
    }

    public String getPrivacyProtocolUrl() {
        return privacyProtocolUrl;
    }

    public int getProtocolState() {
        return protocolState;
    }

    public int getReportAd() {
        return reportAd;
    }

    public String getReportAdUrl() {
        return reportAdUrl;
    }

    public int getShushuState() {
        return shushuState;
    }

    public int getSocialLoginState() {
        return socialLoginState;
    }

    public String getUserProtocolUrl() {
        return userProtocolUrl;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public int getVisitorMode() {
        return visitorMode;
    }

    /**
     * 不声明受检异常地重新抛出异常。
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The original exception, checked or not, propagates unchanged; the return type only lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * 社区链接配置：普通链接与按语言区分的链接。
     */
    public static final class LocalizedLinks {
        /**
         * Flat URLs keyed by platform name. The map is created on the first non-empty putLink, so
         * an unused holder keeps it null.
         */
        private java.util.HashMap simpleLinks;
        /**
         * Platform name to a map of language tag to URL, created on the first non-empty
         * putLocalized.
         */
        private java.util.HashMap localizedMaps;

        /**
         * Empty or null values are ignored. A later non-empty value for the same key replaces the
         * earlier one.
         */
        public void putLink(String key, String value) {
            if(!TextUtils.isEmpty(value)) {
                if (this.simpleLinks == null) {
                    this.simpleLinks = new HashMap();
                }

                this.simpleLinks.put(key, value);
            }
        }

        /**
         * The given map object is stored as-is, so later changes the caller makes to it are
         * visible to getLink and toJson.
         */
        public void putLocalized(String key, Map localized) {
            if(localized!=null&&!localized.isEmpty()) {
                if (this.localizedMaps == null) {
                    this.localizedMaps = new HashMap();
                }

                this.localizedMaps.put(key, localized);
            }
        }

        /**
         * Lookup order for a platform is: the exact language-country tag, then any tag starting
         * with the language code, then "default", then the flat link. With device locale zh_TW and
         * map {"zh-CN": a, "default": b}, "zh-TW" misses. "zh-CN" starts with "zh", so a is
         * returned.
         */
        public String getLink(String key) {
            String result = null;
            Map langLinks;
            if (localizedMaps != null && !localizedMaps.isEmpty() &&
                    (langLinks = (Map) localizedMaps.get(key)) != null && !langLinks.isEmpty()) {
                Locale locale = LocaleUtils.getLocale(ApplicationHolder.getApplication());
                String languageCode = locale.getLanguage();
                String countryCode = locale.getCountry();
                // Language and country are joined with a hyphen, as in "en-US". With no country,
                // the tag is the bare language, as in "en". Map keys must match this spelling and
                // case exactly.
                String localeKey = TextUtils.isEmpty(countryCode) ? languageCode
                        : languageCode + "-" + countryCode;

                result = (String) langLinks.get(localeKey);

                if (TextUtils.isEmpty(result)) {
                    java.util.Iterator iterator = langLinks.entrySet().iterator();

                    // The constructor builds these maps as HashMaps, whose iteration order is
                    // unspecified. If several tags share the language prefix, which one is picked
                    // is not fixed.
                    while (iterator.hasNext()) {
                        java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
                        String langKey = (String) entry.getKey();
                        if (langKey != null && langKey.startsWith(languageCode)) {
                            result = (String) langLinks.get(langKey);
                            break;
                        }
                    }
                }

                if (TextUtils.isEmpty(result)) {
                    result = (String) langLinks.get("default");
                }
            }

            // The flat link is used only when every localized step found nothing, including when
            // the platform has no localized map at all.
            if (TextUtils.isEmpty(result) && simpleLinks != null && !simpleLinks.isEmpty()) {
                result = (String) simpleLinks.get(key);
            }

            // Only the "facebook" key, matched ignoring case, has a found URL passed through
            // SdkUtils.toFacebookUrl. Other platforms return the stored text.
            if (!TextUtils.isEmpty(result) && "facebook".equalsIgnoreCase(key)) {
                result = SdkUtils.toFacebookUrl(ApplicationHolder.getApplication(),result);
            }

            // Null when no step produced a non-empty URL.
            return result;
        }

        public java.util.HashMap getLocalizedMaps() {
            return this.localizedMaps;
        }
    }

    /**
     * 版本更新信息
     */
    public final static class VersionInfo {
        /**
         * 版本 URL
         */
        private String url;
        /**
         * 版本号
         */
        private int versionCode;
        /**
         * 版本名称
         */
        private String versionName;
        /**
         * 是否强制更新
         */
        private int forceUpdate;

        public String getUrl() {
            return url;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public boolean isForceUpdate() {
            // Only the value 1 means a forced update; 0 or any other number reads as optional.
            return forceUpdate == 1;
        }
    }
}
