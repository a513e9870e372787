package com.sf.sdk.api;

/**
 * Result listener with a payload of type T; code and msg describe a failure.
 */
public interface Callback<T> {

    void onSuccess(T data);

    void onFailed(int code, String msg);

}
