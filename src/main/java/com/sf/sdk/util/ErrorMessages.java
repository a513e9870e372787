/*
 * Maps error codes to localized string resources and resolves them through the application from
 * ApplicationHolder. getErrorMessage returns an empty string for codes -4 and -2 and the caller's
 * default for codes that are not in the table. For every other code it loads the text through
 * UiUtils.getStringSafe.
 */
package com.sf.sdk.util;

import com.sf.sdk.app.ApplicationHolder;
import com.sf.sdk.core.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class ErrorMessages {
    /**
     * The map is raw, and keys are autoboxed Integers, so a lookup with an int code matches. The
     * codes have gaps: 1019 to 1022 and 1024 to 1027 have no entry and fall back to the default.
     */
    private static final Map errorMessages =new LinkedHashMap<Integer,Integer>(){
        {
            put(-4, R.string.sf_error_parse_failed);
            put(-3,R.string.sf_error_network_error);
            put(-2,R.string.sf_error_data_exception);

            put(1001,R.string.sf_error_1001);
            put(1002,R.string.sf_error_1002);
            put(1003,R.string.sf_error_1003);
            put(1004,R.string.sf_error_1004);
            put(1005,R.string.sf_error_1005);
            put(1006,R.string.sf_error_1006);
            put(1007,R.string.sf_error_1007);
            put(1008,R.string.sf_error_1008);
            put(1009,R.string.sf_error_1009);
            put(1010,R.string.sf_error_1010);
            put(1011,R.string.sf_error_1011);
            put(1012,R.string.sf_error_1012);
            put(1013,R.string.sf_error_1013);
            put(1014,R.string.sf_error_1014);
            put(1015,R.string.sf_error_1015);
            put(1016,R.string.sf_error_1016);
            put(1017,R.string.sf_error_1017);
            put(1018,R.string.sf_error_login_canceled);
            put(1023,R.string.sf_error_1023);
            put(1028,R.string.sf_error_1028);
            put(1029,R.string.sf_error_1029);
            put(1030,R.string.sf_error_1030);
            put(1031,R.string.sf_error_1031);
            put(1032,R.string.sf_error_1032);


            put(2000,R.string.sf_error_2000);
            put(2001,R.string.sf_error_2001);
            put(2002,R.string.sf_error_2002);
            put(2003,R.string.sf_error_2003);
            put(2004,R.string.sf_error_2004);
            put(2005,R.string.sf_error_2005);
            put(2006,R.string.sf_error_2006);
            put(2007,R.string.sf_error_2007);
            put(2008,R.string.sf_error_2008);
            put(2009,R.string.sf_error_2009);
            put(2010,R.string.sf_error_2010);
            put(2011,R.string.sf_error_2011);
            put(2012,R.string.sf_error_2012);
        }
    };

    public static String getErrorMessage(int code,String defaultMessage) {
        // -4 and -2 are in the table but are never looked up, because this return comes first.
        // They give "", while -3 gives its message.
        if(code == -4 || code == -2)return "";
        Integer res = (Integer) errorMessages.get(code);
        if(res==null || res==0)return defaultMessage;
        // Can return null when the resource is not found, because getStringSafe swallows
        // NotFoundException; the default message is not used in that case.
        return UiUtils.getStringSafe(ApplicationHolder.getApplication(),res);
    }

}
