/*
 * Checks analytics event names and property objects before they are used. Both checks use the same
 * name pattern. isValidProperties also limits value types and number ranges, and it logs the first
 * problem it finds.
 */
package com.sf.sdk.device;

import android.text.TextUtils;

import com.sf.sdk.common.log.Logger;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsValidator {

    /**
     * Accepts a letter followed by up to 49 letters, digits or underscores, for 1 to 50 characters
     * in total. For example, "level_2" matches but "2level" does not.
     */
    private static final Pattern namePattern = Pattern.compile("^[a-zA-Z][a-zA-Z\\d_]{0,49}$", Pattern.CASE_INSENSITIVE);
    private static final List reservedKeys = Arrays.asList("bundle_id", "duration", "background_duration");

    /**
     * Returns true, meaning invalid, for null, empty or non-matching names, and logs nothing.
     */
    public static boolean isInvalidName(String name) {
        return TextUtils.isEmpty(name) || !namePattern.matcher(name).matches();
    }

    /**
     * Returns true when all property names and values are acceptable, false otherwise.
     */
    public static boolean isValidProperties(JSONObject properties) {
        // A null or empty object passes. Otherwise the loop stops at the first bad key. Key order
        // in JSONObject is not defined, so when several keys are bad, which one gets logged can
        // vary.
        if (properties != null) {
            Iterator it = properties.keys();
            while (it.hasNext()) {
                String _key = (String) it.next();
                if (TextUtils.isEmpty(_key)) {
                    Logger.e("SFSDK","Analytics ==> Empty property name is not allowed.");
                    return false;
                }

                if (!namePattern.matcher(_key).matches()) {
                    // A name that fails the pattern is still accepted if it appears in
                    // reservedKeys.
                    if (!reservedKeys.contains(_key)) {
                        Logger.e("SFSDK","Analytics ==> Warning: Incorrect properties name[" + _key + "]."
                                + " The property key must be string that starts with English letter,"
                                + " and contains letter, number, and '_'. The max length of the property key is 50. ");
                        return false;
                    }
                }

                try {
                    Object _value = properties.get(_key);
                    // JSONObject.NULL is none of these types, so a property explicitly set to null
                    // fails here.
                    if (!((_value instanceof String) || (_value instanceof Number) ||
                            (_value instanceof Boolean) || (_value instanceof Date) ||
                            (_value instanceof JSONArray) || (_value instanceof JSONObject))) {
                        Logger.e("SFSDK","Analytics ==> Warning: Property value must be type String, Number, Boolean, Date, JSONObject or JSONArray");
                        return false;
                    }

                    if (_value instanceof Number) {
                        // Long values are widened to double before the check. Long.MAX_VALUE
                        // becomes about 9.2e18 and is rejected, while 123456.7 passes.
                        double number = ((Number) _value).doubleValue();
                        if (number > 9999999999999.998 || number < -9999999999999.998) {
                            Logger.w("SFSDK","Analytics ==> Warning: The number value [" + _value + "] is invalid.");
                            return false;
                        }
                    }
                } catch (JSONException ex) {
                    Logger.e("SFSDK","Analytics ==> Unexpected parameters." + ex);
                    return false;
                }
            }
        }
        return true;
    }
}
