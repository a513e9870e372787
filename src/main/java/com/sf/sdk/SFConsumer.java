package com.sf.sdk;

/**
 * Single-method callback that receives one value of type T.
 */
public interface SFConsumer<T> {

    void accept(T value);
}
