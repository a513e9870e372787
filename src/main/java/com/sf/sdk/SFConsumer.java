package com.sf.sdk;

/**
 * Single-method callback whose value is untyped, so receivers cast it themselves.
 */
public interface SFConsumer {

    void accept(Object value);
}
