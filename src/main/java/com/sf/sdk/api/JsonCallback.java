/*
 * Receives a parsed JSON response on success, or a code and message on failure.
 */
package com.sf.sdk.api;

import org.json.JSONObject;

public interface JsonCallback {

    void onSuccess(JSONObject json);

    void onFailed(int code, String msg);

}
