/*
 * Sends unsigned GET calls to a URL used exactly as given, with no base URL, appID, timestamp or
 * sign added. get and getSync first add a random "rn" nonce unless one is already set.
 * getWithoutLog sends the params as they are through RequestManager's non-logging path. get and
 * getWithoutLog pass replies through handleResponse, which needs code 0 for success, while getSync
 * passes any parseable JSON to onSuccess whatever its code. Failures use the same codes as
 * ApiRequest: -3 from onComplete and -4 for a reply that cannot be parsed.
 */
package com.sf.sdk.api;

import android.text.TextUtils;

import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.request.RequestCallback;
import com.sf.sdk.request.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SimpleApiRequest {

    private String url;
    private Map params;

    public void getWithoutLog(final JsonCallback callback) {
        // No nonce is added here, so identical params give an identical query.
        RequestManager.getInstance().getWithoutLog(url, params, new RequestCallback() {
            @Override
            public void onResult(String responseString, long requestTime) {
                if (callback != null) {
                    handleResponse(responseString, callback);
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

    public void getSync(final JsonCallback callback) {
        addNonce();
        // Goes through the request manager's sync sender rather than its normal get.
        RequestManager.getInstance().getSyncSender().get(url, params, new RequestCallback() {
            @Override
            public void onResult(String responseString, long requestTime) {
                if (callback != null) {
                    try {
                        // Any valid JSON counts as success; the code field is not checked on this
                        // path.
                        JSONObject json = new JSONObject(responseString);
                        callback.onSuccess(json);
                    } catch (Exception e) {
                        Logger.e("SFSDK", "The api request failed", e);
                        // A parse failure is reported as -4 with the exception message, plus a
                        // parse-error event for this URL.
                        callback.onFailed(-4, e.getMessage());
                        AnalyticsManager.getInstance().notifySdkParseError(SimpleApiRequest.this.url, responseString, e.getMessage());
                    }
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

    private SimpleApiRequest() {
    }

    public void get(final JsonCallback callback) {
        addNonce();
        // Without the callback the reply is only logged; with it, handleResponse decides between
        // success and failure.
        RequestManager.getInstance().get(url, params, new RequestCallback() {
            @Override
            public void onResult(String responseString, long requestTime) {
                if (callback != null) {
                    handleResponse(responseString, callback);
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


    private void addNonce() {
        if (params == null) {
            params = new HashMap();
        }
        if (!params.containsKey("rn")) {
            // Math.random gives a value in [0, 1) such as "0.4281..."; an rn set by the caller is
            // kept.
            params.put("rn", String.valueOf(Math.random()));
        }
    }


    private void handleResponse(String responseString, JsonCallback callback) {
        try {
            JSONObject response = new JSONObject(responseString);
            // A missing code defaults to 1, so only an explicit 0 succeeds.
            int code = response.optInt("code", 1);
            String msg = response.optString("msg", "");
            if (code == 0) {
                callback.onSuccess(response);
            } else {
                callback.onFailed(code, msg);
            }
        } catch (Exception e) {
            // Also catches exceptions thrown by the callback and reports them as -4.
            Logger.e("SFSDK", "The response parse failed. The url is " + url + ", content is " + responseString + "\n" + e);
            callback.onFailed(-4, e.getMessage());

            AnalyticsManager.getInstance().notifySdkParseError(url, responseString, e.getMessage());
        }
    }


    public static class Builder {

        private final String url;
        private final Map params;

        public Builder(String url) {
            this.url = url;
            params = new HashMap();
        }

        public Builder addParam(String key, String value) {
            // Unlike ApiRequest.Builder, dropped params are not logged.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                return this;
            }
            params.put(key, value);
            return this;
        }

        public SimpleApiRequest build() {
            SimpleApiRequest apiRequest = new SimpleApiRequest();
            apiRequest.url = url;
            // The Builder's map is handed over by reference, so addNonce writes into it.
            apiRequest.params = params;
            return apiRequest;
        }
    }
}
