/*
 * Wraps three backend calls on saves keyed by uid and name. Each builds an ApiRequest for its path
 * with those params, posts it, and passes a DataCallback whose mapper turns the response JSON into
 * the value the caller's callback gets.
 */
package com.sf.sdk.request;

import com.sf.sdk.api.ApiRequest;
import com.sf.sdk.api.Callback;
import com.sf.sdk.api.DataCallback;

/**
 * Server cloud saves: one text per uid and name.
 */
public class SnapshotApi {

    public static final String PATH_READ = "/snapshot/read";
    public static final String PATH_WRITE = "/snapshot/write";
    public static final String PATH_DELETE = "/snapshot/delete";

    /**
     * Answers with the saved text ("" when nothing is saved).
     */
    public static void readSnapshot(String uid, String uniqueName, Callback<String> callback) {
        // optString gives "" when the response has no "data" key, which is how an empty save
        // reads.
        new ApiRequest.Builder(PATH_READ).addParam("uid", uid).addParam("name", uniqueName).build()
                .post(new DataCallback<>(callback, response -> response.optString("data")));
    }

    /**
     * The mapper returns null, so the callback gets no value and learns only whether the call
     * succeeded.
     */
    public static void writeSnapshot(String uid, String uniqueName, String data, Callback<Void> callback) {
        // The whole save text travels as the single "data" param.
        new ApiRequest.Builder(PATH_WRITE).addParam("uid", uid).addParam("name", uniqueName).addParam("data", data).build()
                .post(new DataCallback<>(callback, response -> null));
    }

    /**
     * Answers with the name of the deleted save.
     */
    public static void deleteSnapshot(String uid, String uniqueName, Callback<String> callback) {
        new ApiRequest.Builder(PATH_DELETE).addParam("uid", uid).addParam("name", uniqueName).build()
                .post(new DataCallback<>(callback, response -> response.optString("data")));
    }
}
