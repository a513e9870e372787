/*
 * Sends the whole record array as one string param "data" in a single request. Success delivers
 * null to the callback, and failures carry ApiRequest's codes. An empty array still posts "[]".
 */
package com.sf.sdk.account;

import com.sf.sdk.api.ApiRequest;
import com.sf.sdk.api.Callback;
import com.sf.sdk.api.DataCallback;

import org.json.JSONArray;

/**
 * Uploads stored login records ({uid, duration, eventname}) as one signed request.
 */
public class LoginLogUploader {

    public static final String PATH_LOGIN_LOG = "/account/login/log";

    public static void upload(JSONArray records, Callback<Void> callback) {
        new ApiRequest.Builder(PATH_LOGIN_LOG)
                .addParam("data", records.toString())
                .build()
                .post(new DataCallback<>(callback, response -> null));
    }
}
