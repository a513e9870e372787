package com.sf.sdk;

/**
 * Two-outcome callback where onSuccess gets a result of type T and onFailed gets an int code plus a
 * message.
 */
public interface SFRequestResultListener<T> {

    /**
     * 请求成功后的回调
     *
     * @param result
     */
    void onSuccess(T result);

    /**
     * 请求失败后的回调
     *
     * @param code
     * @param result
     */
    void onFailed(final int code, final String result);
}
