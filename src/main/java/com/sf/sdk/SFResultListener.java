package com.sf.sdk;

/**
 * Single-outcome callback with no separate failure path, so the receiver casts the result.
 */
public interface SFResultListener {

    void onResult(Object result);
}
