package com.sf.sdk.core;

/**
 * Style resource ids for SDK dialogs, non-final like the other resource holders.
 */
public abstract class R$style {
    public static int SFCommonDialog = 2131952029;
    public static int SFDialogWithMask = 2131952038;
}
