/*
 * Builds, signs and sends SDK API calls, then turns the JSON reply into a JsonCallback result. A
 * Builder collects the path, host type and non-empty params. get or post first fills in appID,
 * timestamp and sign, then resolves the path against the server base URL chosen by host type and
 * hands off to RequestManager. Each reply goes through handleResponse, which syncs server time,
 * sends code 0 to onSuccess and other codes to onFailed, stores a pending link user for 1023 and
 * reports sign mismatches. The params map is shared with the Builder and changed by signing, and
 * signResult is kept so a later mismatch can be reported.
 */
package com.sf.sdk.api;

import android.text.TextUtils;
import android.util.Pair;

import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.request.RequestCallback;
import com.sf.sdk.request.RequestManager;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.session2.ServerTimeSync;
import com.sf.sdk.session2.ServerUrls;
import com.sf.sdk.util.SignUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {

    /**
     * Selects the base URL: 3 uses the customer URL, 2 the file URL, and anything else (the
     * Builder default is 1) the API URL.
     */
    private int hostType;
    private String url;
    private Map params;
    /**
     * Signature and its source string from the last signParams call; it stays null when the caller
     * supplied its own sign, so checkSignError then reports an empty map.
     */
    private Pair signResult;

    public void get(final JsonCallback callback) {
        // Signing must run before the send so that appID, timestamp and sign are in the params map
        // RequestManager receives.
        signParams();
        RequestManager.getInstance().get(buildUrl(url), params, new RequestCallback() {
            @Override
            public void onResult(String responseString, long requestTime) {
                // Without a callback the reply is only logged, and only when HTTP logging is on.
                if (callback != null) {
                    handleResponse(responseString, callback, requestTime);
                } else {
                    if (Logger.showHttpLog) {
                        Logger.i("SFSDK", "The api request result. url:" + url + "; result:" + responseString);
                    }
                }
            }

            @Override
            public void onComplete() {
                if (callback != null) {
                    // -3 with a null message is the code this class passes on when RequestManager
                    // calls onComplete.
                    callback.onFailed(-3, null);
                }
            }
        });
    }

    private ApiRequest() {
    }

    private String getBaseUrl() {
        String baseUrl = "";
        ServerUrls urls = SdkManager.getInstance().getServerUrls();
        if (urls != null) {
            if (hostType == 3) {
                baseUrl = urls.getCustomerUrl();
            } else if (hostType == 2) {
                baseUrl = urls.getFileUrl();
            } else {
                baseUrl = urls.getApiUrl();
            }
            // Strips every trailing slash, so a base ending in two slashes loses both and buildUrl
            // can add exactly one.
            while (!TextUtils.isEmpty(baseUrl) && baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
        }
        return baseUrl;
    }

    public void post(final JsonCallback callback) {
        // Same flow as get, only sent as a POST.
        signParams();
        RequestManager.getInstance().post(buildUrl(url), params, new RequestCallback() {
            @Override
            public void onResult(String responseString, long requestTime) {
                if (callback != null) {
                    handleResponse(responseString, callback, requestTime);
                } else {
                    if (Logger.showHttpLog) {
                        Logger.i("SFSDK", "The api request result. url:" + url + "; result:" + responseString);
                    }
                }
            }

            @Override
            public void onComplete() {
                if (callback != null) {
                    callback.onFailed(-3, null);
                }
            }
        });
    }


    private void handleResponse(String responseString, JsonCallback callback, long requestTime) {
        try {
            JSONObject response = new JSONObject(responseString);
            // A missing code counts as 1, a failure, so a reply without it never reaches
            // onSuccess.
            int code = response.optInt("code", 1);
            String msg = response.optString("msg", "");
            // Long.MIN_VALUE marks an absent field; only a positive server time, paired with the
            // local request time, updates the clock sync.
            long serverTime = response.optLong("serverTime", Long.MIN_VALUE);
            if (serverTime > 0) {
                ServerTimeSync sync = SdkManager.getInstance().getServerTimeSync();
                sync.setLastServerTime(serverTime);
                sync.sync(serverTime, requestTime);
            }
            if (code == 0) {
                callback.onSuccess(response);
            } else if (code == 1023) {
                // The response carries the user that still has to be linked.
                SFUser user = parseUser(response);
                SFPlatformImpl.getInstance().setPendingLinkUser(user);
                // The 1023 reply still fails the call; the parsed user, which may be null, is only
                // parked on the platform.
                callback.onFailed(code, msg);
            } else {
                callback.onFailed(code, msg);
                // Runs after the callback, so the caller sees the failure first; only one specific
                // sign mismatch is tracked.
                checkSignError(code, msg);
            }
        } catch (Exception e) {
            // Reached for unparseable text and also for any exception thrown by the callback
            // itself; both end as -4 with the exception message and a parse-error event.
            Logger.e("SFSDK", "The response parse failed. The url is " + url + ", content is " + responseString + "\n" + e);
            callback.onFailed(-4, e.getMessage());

            AnalyticsManager.getInstance().notifySdkParseError(buildUrl(url), responseString, e.getMessage());
        }
    }

    private void signParams() {
        try {
            if (params == null) {
                params = new HashMap();
            }
            if (!params.containsKey("appID")) {
                params.put("appID", SdkManager.getInstance().getAppId());
            }
            if (!params.containsKey("timestamp")) {
                // Seconds, not milliseconds: for example, 1700000000123 ms becomes "1700000000".
                params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            }
            // appID and timestamp are added first so they are in the map handed to the signer; a
            // caller-supplied sign is kept untouched.
            if (!params.containsKey("sign")) {
                signResult = SignUtils.signParams(params, SdkManager.getInstance().getAppKey());
                params.put("sign", signResult.first);
            }
        } catch (Exception e) {
            // Any signing error is only printed; the request is still sent, possibly without a
            // sign.
            e.printStackTrace();
        }
    }

    protected String buildUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return getBaseUrl();
        }
        // Absolute URLs pass through unchanged. A relative path gets a leading slash and the
        // trimmed base, so "user/info" and "/user/info" yield the same URL. An empty url yields
        // the base alone.
        if (!(url.startsWith("http") || url.startsWith("https"))) {
            if (!url.startsWith("/")) {
                url = "/" + url;
            }
            url = getBaseUrl() + url;
        }
        return url;
    }


    private static SFUser parseUser(JSONObject responseJson) {
        try {
            JSONObject data = responseJson.optJSONObject("data");
            if (data == null) {
                return null;
            }
            SFUser user = new SFUser();
            // uid is required: getString throws when it is missing, and the catch turns that into
            // a null user.
            user.setUid(data.getString("uid"));
            user.setToken(data.optString("token"));
            user.setName(data.optString("name"));
            user.setCountryCode(data.optString("countryCode"));
            user.setLoginName(data.optString("loginName", ""));
            user.setNewAccount(data.optInt("newAccount", 0));
            // An empty token falls back to the uid.
            if (TextUtils.isEmpty(user.getToken())) {
                user.setToken(user.getUid());
            }
            return user;
        } catch (JSONException e) {
            Logger.e("SFSDK", "Login failed. response parse failed with exception.", e);
        }
        return null;
    }

    private void checkSignError(int code, String msg) {
        // The message match ignores case; no other code or message is tracked.
        if (code == 1 && "sign not matched".equalsIgnoreCase(msg)) {
            Map map = new HashMap();
            if (signResult != null) {
                map.put("sign", signResult.first);
                map.put("sign_string", signResult.second);
            }
            AnalyticsManager.getInstance().trackEvent("sdk_sign_not_matched", map, null);
        }
    }

    public static class Builder {

        private final String url;
        private final Map params;
        private final int hostType;

        public Builder(String url) {
            // Host type 1 falls through to the API URL in getBaseUrl.
            this(url, 1);
        }

        public Builder(String url, int hostType) {
            this.url = url;
            this.hostType = hostType;
            params = new HashMap();
        }

        public Builder addParam(String key, String value) {
            // Null or empty keys and values are dropped rather than sent.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                if (Logger.showHttpLog) {
                    Logger.i("SFSDK", "ApiRequest ignore a null param. key:" + key + "; value:" + value);
                }
                return this;
            }
            params.put(key, value);
            return this;
        }

        public ApiRequest build() {
            ApiRequest apiRequest = new ApiRequest();
            apiRequest.url = url;
            apiRequest.hostType = hostType;
            // The request takes the Builder's own map, not a copy, so signing writes back into it
            // and a second build shares the same params.
            apiRequest.params = params;
            return apiRequest;
        }
    }
}
