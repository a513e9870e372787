package com.sf.sdk;

/**
 * Single-outcome callback with no separate failure path; the result is of type T.
 */
public interface SFResultListener<T> {

    void onResult(T result);
}
