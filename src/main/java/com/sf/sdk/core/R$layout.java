package com.sf.sdk.core;

/**
 * Layout resource ids for the SDK dialogs and cancel-account screens, in the same non-final form
 * as the other resource holders.
 */
public abstract class R$layout {
    public static int sf_layout_cancel_account_agreement = 2131493292;
    public static int sf_layout_cancel_account_verify = 2131493293;
    public static int sf_layout_dialog_confirm = 2131493295;
    public static int sf_layout_dialog_loading = 2131493296;
    public static int sf_layout_dialog_protocol = 2131493297;
    public static int sf_layout_dialog_update = 2131493298;
}
