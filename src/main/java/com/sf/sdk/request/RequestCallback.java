/*
 * Callback receiving a request's result string with a time, and completion.
 */
package com.sf.sdk.request;

public interface RequestCallback {

    void onResult(String result, long requestTime);

    void onComplete();

}
