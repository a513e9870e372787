/*
 * Issues a POST to the URL unchanged; BaseRequest writes the form-encoded params as the body.
 */
package com.sf.sdk.http;

import java.util.Map;

public class PostRequest extends BaseRequest {

    public PostRequest(String url, Map<String, String> params) {
        super(url, params);
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected String getUrl() {
        return url;
    }
}
