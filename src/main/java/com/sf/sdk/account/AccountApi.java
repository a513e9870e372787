/*
 * Each method builds an ApiRequest.Builder with the endpoint path and its params, then posts it.
 * The caller's Callback is wrapped in a DataCallback, whose parser lambda turns the JSON response
 * into the result. Calls bound to a user send that user's uid and token, while login and link
 * share channelParams for the channel fields. Users come back through parseUser, which rebuilds
 * them with UserStore.fromJson, and the deletion calls come back through parseTimeSpan. An
 * exception thrown inside a parser lambda reaches ApiRequest through DataCallback and is reported
 * as a failure.
 */
package com.sf.sdk.account;

import android.text.TextUtils;

import com.sf.sdk.api.ApiRequest;
import com.sf.sdk.api.Callback;
import com.sf.sdk.api.DataCallback;
import com.sf.sdk.data.SFAccount;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.login2.UserStore;
import com.sf.sdk.session2.ListItem;
import com.sf.sdk.session2.TimeSpan;
import com.sf.sdk.settings.LoginConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signed calls of the account backend: init, login, token refresh, linking, linked accounts and
 * account deletion. Results come on the request thread; failures carry ApiRequest's codes.
 */
public class AccountApi {

    public static final String PATH_INIT_LOG = "/init/log";
    public static final String PATH_INIT_CONFIG = "/init/config";
    public static final String PATH_LOGIN = "/account/login";
    public static final String PATH_REFRESH = "/account/refresh";
    public static final String PATH_LINK = "/account/link";
    public static final String PATH_ACCOUNTS = "/account/list";
    public static final String PATH_DELETE_CHECK = "/account/delete/check";
    public static final String PATH_DELETE = "/account/delete";
    public static final String PATH_EMAIL_CODE = "/account/email/code";

    /**
     * Reports the start of the SDK; nothing is read from the answer.
     */
    public static void initLog(Callback<Void> callback) {
        // The parser returns null, so on success the callback receives onSuccess(null).
        new ApiRequest.Builder(PATH_INIT_LOG).build().post(new DataCallback<>(callback, response -> null));
    }

    public static void initConfig(Callback<LoginConfig> callback) {
        // getJSONObject throws when "data" is missing or is not an object, and DataCallback passes
        // that on as a parse failure.
        new ApiRequest.Builder(PATH_INIT_CONFIG).build()
                .post(new DataCallback<>(callback, response -> new LoginConfig(response.getJSONObject("data"))));
    }

    /**
     * item: loginType, openId = channel user id (the visitor id for type 1), channelToken, name,
     * email, picture = picture URL.
     */
    public static void login(ListItem item, Callback<SFUser> callback) {
        // The result goes through parseUser, so a response without a token gets the uid as its
        // token, and a response without a uid fails the parse.
        channelParams(new ApiRequest.Builder(PATH_LOGIN), item).build()
                .post(new DataCallback<>(callback, response -> parseUser(response.getJSONObject("data"))));
    }

    public static void refreshToken(SFUser user, Callback<SFUser> callback) {
        // Sends the current uid and token. The answer is a new SFUser built by parseUser, not an
        // update of the one passed in.
        new ApiRequest.Builder(PATH_REFRESH)
                .addParam("uid", user.getUid())
                .addParam("token", user.getToken())
                .build()
                .post(new DataCallback<>(callback, response -> parseUser(response.getJSONObject("data"))));
    }

    /**
     * Links the channel account of item to user; answers with the user as it is afterwards.
     */
    public static void link(ListItem item, SFUser user, Callback<SFUser> callback) {
        // The channel fields come first, then the uid and token of the account being linked to,
        // all as params of one request.
        channelParams(new ApiRequest.Builder(PATH_LINK), item)
                .addParam("uid", user.getUid())
                .addParam("token", user.getToken())
                .build()
                .post(new DataCallback<>(callback, response -> parseUser(response.getJSONObject("data"))));
    }

    public static void queryAccounts(String uid, Callback<List<SFAccount>> callback) {
        new ApiRequest.Builder(PATH_ACCOUNTS).addParam("uid", uid).build().post(new DataCallback<>(callback, response -> {
            // A missing or non-array "data" gives an empty list rather than a failure, because
            // optJSONArray returns null and the loop condition checks for it. An element that is
            // not an object still throws from getJSONObject.
            JSONArray array = response.optJSONArray("data");
            List<SFAccount> accounts = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                accounts.add(new SFAccount(array.getJSONObject(i)));
            }
            return accounts;
        }));
    }

    /**
     * Asks whether the account may be deleted; the answer is the deletion period it would get.
     */
    public static void checkAccountDeletion(SFUser user, Callback<TimeSpan> callback) {
        // An empty "data" object parses to a span of 0 to 0, because parseTimeSpan uses optLong.
        new ApiRequest.Builder(PATH_DELETE_CHECK)
                .addParam("uid", user.getUid())
                .addParam("token", user.getToken())
                .build()
                .post(new DataCallback<>(callback, response -> parseTimeSpan(response.getJSONObject("data"))));
    }

    /**
     * Deletes the account once the e-mail code sent by sendEmailCode is confirmed.
     */
    public static void deleteAccount(SFUser user, String email, String code, Callback<TimeSpan> callback) {
        // Sends the entered e-mail and code together with the uid and token. The answer is parsed
        // the same way as the deletion check.
        new ApiRequest.Builder(PATH_DELETE)
                .addParam("uid", user.getUid())
                .addParam("token", user.getToken())
                .addParam("email", email)
                .addParam("code", code)
                .build()
                .post(new DataCallback<>(callback, response -> parseTimeSpan(response.getJSONObject("data"))));
    }

    /**
     * type names what the code is for ("0": account deletion).
     */
    public static void sendEmailCode(String email, String type, Callback<Void> callback) {
        new ApiRequest.Builder(PATH_EMAIL_CODE)
                .addParam("email", email)
                .addParam("type", type)
                .build()
                .post(new DataCallback<>(callback, response -> null));
    }

    private static ApiRequest.Builder channelParams(ApiRequest.Builder builder, ListItem item) {
        // loginType is sent as a decimal string, for example 3 becomes "3", and the channel id
        // goes under the key "openID".
        return builder.addParam("loginType", String.valueOf(item.getLoginType()))
                .addParam("openID", item.getOpenId())
                .addParam("channelToken", item.getChannelToken())
                .addParam("name", item.getName())
                .addParam("email", item.getEmail())
                .addParam("picture", item.getPicture());
    }

    /**
     * Same keys as the stored user, plus newAccount; uid is required, and an empty token falls back
     * to the uid as in ApiRequest.
     */
    private static SFUser parseUser(JSONObject data) throws Exception {
        // optString gives "" for a missing token and for an empty one, so both fall back. For
        // example, {"uid":"42"} becomes {"uid":"42","token":"42"} before UserStore reads it.
        // getString throws when uid is also missing.
        if (TextUtils.isEmpty(data.optString("token"))) {
            // This changes the response object itself, so the patched token is what
            // UserStore.fromJson reads.
            data.put("token", data.getString("uid"));
        }
        SFUser user = UserStore.fromJson(data);
        // optInt gives 0 when newAccount is absent or not a number.
        user.setNewAccount(data.optInt("newAccount"));
        return user;
    }

    private static TimeSpan parseTimeSpan(JSONObject data) {
        TimeSpan span = new TimeSpan();
        // optLong yields 0 for a missing time, so each bound defaults to 0 on its own.
        span.setStartTime(data.optLong("startTime"));
        span.setEndTime(data.optLong("endTime"));
        return span;
    }
}
