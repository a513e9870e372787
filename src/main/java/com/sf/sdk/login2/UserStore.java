/*
 * Persists login state in preferences under four keys: the current user as encrypted JSON, the
 * server-clock time of the last login, a comma-joined list of registered uids, and a comma-joined
 * list of pending login records. Saving a user also stamps the login time, which LoginFlow uses to
 * measure how long a token has been in use, and clearLoginCache removes both together. Login
 * records are appended rather than replaced, so a failed upload can put its records back without
 * losing ones added in the meantime.
 */
package com.sf.sdk.login2;

import android.text.TextUtils;

import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.session2.NamedTimestamp;
import com.sf.sdk.util.CipherUtil;
import com.sf.sdk.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store the current login user information.
 */
public abstract class UserStore {

    private static final String KEY_USER = "user.store.user";
    private static final String KEY_LOGIN_TIME = "user.store.login_time";
    private static final String KEY_REGISTER_ACCOUNTS = "user.store.register_account";
    private static final String KEY_LOGIN_RECORDS = "user.store.login_records";

    /**
     * Returns false when encryption or storage throws; the failure is logged and reported to
     * analytics rather than rethrown.
     */
    public static boolean saveLoginUser(SFUser user) {
        boolean success = true;
        try {
            JSONObject object = toJson(user);
            String data = (object == null ? "" : object.toString());
            PreferenceUtils.putString(KEY_USER, CipherUtil.encrypt(data));
            // Runs only after the user value was stored without an exception, so a failed save
            // leaves the previous login time in place.
            updateLoginTime();
        } catch (Exception e) {
            success = false;
            String msg = "UserStore:saveLoginUser failed with exception:" + e.getMessage();
            Logger.e("SFSDK", msg, e);
            e.printStackTrace();
            AnalyticsManager.getInstance().notifySdkInternalError(msg);
        }
        return success;
    }

    public static void clearLoginCache() {
        PreferenceUtils.remove(KEY_USER);
        PreferenceUtils.remove(KEY_LOGIN_TIME);
    }

    /**
     * The record is stamped with the device clock, not the server clock; uploadLoginRecords
     * measures duration against the device clock too.
     */
    public static void addLoginRecord(String uid) {
        NamedTimestamp record = new NamedTimestamp();
        record.setName(uid);
        record.setBaseTime(System.currentTimeMillis());
        saveLoginRecords(Collections.singletonList(record));
    }

    /**
     * Reads the stored list, appends the new records and rewrites the whole value as baseTime|uid
     * entries joined by commas. Example: a stored 1000|a plus a record for uid b at 2000 becomes
     * 1000|a,2000|b. Duplicates are kept.
     */
    public static void saveLoginRecords(List<NamedTimestamp> records) {
        List<NamedTimestamp> loginRecords = getLoginRecords();
        if (loginRecords == null) {
            loginRecords = new ArrayList<>();
        }
        loginRecords.addAll(records);
        List<String> array = new ArrayList<>(loginRecords.size());
        for (NamedTimestamp record : loginRecords) {
            array.add(record.getBaseTime() + "|" + record.getName());
        }
        PreferenceUtils.putString(KEY_LOGIN_RECORDS, TextUtils.join(",", array));
    }

    /**
     * Returns null when nothing is stored, otherwise a new mutable list. Entries that do not split
     * into exactly two parts, or whose time is not a number, are skipped.
     */
    public static List<NamedTimestamp> getLoginRecords() {
        String data = PreferenceUtils.getString(KEY_LOGIN_RECORDS);
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        String[] array = data.split(",");
        List<NamedTimestamp> records = new ArrayList<>();
        for (String str : array) {
            String[] tokens = str.split("\\|");
            if (tokens.length == 2) {
                try {
                    NamedTimestamp record = new NamedTimestamp();
                    record.setName(tokens[1]);
                    record.setBaseTime(Long.parseLong(tokens[0]));
                    records.add(record);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return records;
    }

    public static void clearLoginRecords() {
        PreferenceUtils.remove(KEY_LOGIN_RECORDS);
    }

    public static long getLastLoginTime() {
        // Zero means no login time was ever saved or it was cleared.
        return PreferenceUtils.getLong(KEY_LOGIN_TIME, 0);
    }

    /**
     * Returns null when nothing is stored or when decrypting or parsing fails, including a missing
     * uid or token. Such failures are also reported to analytics.
     */
    public static SFUser getLoginUser() {
        try {
            String data = PreferenceUtils.getString(KEY_USER);
            if (TextUtils.isEmpty(data)) {
                return null;
            } else {
                data = CipherUtil.decrypt(data);
                JSONObject object = new JSONObject(data);

                return fromJson(object);
            }
        } catch (Exception e) {
            String msg = "UserStore:getLoginUser failed with exception:" + e.getMessage();
            Logger.e("SFSDK", msg, e);
            e.printStackTrace();
            AnalyticsManager.getInstance().notifySdkInternalError(msg);
            return null;
        }
    }

    public static List<String> getRegisterAccounts() {
        String data = PreferenceUtils.getString(KEY_REGISTER_ACCOUNTS);
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // Arrays.asList gives a fixed-size list, so callers must copy it before adding, as
        // addRegisterAccount does.
        return Arrays.asList(data.split(","));
    }

    public static void updateLoginTime() {
        // Record the current time as the login time.
        PreferenceUtils.putLong(KEY_LOGIN_TIME, SdkManager.getInstance().getServerTimeSync().getCurrentTime());
    }

    /**
     * Adds the uid once: an existing entry leaves the list unchanged, though the value is still
     * rewritten.
     */
    public static void addRegisterAccount(String uid) {
        List<String> accounts = getRegisterAccounts();
        if (accounts == null || accounts.isEmpty()) {
            accounts = new ArrayList<>();
        } else {
            accounts = new ArrayList<>(accounts);
        }
        if (!accounts.contains(uid)) {
            accounts.add(uid);
        }
        PreferenceUtils.putString(KEY_REGISTER_ACCOUNTS, TextUtils.join(",", accounts));
    }

    /**
     * Returns null if a value cannot be put, in which case saveLoginUser stores an encrypted empty
     * string.
     */
    private static JSONObject toJson(SFUser user) {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("uid", user.getUid());
            object.putOpt("name", user.getName());
            object.putOpt("loginName", user.getLoginName());
            object.putOpt("token", user.getToken());
            object.putOpt("countryCode", user.getCountryCode());
            object.putOpt("loginTime", user.getLoginTime());
            object.putOpt("expiredTime", user.getExpiredTime());
            object.putOpt("registerTime", user.getRegisterTime());
            object.putOpt("accountType", user.getAccountType());
            object.putOpt("displayType", user.getDisplayType());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return object;
    }

    /**
     * uid and token are required and throw JSONException when absent. The other fields fall back
     * to empty strings or zero, and displayType falls back to the account type.
     */
    public static SFUser fromJson(JSONObject object) throws JSONException {
        SFUser user = new SFUser();
        user.setUid(object.getString("uid"));
        user.setName(object.optString("name"));
        user.setLoginName(object.optString("loginName"));
        user.setToken(object.getString("token"));
        user.setCountryCode(object.optString("countryCode"));
        user.setLoginTime(object.optLong("loginTime"));
        user.setExpiredTime(object.optLong("expiredTime"));
        user.setRegisterTime(object.optLong("registerTime"));
        user.setAccountType(object.optInt("accountType"));
        user.setDisplayType(object.optInt("displayType", user.getAccountType()));
        return user;
    }

}
