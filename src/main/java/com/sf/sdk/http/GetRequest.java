/*
 * Issues a GET by appending the form-encoded params to the URL as a query string; BaseRequest
 * writes no body for GET.
 */
package com.sf.sdk.http;

import android.text.TextUtils;

import java.util.Map;

public class GetRequest extends BaseRequest {

    public GetRequest(String url, Map<String, String> params) {
        super(url, params);
    }

    @Override
    protected String getMethod() {
        return "GET";
    }

    @Override
    protected String getUrl() {
        String url = this.url;
        String content = body.getContent();
        // E.g. content y=2 turns /a into /a?y=2 and /a?x=1 into /a?x=1&y=2.
        if (!TextUtils.isEmpty(content)) {
            if (url.contains("?")) {
                if (!url.endsWith("&")) {
                    url += "&";
                }
                url += content;
            } else {
                url += "?" + content;
            }
        }
        return url;
    }
}
