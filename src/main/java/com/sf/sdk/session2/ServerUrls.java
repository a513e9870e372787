/*
 * One pool of server addresses, read from and written to JSON under the same six keys. apiUrl,
 * imgUrl, fileUrl and customerUrl are required when reading, while the two game URLs default to
 * empty strings. isConfigured treats a pool as usable only when both the API URL and the customer
 * service URL are non-empty.
 */
package com.sf.sdk.session2;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 服务端地址池子 Bean 类对象
 */
public class ServerUrls {
    /**
     * 接口地址
     */
    private String apiUrl;

    /**
     * 图片地址
     */
    private String imgUrl;
    /**
     * 文件下载地址
     */
    private String fileUrl;

    /**
     * 在线客服地址
     */
    private String customerUrl;
    private String gameStaticUrl;
    private String gameServerUrl;

    public ServerUrls(JSONObject json) {
        try {
            // getString throws JSONException for a missing key, rethrown unchecked, so one
            // incomplete pool fails the caller's whole parse.
            apiUrl = json.getString("apiUrl");
            imgUrl = json.getString("imgUrl");
            fileUrl = json.getString("fileUrl");
            customerUrl = json.getString("customerUrl");
            gameStaticUrl = json.optString("gameStaticUrl");
            gameServerUrl = json.optString("gameServerUrl");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * An empty imgUrl or fileUrl alone does not make a pool unconfigured.
     */
    public boolean isConfigured() {
        return !TextUtils.isEmpty(apiUrl) && !TextUtils.isEmpty(customerUrl);
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("apiUrl", apiUrl);
            json.put("imgUrl", imgUrl);
            json.put("fileUrl", fileUrl);
            json.put("customerUrl", customerUrl);
            json.put("gameStaticUrl", gameStaticUrl);
            json.put("gameServerUrl", gameServerUrl);
            return json;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getCustomerUrl() {
        return customerUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getGameServerUrl() {
        return gameServerUrl;
    }

    public String getGameStaticUrl() {
        return gameStaticUrl;
    }

    /**
     * 不声明受检异常地重新抛出异常。
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Rethrows the original throwable unchanged; the RuntimeException return type exists only
        // so callers can write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
