package com.sf.sdk.api;

/**
 * Result listener with an untyped payload; code and msg describe a failure.
 */
public interface Callback {

    void onSuccess(Object data);

    void onFailed(int code, String msg);

}
