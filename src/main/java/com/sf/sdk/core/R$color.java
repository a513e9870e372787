package com.sf.sdk.core;

/**
 * Color resource ids. The fields are not final, so callers read the current value instead of an
 * inlined constant.
 */
public abstract class R$color {
    public static int sf_primary_color = 2131034933;
}
