/*
 * Connects a Cocos2d-x script layer to the SFPlatform SDK and to Google Play Games, using only
 * static state and static methods. initSDK stores the activity, registers one SDK listener and
 * starts Play Games sign-in. A successful SDK init logs in and polls AppsFlyer data. A successful
 * login stores the user, reads server cloud data and registers a price listener. Play Games
 * sign-in stores the player ID as snapshotId and reads the player's own save. Results reach the
 * script through AppActivity.evalStringCocos as SdkHelper calls, with payloads URL-encoded inside
 * double-quoted string literals. initSDK must run first, because most entry points dereference
 * mActivity.
 */
package com.pelvozo.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.sf.sdk.SFLocaleCurrencyListener;
import com.sf.sdk.SFPlatform;
import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.SFResultListener;
import com.sf.sdk.SFSDKListener;
import com.sf.sdk.channel.LoginChannels;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFAppsFlyerData;
import com.sf.sdk.data.SFGameSnapshot;
import com.sf.sdk.data.SFOrder;
import com.sf.sdk.data.SFProductDetails;
import com.sf.sdk.data.SFSnapshotMetadata;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.service.AppExecutors;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSdkBridge {
    /**
     * Set only by initSDK. Later calls use it for the UI thread, the SDK services and Play Games
     * clients.
     */
    private static AppActivity mActivity;
    /**
     * Current SDK account, or null before login and after logout or deletion. Payment and server
     * cloud operations return early while it is null.
     */
    private static SFUser mUser;
    private static GameSdkBridge mInstace;
    /**
     * Kept equal to mUser's uid by updateUser, or "" when there is no user. It is written into
     * every save payload.
     */
    private static String userId = "";
    /**
     * Play Games player ID after a successful sign-in, "" after a failed one. It names the
     * player's own snapshot and is reported to the script.
     */
    private static String snapshotId = "";
    /**
     * Last player snapshot read, decoded from bytes with the default charset. It is not cleared on
     * failure, so later "0" callbacks still carry it.
     */
    private static String snapshotData = "";
    /**
     * Last server cloud read. A failed read leaves the earlier value in place.
     */
    private static String serverCloudData = "";
    /**
     * Cached URL-encoded price JSON. It stays "" until a non-empty product list arrives.
     */
    private static String localeCurrencyStrData = "";
    private static final String TAG = "SdkBridge";
    /**
     * Set by the init callbacks. sdkLogin does nothing while it is false.
     */
    private static boolean isSDKInit = false;
    /**
     * Set true only after the current player has been fetched. Player snapshot and leaderboard
     * calls are gated on it, and signInFailed resets it.
     */
    private static boolean isGoogleGameAuthenticated = false;
    private static GamesSignInClient gamesSignInClient = null;
    /**
     * Request code passed when launching the leaderboard screen, so the activity's result callback
     * can tell that screen's result apart.
     */
    private static final int RC_LEADERBOARD_UI = 9004;
    /**
     * Play Games sign-in at the end runs whether SDK init succeeds, fails or throws, because the
     * exception is caught first.
     */
    public static void initSDK(final AppActivity appActivity) {
        mActivity = appActivity;
        try {
            //初始化
            SFPlatform.getInstance().setDebugMode(false);
            SFPlatform.getInstance().init(mActivity, new SFSDKListener() {
                @Override
                public void onInitSuccess() {
                    //初始化成功
                    isSDKInit = true;
                    printLog("onInitSuccess--");
                    // Logs in automatically right after init. The outcome arrives later through
                    // onLoginSuccess or onLoginFailed below.
                    sdkLogin("1");
                    // Starts the retry loop for attribution data on this callback's thread. Later
                    // attempts run on the main looper.
                    checkAppsFlyerConversionData();
                }

                @Override
                public void onInitFailed(int errCode, String message) {
                    //初始化失败
                    printLog("onInitFailed--");
                    isSDKInit = false;
                }

                @Override
                public void onLoginSuccess(SFUser user) {
                    //登录成功处理
                    updateUser(user);
                    String userDataString = getUserDataString();
                    // Encoding keeps the JSON safe inside the double-quoted literal, because
                    // quotes and backslashes become %22 and %5C. For example {"uid":"7"} becomes
                    // %7B%22uid%22%3A%227%22%7D.
                    String data = encodeURIComponent(userDataString);
                    printLog("onLoginSuccess--" + userDataString);
                    // Both fetches are asynchronous and report to the script separately. The
                    // script can therefore receive them after onLoginSuccess.
                    readServerCloudData();
                    queryLocaleCurrency();
                    AppActivity.setUserId(userId);
                    String m = String.format("SdkHelper.onLoginSuccess(\"%s\");", data );
                    AppActivity.evalStringCocos(m);
                }

                @Override
                public void onLoginFailed(int errCode, String message) {
                    //登录失败处理
                    printLog("onLoginFailed--"+errCode+":"+message);
                    // The message is quoted as a JSON string, which the script reads as the same
                    // string literal, so its quotes, backslashes and line breaks arrive as text. A
                    // null message still arrives as "null".
                    String m = String.format("SdkHelper.onLoginFailed(%s);", JSONObject.quote(String.valueOf(message)));
                    AppActivity.evalStringCocos(m);
                }

                @Override
                public void onLinkSuccess(SFUser user) {
                    //绑定成功
                    updateUser(user);
                    // Linking refreshes the stored user but sends nothing to the script.
                    printLog("onLinkSuccess--" + getUserDataString());
                }

                @Override
                public void onLinkFailed(int errCode, String message) {
                    //绑定失败
                    printLog("onLinkFailed--" + errCode+":"+message);
                }

                @Override
                public void onPaymentSuccess(SFOrder order) {
                    // The order JSON is URL-encoded for the same reason as the login payload.
                    String jsonStr = order.toJSONObject().toString();
                    String data = encodeURIComponent(jsonStr);
                    //支付成功
                    printLog("onPaymentSuccess--"+jsonStr);
                    String m = String.format("SdkHelper.onPaymentSuccess(\"%s\");", data);
                    AppActivity.evalStringCocos(m);
                }

                @Override
                public void onPaymentFailed(int errCode, String message) {
                    //支付失败
                    printLog("onPaymentFailed--" + errCode + ":" + message);
                    // Quoted as in onLoginFailed.
                    String m = String.format("SdkHelper.onPaymentFailed(%s);", JSONObject.quote(String.valueOf(message)));
                    AppActivity.evalStringCocos(m);
                }

                @Override
                public void onLogout() {
                    //退出登录成功
                    updateUser(null);
                    printLog("onLogout--");
                }

                @Override
                public void onDeleted() {
                    // 账号已删除，清除当前用户
                    updateUser(null);
                }

                @Override
                public void onExitGame() {
                }
            });
        } catch (Exception e) {
            // Caught so that checkSignInGamePlay below still runs.
            Logger.e(TAG, "initSDK failed with exception.", e);
            e.printStackTrace();
        }
        checkSignInGamePlay();
    }

    public static void checkAppsFlyerConversionData() {
        // With attempt indices 0 to 10, the loop makes at most 11 upload attempts. Retries are 6 s
        // apart, so the last one comes about 60 s after the first.
        final int maxAttempts = 10;          // 最大尝试次数
        final int delayBetweenAttempts = 6000;    // 每次尝试间隔时间（毫秒）

        attemptUploadAppsFlyerConversionData(0, maxAttempts, delayBetweenAttempts);
    }

    /**
     * Recursive retry loop. A retry is scheduled only when the upload reports false and attempt is
     * below maxAttempts, so attempt 10 is the last.
     */
    private static void attemptUploadAppsFlyerConversionData(final int attempt, final int maxAttempts, final int delay) {

        boolean isUploadSuccess = uploadAppsFlyerConversionData();
        printLog("attemptUploadAppsFlyerConversionData: " + attempt);
        if (!isUploadSuccess && attempt < maxAttempts) {
            // 如果上传失败且未达到最大尝试次数则延迟后重试
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    attemptUploadAppsFlyerConversionData(attempt + 1, maxAttempts, delay);
                }
            }, delay);
        }
    }

    /**
     * Returns false when the flag is already set, the SDK has no data yet, the string is empty or
     * the JSON does not parse. All of these make the caller retry. It returns true as soon as the
     * JSON parses, even if none of the expected fields are present.
     */
    public static boolean uploadAppsFlyerConversionData() {
        if (UserPropertyConst.isAfDataUploaded) {
            return false; // 已经上传过，不再重复上传
        }

        SFAppsFlyerData platformAfData = SFPlatform.getInstance().getAppsFlyerData();
        if (null == platformAfData) {
            return false;
        }

        String afdata = platformAfData.getConversionData();

        printLog("afdata: "+afdata);

        if (TextUtils.isEmpty(afdata)) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(afdata);
            String afStatus = jsonObject.optString("af_status", "");
            String mediaSource = jsonObject.optString("media_source", "");
            String campaign = jsonObject.optString("campaign", "");

            // Only a non-empty af_status marks the data as uploaded. A parsed object without it
            // stops the retries but leaves the flag false.
            if (!TextUtils.isEmpty(afStatus)) {
                AppActivity.setUserProperty("af_status", afStatus);
                UserPropertyConst.isAfDataUploaded = true; // 标记为已上传成功
            }

            if (!TextUtils.isEmpty(mediaSource)) {
                AppActivity.setUserProperty(UserPropertyConst.MediaSource, mediaSource);
            }

            if (!TextUtils.isEmpty(campaign)) {
                AppActivity.setUserProperty(UserPropertyConst.Campaign, campaign);
            }

            // An absent key counts as false, so the event is sent only when the data flags a first
            // launch.
            if (jsonObject.optBoolean("is_first_launch")) {
                HashMap<String, Object> eventValue = new HashMap<>();
                eventValue.put("afdata", afdata);
                SFPlatform.getInstance().trackEvent("Firebase", "first_launch", eventValue);
            }

            return true; // 上传成功
        } catch (Exception e) {
            printLog("Error parsing conversion data: " + e.getMessage());
            return false; // 上传失败
        }
    }

    /**
     * Returns "" when no user is stored. Otherwise it returns a five-field JSON object. org.json
     * drops a key whose value is null, so a missing name or loginName leaves its key out.
     */
    public static String getUserDataString() {
        if (mUser == null) return "";
        String uid = mUser.getUid();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", uid);
            jsonObject.put("name", mUser.getName());
            jsonObject.put("loginName", mUser.getLoginName());
            jsonObject.put("accountType", mUser.getAccountType());
            jsonObject.put("newAccount", mUser.isNewAccount());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Replays the cached player save with result "1" only when both the ID and the data are
     * non-empty. Otherwise it sends no callback at all.
     */
    public static void querySnapshotData() {
        if (!TextUtils.isEmpty(snapshotData) && !TextUtils.isEmpty(snapshotId)) {
            readSnapshotDataBack("1");
        }
    }

    /**
     * Keeps userId in step with mUser, using "" for a null user, so payload builders never read a
     * stale uid.
     */
    private static void updateUser(SFUser user) {
        mUser = user;
        userId = mUser == null ? "" : mUser.getUid();
    }

    /**
     * Silently ignored until init has succeeded. The login UI is started on the activity's UI
     * thread.
     */
    public static void sdkLogin(final String type) {
        if (!isSDKInit) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //调用登录
                SFPlatform.getInstance().login(mActivity, false);
            }
        });
    }

    /**
     * Links the Play Games channel to the current account. The result arrives through
     * onLinkSuccess or onLinkFailed.
     */
    private static void linkAccount() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //绑定账号
                SFPlatform.getInstance().linkAccount(mActivity, LoginChannels.PLAY_GAMES);
            }
        });
    }

    /**
     * Returns without paying when no user is logged in. getString throws JSONException if the
     * input is not JSON or lacks any of the thirteen keys, and the exception reaches the caller
     * before an order is built.
     */
    static void sdkPay(String dataString) throws JSONException {
        if (mUser == null) {
            return;
        }
        printLog("sdkPay--" + dataString);
        // 解析 JSON 字符串
        JSONObject jsonObject = new JSONObject(dataString);
        // 获取参数值
        String cpOrderID = jsonObject.getString("cpOrderID");
        // The JSON key is productId while the order setter is setProductID. The key productPrize
        // supplies the price.
        String productID = jsonObject.getString("productId");
        String productName = jsonObject.getString("productName");
        String productDesc = jsonObject.getString("productDesc");
        String productPrize = jsonObject.getString("productPrize");
        String payNotifyUrl = jsonObject.getString("payNotifyUrl");
        String serverID = jsonObject.getString("serverID");
        String serverName = jsonObject.getString("serverName");
        String roleID = jsonObject.getString("roleID");
        String roleName = jsonObject.getString("roleName");
        String roleLevel = jsonObject.getString("roleLevel");
        String vipLevel = jsonObject.getString("vipLevel");
        String extra = jsonObject.getString("extra");

        SFOrder order = new SFOrder();
        order.setProductID(productID);
        order.setProductName(productName);
        order.setProductDesc(productDesc);
        order.setPrice(productPrize);
        order.setServerID(serverID);
        order.setServerName(serverName);
        order.setRoleID(roleID);
        order.setRoleName(roleName);
        order.setRoleLevel(roleLevel);
        order.setVipLevel(vipLevel);
        // The currency is fixed here and is never read from the input.
        order.setCurrency("USD");
        order.setCpOrderID(cpOrderID);
        order.setExtra(extra);
        order.setPayNotifyUrl(payNotifyUrl);
        // Payment is started on the UI thread. Its outcome comes back through onPaymentSuccess or
        // onPaymentFailed.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //调用支付
                SFPlatform.getInstance().pay(mActivity, order);
            }
        });
    }

    /**
     * Sends the cached value as it stands, because it is already URL-encoded. Nothing is sent
     * before a product list has arrived.
     */
    public static void getLocaleCurrencyStrData() {
        if (!localeCurrencyStrData.equals("")) {
            AppActivity.evalStringCocos(String.format("SdkHelper.onLocaleCurrency(\"%s\");", localeCurrencyStrData));
        }
    }

    /**
     * 查询商品信息
     */
    private static void queryLocaleCurrency() {
        // Each login replaces the listener. Each delivered list rebuilds {"jsonArray":[...]} from
        // scratch and overwrites the cache, and a null or empty list leaves both the cache and the
        // script untouched.
        SFPlatform.getInstance().setLocaleCurrencyListener(new SFLocaleCurrencyListener() {
            @Override
            public void onLocaleCurrency(List<SFProductDetails> productDetails) {
                if (null == productDetails || productDetails.isEmpty()) {
                    return;
                }
                //计算商品信息
                JSONObject rootObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < productDetails.size(); i++) {
                    SFProductDetails skuDetails = productDetails.get(i);
                    JSONObject jsonObject = new JSONObject();
                    // A product whose fields fail to serialize is skipped, and the rest are still
                    // sent.
                    try {
                        jsonObject.put("productId", skuDetails.getProductId());
                        jsonObject.put("currency", skuDetails.getCurrency());//对应的货币
                        jsonObject.put("formattedPrice", skuDetails.getFormattedPrice());//带货币符号的价格
                        jsonObject.put("price", skuDetails.getPrice());//不带货币符号的价格
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    rootObject.put("jsonArray", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String jsonStr = rootObject.toString();
                String data = encodeURIComponent(jsonStr);
                // The encoded form is cached so getLocaleCurrencyStrData can replay it without
                // re-encoding.
                localeCurrencyStrData = data;
                printLog("onLocaleCurrency--" + jsonStr);
                String m = String.format("SdkHelper.onLocaleCurrency(\"%s\");", data);
                AppActivity.evalStringCocos(m);
            }
        });
    }

    private static void sdkLogout() {
        SFPlatform.getInstance().logout(mActivity);
    }

    /**
     * URLEncoder form-encodes the text, and the replacements make the result match JavaScript's
     * encodeURIComponent. For example "a b!" becomes "a+b%21" and then "a%20b!". A literal '+' in
     * the input is already %2B, so only spaces turn into %20.
     */
    public static String encodeURIComponent(String s) {
        String result = null;

        try {
            result = URLEncoder.encode(s, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the raw input when the UTF-8 charset cannot be found.
            result = s;
        }

        return result;
    }

    private void refundWarning() {
        SFPlatform.getInstance().checkRefund(mActivity);
    }

    private void refundOrders() {
        SFPlatform.getInstance().queryRefundOrders(mActivity, new SFResultListener<List<String>>() {
            @Override
            public void onResult(List<String> expireOrders) {
            }
        });
    }

    // 触发申请通知权限弹窗
    public static void getNotificationPermission() {
        // Delegated to the activity on the UI thread, because a permission prompt needs it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getNotificationPermission();
            }
        });
    }

    public static void printLog(String json) {
    }

    private static void showToast(String json) {
    }

    public static void discardSnapshot() {
    }

    // 读取服务器云存储数据
    public static void readServerCloudData() {
        // Returns with no callback when there is no user. The read runs on a new thread and uses
        // the account uid as the snapshot name. The true flag marks the server cloud variant,
        // while the player save methods pass false.
        if (mUser == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                SFPlatform.getInstance().getGameService(mActivity).readSnapshots(mUser.getUid(), true, new SFRequestResultListener<SFGameSnapshot>() {
                    @Override
                    public void onSuccess(SFGameSnapshot data) {
                        // Overwrites the cache before notifying the script, so queryServeCloudData
                        // returns the same data afterwards.
                        serverCloudData = new String(data.getSnapshotData());
                        printLog("=========readServerCloudData onSuccess：" + serverCloudData);
                        readServerCloudDataBack("1");
                        showToast("readServerCloudData success!");
                    }


                    @Override
                    public void onFailed(int errCode, String message) {
                        printLog("=========readServerCloudData onFailed：" + message);
                        // The "0" callback still carries whatever serverCloudData held before,
                        // which is "" if no read has ever succeeded.
                        readServerCloudDataBack("0");
                    }
                });
            }
        }.start();
    }

    // 返回已读取的服务器云存储数据
    public static void queryServeCloudData() {
        // Replays the cache, using "1" for non-empty data and "0" with an empty payload otherwise.
        if (!TextUtils.isEmpty(serverCloudData)) {
            readServerCloudDataBack("1");
        } else {
            readServerCloudDataBack("0");
        }
    }

    private static void readServerCloudDataBack(String result) {
        String data = encodeURIComponent(serverCloudData);
        // The script receives the result flag and the encoded data, for example ("1","%7B...%7D").
        String m = String.format("SdkHelper.onReadServeCloudResult(\"%s\",\"%s\");", result, data);
        AppActivity.evalStringCocos(m);
    }

    /**
     * Does nothing without a user. The payload wraps the caller's data as
     * {"userId","snapshotId","userData"} in that order, and LinkedHashMap preserves that order.
     * snapshotId is "" if Play Games sign-in failed. The result is only logged and is not sent to
     * the script.
     */
    public static void writeServerCloud(final String serverSnapData, final String tip) {
        if (mUser == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                LinkedHashMap<String, Object> metadataMap = new LinkedHashMap<>();
                metadataMap.put("userId", userId);
                metadataMap.put("snapshotId", snapshotId);
                metadataMap.put("userData", serverSnapData);
                printLog("=========writeServerCloud ：" + serverSnapData);
                JSONObject yourJson = new JSONObject(metadataMap);
                String dataString = yourJson.toString();
                SFSnapshotMetadata metadata = new SFSnapshotMetadata.Builder().setDescription(tip).build();
                // Stored under the account uid with the tip as the description. This is the same
                // name and flag that readServerCloudData reads back.
                SFPlatform.getInstance().getGameService(mActivity).writeSnapshot(mUser.getUid(), dataString.getBytes(StandardCharsets.UTF_8), metadata, true, new SFRequestResultListener<SFGameSnapshot>() {

                    @Override
                    public void onSuccess(SFGameSnapshot data) {
                        showToast("writeServerCloud onSuccess：" + data.getUniqueName());
                        printLog("=========writeServerCloud onSuccess：" + data.getUniqueName());
                    }

                    @Override
                    public void onFailed(int errCode, String message) {
                        showToast("writeServerCloud onFailed：" + message);
                        printLog("=========writeServerCloud onFailed：" + message);
                    }
                });
            }
        }.start();
    }

    /**
     * Deletes the account-uid snapshot on a background thread. The outcome is only logged.
     */
    public static void deleteServerCloud() {
        if (mUser == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                SFPlatform.getInstance().getGameService(mActivity).deleteSnapshot(mUser.getUid(), true, new SFRequestResultListener<String>() {

                    @Override
                    public void onSuccess(String message) {
                        printLog("=========deleteServerCloud onSuccess：" + message);
                    }

                    @Override
                    public void onFailed(int errCode, String message) {
                        printLog("=========deleteServerCloud onFailed：" + message);
                    }
                });
            }
        }.start();
    }

    // 读取玩家自己存档
    private static void readSnapshot() {

        // Reports "0" at once without Play Games authentication, together with any previously
        // cached data.
        if (!isGoogleGameAuthenticated) {
            printLog("=========readSnapshot GamesSignInClient is not authenticated");
            readSnapshotDataBack("0");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // Reads the snapshot named by the player ID set during sign-in.
                SFPlatform.getInstance().getGameService(mActivity).readSnapshots(snapshotId, false, new SFRequestResultListener<SFGameSnapshot>() {

                    @Override
                    public void onSuccess(SFGameSnapshot data) {
                        // For saves written by writeSnapshot, this holds the whole wrapper JSON,
                        // not only its userData field.
                        snapshotData = new String(data.getSnapshotData());
                        printLog("=========readSnapshot onSuccess：" + snapshotData);
                        readSnapshotDataBack("1");
                        showToast("readSnapshot success!");
                    }

                    @Override
                    public void onFailed(int errCode, String message) {
                        printLog("=========readSnapshot onFailed：" + message);
                        readSnapshotDataBack("0");
                    }
                });
            }
        }.start();
    }

    public static String getSnapshotId() {
        return snapshotId;
    }

    /**
     * Sends the result and the current snapshotId. signInFailed clears the ID before calling, so a
     * failure arrives as ("0","").
     */
    private static void updateSnapshotUid(String result) {
        printLog("updateSnapshotUid--" + snapshotId);
        String m = String.format("SdkHelper.onsnapshotIdUpdate(\"%s\",\"%s\");", result, snapshotId);
        AppActivity.evalStringCocos(m);
    }

    /**
     * Sends the snapshot ID, the result flag and the encoded cached data, in that order.
     */
    private static void readSnapshotDataBack(String result) {
        String data = encodeURIComponent(snapshotData);
        printLog("readSnapshotDataBack--" + snapshotData);
        String m = String.format("SdkHelper.onReadSnapshotResult(\"%s\",\"%s\",\"%s\");", snapshotId, result, data);
        AppActivity.evalStringCocos(m);
    }

    // 删除玩家存档
    public static void deleteSnapshot() {
        // Returns silently, with no callback, when Play Games is not authenticated.
        if (!isGoogleGameAuthenticated) {
            printLog("=========deleteSnapshot GamesSignInClient is not authenticated");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                SFPlatform.getInstance().getGameService(mActivity).deleteSnapshot(snapshotId, false, new SFRequestResultListener<String>() {

                    @Override
                    public void onSuccess(String message) {
                        printLog("=========deleteSnapshot onSuccess：" + message);
                    }

                    @Override
                    public void onFailed(int errCode, String message) {
                        printLog("=========deleteSnapshot onFailed：" + message);
                    }
                });
            }
        }.start();
    }

    // 写入玩家存档
    public static void writeSnapshot(final String playerSnapData, final String tip) {
        // Uses the same wrapper layout as writeServerCloud. It is stored under the player ID with
        // the false flag, so readSnapshot reads it back. The result is only logged.
        if (!isGoogleGameAuthenticated) {
            printLog("=========writeSnapshot GamesSignInClient is not authenticated");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                LinkedHashMap<String, Object> metadataMap = new LinkedHashMap<>();
                metadataMap.put("userId", userId);
                metadataMap.put("snapshotId", snapshotId);
                metadataMap.put("userData", playerSnapData);
                printLog("=========writeSnapshot ：" + playerSnapData);
                JSONObject yourJson = new JSONObject(metadataMap);
                String dataString = yourJson.toString();
                SFSnapshotMetadata metadata = new SFSnapshotMetadata.Builder().setDescription(tip).build();
                SFPlatform.getInstance().getGameService(mActivity).writeSnapshot(snapshotId, dataString.getBytes(StandardCharsets.UTF_8), metadata, false, new SFRequestResultListener<SFGameSnapshot>() {

                    @Override
                    public void onSuccess(SFGameSnapshot data) {
                        showToast("writeSnapshot onSuccess：" + data.getUniqueName());
                        printLog("=========writeSnapshot onSuccess：" + data.getUniqueName());
                    }


                    @Override
                    public void onFailed(int errCode, String message) {
                        showToast("writeSnapshot onFailed：" + message);
                        printLog("=========writeSnapshot onFailed：" + message);
                    }
                });
            }
        }.start();
    }

    /**
     * Stops with no script callback when Play services are unavailable. In that case
     * checkGooglePlayServices may already have shown a dialog.
     */
    private static void checkSignInGamePlay() {
        try {
            if (!checkGooglePlayServices(mActivity)) {
                return;
            }
            printLog("Google Play Games sign-in called.");
            signIn();
        } catch (Exception e) {
            Logger.e(TAG, "Google Play Games sign-in failed with exception.", e);
            e.printStackTrace();
        }
    }

    /**
     * Checks for a silent login on a worker thread and falls back to the interactive signIn(). On
     * the main thread it then fetches the current player, stores the ID and reads the save. Any
     * failure along the way ends in signInFailed.
     */
    private static void signIn() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(mActivity);
                gamesSignInClient.isAuthenticated().continueWithTask(AppExecutors.workerThread(), new Continuation<AuthenticationResult, Task<AuthenticationResult>>() {
                            @Override
                            public Task<AuthenticationResult> then(@NonNull Task<AuthenticationResult> task) {
                                if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                                    // An already-completed task is wrapped so that both branches
                                    // return the same Task type to the chain.
                                    TaskCompletionSource<AuthenticationResult> completionSource = new TaskCompletionSource<>();
                                    completionSource.setResult(task.getResult());
                                    return completionSource.getTask();
                                }
                                printLog("=========gamesSignInClient.signIn:");
                                return gamesSignInClient.signIn();
                            }
                        })
                        .addOnCompleteListener(AppExecutors.mainThread(), new OnCompleteListener<AuthenticationResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthenticationResult> task) {
                                if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                                    // Without an executor, this listener runs on the main thread.
                                    PlayGames.getPlayersClient(mActivity).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
                                        @Override
                                        public void onComplete( Task<Player> task) {
                                            if (task.isSuccessful() && task.getResult() != null) {
                                                try {
                                                    String playerID = task.getResult().getPlayerId();
                                                    printLog("==========google game play isAuthenticated YES:" + playerID);
                                                    // 登录验证成功后读取玩家存档
                                                    isGoogleGameAuthenticated = true;
                                                    GameSdkBridge.snapshotId = playerID;
                                                    updateSnapshotUid("1");
                                                    readSnapshot();
                                                } catch (Exception ignored){
                                                    // Any exception while storing the player or reading
                                                    // the save falls back to the failure path.
                                                    signInFailed();
                                                }
                                            } else {
                                                printLog("==========google game play onLoginFailed:" + task);
                                                signInFailed();
                                            }
                                        }
                                    });
                                } else {
                                    printLog("==========google game play isAuthenticated No!");
                                    signInFailed();
                                }
                            }
                        });
            }
        });
    }
    /**
     * True only for ConnectionResult.SUCCESS. Any other status counts as unavailable.
     */
    public static boolean isGooglePlayServicesAvailable(@NonNull Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    /**
     * Returns false for any status other than SUCCESS. For user-resolvable statuses it also shows
     * the Play services error dialog on the main thread. The back key can cancel that dialog, but
     * a touch outside it cannot.
     */
    public static boolean checkGooglePlayServices(@NonNull Activity activity) {
        int result =
                GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(activity.getApplication());

        if (result == ConnectionResult.SUCCESS) {
            return true;
        }
        if (GoogleApiAvailability.getInstance().isUserResolvableError(result)) {
            AppExecutors.executeOnMainThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            int dialogRequestCode = 100001;
                            Dialog dialog =
                                    GoogleApiAvailability.getInstance()
                                            .getErrorDialog(activity, result, dialogRequestCode);
                            if (dialog != null) {
                                dialog.setCancelable(true);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        }
                    });
        }
        return false;
    }

    /**
     * Resets the Play Games state and sends two "0" callbacks: an ID update with "" and a read
     * result. snapshotData is not cleared, so the read result may still carry earlier data.
     */
    private static void signInFailed() {
        isGoogleGameAuthenticated = false;
        snapshotId = "";
        printLog("==========google game play isAuthenticated No!");
        updateSnapshotUid( "0");
        readSnapshotDataBack( "0");
    }

    // 提交排行榜数据
    public static void submitLeaderboardsData(String boardId, int score) {
        // Silently skipped without Play Games authentication. The submit task's result is not
        // observed.
        if (!isGoogleGameAuthenticated) {
            return;
        }
        printLog("==========submitLeaderboardsData:" + score);
        PlayGames.getLeaderboardsClient(mActivity)
                .submitScore(boardId, score);
    }

    // 显示排行榜数据
    public static void showLeaderboard(String boardId) {
        // Only starts sign-in when not authenticated. The leaderboard is not opened even if that
        // sign-in succeeds, so the caller must ask again.
        if (!isGoogleGameAuthenticated) {
            checkSignInGamePlay();
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The intent is launched only on success. A failed lookup shows nothing and sends
                // no callback.
                PlayGames.getLeaderboardsClient(mActivity).getLeaderboardIntent(boardId).addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                startActivityForResult(mActivity, intent, RC_LEADERBOARD_UI);
                            }
                        });
            }
        });
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent is ignored instead of being passed to the activity.
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
