package com.sf.sdk.core;

/**
 * View ids used to look up views in the SDK layouts. The fields are not final, so javac does not
 * inline them and any runtime reassignment is seen by every caller.
 */
public abstract class R$id {
    public static int sf_cancel_account_cancel = 2131297381;
    public static int sf_cancel_account_checkbox = 2131297382;
    public static int sf_cancel_account_confirm = 2131297383;
    public static int sf_cancel_account_content = 2131297384;
    public static int sf_cancel_account_protocol = 2131297385;
    public static int sf_cancel_account_title = 2131297386;
    public static int sf_confirm_cancel = 2131297387;
    public static int sf_confirm_close = 2131297388;
    public static int sf_confirm_content = 2131297389;
    public static int sf_confirm_ok = 2131297390;
    public static int sf_confirm_title = 2131297391;
    public static int sf_email_verify_action = 2131297392;
    public static int sf_email_verify_checkbox = 2131297393;
    public static int sf_email_verify_code = 2131297394;
    public static int sf_email_verify_email = 2131297396;
    public static int sf_email_verify_protocol = 2131297397;
    public static int sf_email_verify_send = 2131297398;
    public static int sf_protocol_agree = 2131297400;
    public static int sf_protocol_cancel = 2131297401;
    public static int sf_protocol_desc = 2131297402;
    public static int sf_title_close = 2131297405;
    public static int sf_update_cancel = 2131297407;
    public static int sf_update_confirm = 2131297408;
    public static int sf_update_content = 2131297409;
}
