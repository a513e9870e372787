package com.sf.sdk.core;

/**
 * The SDK's resource ids. The fields are not final, so javac does not inline them and each use
 * reads the id at run time.
 */
public final class R {
    /**
     * Color resource ids. The fields are not final, so callers read the current value instead of an
     * inlined constant.
     */
    public abstract static class color {
        public static int sf_primary_color = 2131034933;
    }

    /**
     * View ids used to look up views in the SDK layouts. The fields are not final, so javac does not
     * inline them and any runtime reassignment is seen by every caller.
     */
    public abstract static class id {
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

    /**
     * Layout resource ids for the SDK dialogs and cancel-account screens, in the same non-final form
     * as the other resource holders.
     */
    public abstract static class layout {
        public static int sf_layout_cancel_account_agreement = 2131493292;
        public static int sf_layout_cancel_account_verify = 2131493293;
        public static int sf_layout_dialog_confirm = 2131493295;
        public static int sf_layout_dialog_loading = 2131493296;
        public static int sf_layout_dialog_protocol = 2131493297;
        public static int sf_layout_dialog_update = 2131493298;
    }

    /**
     * String resource ids. Like the other holders, these are non-final, so each use reads the field at
     * run time.
     */
    public abstract static class string {
        public static int google_games_app_id = 2131886309;
        public static int sf_account_protocol_prefix = 2131886547;
        public static int sf_action_next = 2131886550;
        public static int sf_action_send = 2131886552;
        /**
         * Cancel-account strings are grouped as agreement, conditions, notice, protocol and success,
         * and each group has its own title and content ids.
         */
        public static int sf_cancel_account_agreement_agree = 2131886554;
        public static int sf_cancel_account_agreement_content = 2131886555;
        public static int sf_cancel_account_agreement_title = 2131886556;
        public static int sf_cancel_account_conditions_content = 2131886557;
        public static int sf_cancel_account_conditions_meet = 2131886558;
        public static int sf_cancel_account_conditions_title = 2131886559;
        public static int sf_cancel_account_desc = 2131886560;
        public static int sf_cancel_account_notice_agree = 2131886561;
        public static int sf_cancel_account_notice_content = 2131886562;
        public static int sf_cancel_account_notice_giveup = 2131886563;
        public static int sf_cancel_account_notice_title = 2131886564;
        public static int sf_cancel_account_protocol = 2131886565;
        public static int sf_cancel_account_protocol_check = 2131886566;
        public static int sf_cancel_account_protocol_content = 2131886567;
        public static int sf_cancel_account_protocol_title = 2131886568;
        public static int sf_cancel_account_success_content = 2131886569;
        public static int sf_cancel_account_success_title = 2131886570;
        public static int sf_cancel_account_title = 2131886571;
        public static int sf_email_check_format = 2131886576;
        public static int sf_email_hint = 2131886577;
        public static int sf_email_sent_tips = 2131886578;
        /**
         * The sf_error_ entries are named by numeric code and the sequence has gaps. A code with no
         * field here has no string id in this class.
         */
        public static int sf_error_1001 = 2131886579;
        public static int sf_error_1002 = 2131886580;
        public static int sf_error_1003 = 2131886581;
        public static int sf_error_1004 = 2131886582;
        public static int sf_error_1005 = 2131886583;
        public static int sf_error_1006 = 2131886584;
        public static int sf_error_1007 = 2131886585;
        public static int sf_error_1008 = 2131886586;
        public static int sf_error_1009 = 2131886587;
        public static int sf_error_1010 = 2131886588;
        public static int sf_error_1011 = 2131886589;
        public static int sf_error_1012 = 2131886590;
        public static int sf_error_1013 = 2131886591;
        public static int sf_error_1014 = 2131886592;
        public static int sf_error_1015 = 2131886593;
        public static int sf_error_1016 = 2131886594;
        public static int sf_error_1017 = 2131886595;
        public static int sf_error_1018 = 2131886596;
        public static int sf_error_1019 = 2131886597;
        public static int sf_error_1020 = 2131886598;
        public static int sf_error_1023 = 2131886599;
        public static int sf_error_1028 = 2131886600;
        public static int sf_error_1029 = 2131886601;
        public static int sf_error_1030 = 2131886602;
        public static int sf_error_1031 = 2131886603;
        public static int sf_error_1032 = 2131886604;
        public static int sf_error_2000 = 2131886605;
        public static int sf_error_2001 = 2131886606;
        public static int sf_error_2002 = 2131886607;
        public static int sf_error_2003 = 2131886608;
        public static int sf_error_2004 = 2131886609;
        public static int sf_error_2005 = 2131886610;
        public static int sf_error_2006 = 2131886611;
        public static int sf_error_2007 = 2131886612;
        public static int sf_error_2008 = 2131886613;
        public static int sf_error_2009 = 2131886614;
        public static int sf_error_2010 = 2131886615;
        public static int sf_error_2011 = 2131886616;
        public static int sf_error_2012 = 2131886617;
        public static int sf_error_2013 = 2131886618;
        /**
         * Generic error strings that carry no numeric code.
         */
        public static int sf_error_data_exception = 2131886619;
        public static int sf_error_login_canceled = 2131886621;
        public static int sf_error_login_closed = 2131886622;
        public static int sf_error_network_error = 2131886623;
        public static int sf_error_params_invalid = 2131886624;
        public static int sf_error_parse_failed = 2131886625;
        public static int sf_facebook_not_installed = 2131886626;
        public static int sf_init_failed = 2131886627;
        public static int sf_loading = 2131886628;
        public static int sf_login_type_not_support = 2131886630;
        public static int sf_not_init = 2131886631;
        /**
         * Order-check and payment status strings.
         */
        public static int sf_owned_order_check = 2131886632;
        public static int sf_owned_order_checked = 2131886633;
        public static int sf_owned_order_checked_failed = 2131886634;
        public static int sf_pay_checking = 2131886635;
        public static int sf_pay_closed = 2131886636;
        public static int sf_paying_tip = 2131886638;
        public static int sf_pending_order_checked = 2131886639;
        public static int sf_pending_order_checked_normal = 2131886640;
        /**
         * Protocol strings shown in the agreement dialog.
         */
        public static int sf_protocol_desc = 2131886642;
        public static int sf_protocol_privacy = 2131886644;
        public static int sf_protocol_user = 2131886647;
        public static int sf_refund_warning_tips = 2131886648;
        public static int sf_sdk_config = 2131886649;
        public static int sf_update_content = 2131886651;
        public static int sf_update_content_force = 2131886652;
        public static int sf_update_url_error = 2131886655;
        public static int sf_user_contact_service = 2131886656;
        public static int sf_user_not_login = 2131886657;
        public static int sf_verify_code_empty = 2131886658;
        public static int sf_verify_countdown = 2131886660;
        public static int sf_visitor_content = 2131886661;
    }

    /**
     * Style resource ids for SDK dialogs, non-final like the other resource holders.
     */
    public abstract static class style {
        public static int SFCommonDialog = 2131952029;
        public static int SFDialogWithMask = 2131952038;
    }
}
