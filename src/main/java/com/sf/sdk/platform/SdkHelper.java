/*
 * Static helpers for the SDK's startup and network paths. One gates a privacy consent dialog on a
 * stored agreement flag. Others pick an alternate static or game-server host from SdkManager's
 * server URLs and domain config when a request host must change. Others load and save init and
 * domain configuration, stored encrypted in preferences and otherwise rebuilt from the config
 * store's JSON. The rest check for an app update, map role actions to analytics events and send a
 * delayed network-error event paired with a ping.
 */
package com.sf.sdk.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.core.R;
import com.sf.sdk.data.SFRoleData;
import com.sf.sdk.dialog.ConfirmDialog;
import com.sf.sdk.dialog.ProtocolDialog;
import com.sf.sdk.dialog.UpdateDialog;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.session2.DomainConfig;
import com.sf.sdk.session2.ServerUrls;
import com.sf.sdk.settings.LoginConfig;
import com.sf.sdk.settings.SdkConfig;
import com.sf.sdk.util.CipherUtil;
import com.sf.sdk.util.Md5Util;
import com.sf.sdk.util.PackageUtils;
import com.sf.sdk.util.PingUtils;
import com.sf.sdk.util.PreferenceUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkHelper {
    /**
     * Skipped when the protocol dialog is off or either URL is empty. In those cases the flag stays
     * 0, so the next call checks again.
     */
    public static void showPrivacyDialog(Activity activity) {
        if (!SdkManager.getInstance().isProtocolEnabled()) {
            Logger.i("SFSDK", "Privacy url is not open in manage console, just ignore privacy check.");
        } else {
            // Any nonzero value counts as agreed, and only the dialog's onAgree writes 1. Closing
            // the dialog without agreeing leaves 0, so it is shown again on the next call.
            int agree = PreferenceUtils.getInt("sf.agreement", 0);
            if (agree != 0) {
                Logger.i("SFSDK", "The current device is already agree the privacy, just ignore privacy check.");
            } else {
                String userProtocolUrl = SdkManager.getInstance().getUserProtocolUrl();
                String privacyUrl = SdkManager.getInstance().getPrivacyUrl();
                Logger.i("SFSDK", "The user protocol url:" + userProtocolUrl);
                Logger.i("SFSDK", "The privacy protocol url:" + privacyUrl);
                if (!TextUtils.isEmpty(userProtocolUrl) && !TextUtils.isEmpty(privacyUrl)) {
                    ProtocolDialog.show(activity, userProtocolUrl, privacyUrl, new ProtocolDialog.ProtocolListener() {
                        public void onAgree() {
                            PreferenceUtils.putInt("sf.agreement", 1);
                        }
                    });
                }
            }
        }
    }

    /**
     * The server URLs' static URL comes first if its host differs from currentUrl's; otherwise a
     * random domain config entry is used. A single entry is returned even if its host matches.
     * With no candidates, currentUrl is returned.
     */
    static String selectHost(String currentUrl) {
        String currentHost = extractHost(currentUrl);
        ServerUrls serverUrls = SdkManager.getInstance().getServerUrls();
        String gameStaticUrl = serverUrls == null ? null : serverUrls.getGameStaticUrl();
        // For example, if currentUrl's host is A and the static URL's host is B, the static URL is
        // returned at once. If both hosts are A, the domain list is tried instead.
        if (!TextUtils.isEmpty(gameStaticUrl) && !TextUtils.equals(extractHost(gameStaticUrl), currentHost)) {
            return gameStaticUrl;
        } else {
            DomainConfig domainConfig = SdkManager.getInstance().getDomainConfig();
            List<String> domains = domainConfig == null ? null : domainConfig.getGameStaticUrls();
            if (domains != null && !domains.isEmpty()) {
                int size = domains.size();
                if (size == 1) {
                    return domains.get(0);
                } else {
                    // Example: with domains [A1, B1] and current host A, drawing A1 first leaves
                    // [B1], so B1 is drawn next and returned. With [A1, A2] both draws match, and
                    // the last one drawn is returned.
                    Random random = new Random();
                    List<String> left = new ArrayList<String>(domains);

                    String host;
                    // Draws without putting back until the host differs (if none does, the last one
                    // drawn). Hosts are compared through extractHost, so scheme and path are ignored.
                    for(host = left.remove(random.nextInt(left.size())); TextUtils.equals(extractHost(host), currentHost) && !left.isEmpty(); host = left.remove(random.nextInt(left.size()))) {
                    }

                    return host;
                }
            } else {
                return currentUrl;
            }
        }
    }

    /**
     * Never null; a missing domain config or list gives an immutable empty list.
     */
    static List getGameServerIps() {
        DomainConfig domainConfig = SdkManager.getInstance().getDomainConfig();
        List<String> list = domainConfig == null ? null : domainConfig.getGameServerIps();
        // The returned list is the config's own list whenever it exists.
        return list != null ? list : Collections.emptyList();
    }

    /**
     * Same source and null handling as getGameServerIps.
     */
    static List getFallbackServerIps() {
        DomainConfig domainConfig = SdkManager.getInstance().getDomainConfig();
        List<String> list = domainConfig == null ? null : domainConfig.getGameServerIps();
        return list != null ? list : Collections.emptyList();
    }

    public static void sendNetworkErrorPing() {
        // The event is sent from the main thread after a 500 ms delay, while the ping itself runs
        // on a worker thread.
        AppExecutors.postDelayedToMainThread(new Runnable() {
            public void run() {
                // The same id is attached to the analytics event and passed to the ping.
                final String pingId = Md5Util.md5( UUID.randomUUID().toString());
                Map<String, String> params = new HashMap();
                params.put("ping_id", pingId);
                AnalyticsManager.getInstance().trackEvent("sdk_network_error", params, null);
                AppExecutors.executeOnWorkerThread(new Runnable() {
                    public void run() {
                        PingUtils.pingGoogle( pingId );
                    }
                });
            }
        }, 500L);
    }

    private static String extractHost(String url) {
        String host = null;

        try {
            // A string with no scheme, such as a bare host name, parses with a null host. Such
            // strings and ones that fail to parse are returned whole, so host comparisons fall
            // back to the raw string.
            host = (new URI(url)).getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return host != null ? host : url;
    }

    public static String lastFourChars(String value) {
        if (TextUtils.isEmpty(value)) {
            // Null becomes an empty string, and strings of four characters or fewer come back
            // unchanged. For example, "abcdef" gives "cdef" and "abc" gives "abc".
            return value == null ? "" : value;
        } else {
            return value.length() <= 4 ? value : value.substring(value.length() - 4);
        }
    }

    public static LoginConfig loadInitConfig() {
        try {
            String encrypted = PreferenceUtils.getString("sf.init.config");
            JSONObject jsonObject;
            String json;
            // The encrypted copy written by saveInitConfig takes priority. Without it, the config
            // store's init JSON is used, and only its "data" object is read.
            if (!TextUtils.isEmpty(encrypted)) {
                json = CipherUtil.decrypt(encrypted);
                jsonObject = new JSONObject(json);
            } else {
                SdkConfig config = SdkManager.getInstance().getConfigStore();
                json = config == null ? null : config.getSdkInitConfig();
                jsonObject = TextUtils.isEmpty(json) ? null : (new JSONObject(json)).optJSONObject("data");
            }

            // Returns null when neither source has content. Only JSONException is caught here, so
            // other failures propagate to the caller.
            return jsonObject != null ? new LoginConfig(jsonObject) : null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void checkAppUpdate(Context context) {
        LoginConfig.VersionInfo versionInfo = SdkManager.getInstance().getVersionInfo();
        // Nothing happens without a context, version info or a non-empty update URL.
        if (context != null && versionInfo != null && !TextUtils.isEmpty(versionInfo.getUrl())) {
            long remoteCode = versionInfo.getVersionCode();
            long localCode = PackageUtils.getVersionCode(context, context.getPackageName());
            // For example, installed version 10 and remote version 12 show the dialog, while equal
            // versions show nothing.
            if (localCode < remoteCode) {
                UpdateDialog.show(context, versionInfo);
            }

        }
    }

    static void showVisitorDialog(Activity activity, final Runnable action) {
        ConfirmDialog dialog = new ConfirmDialog(activity, activity.getString(R.string.sf_visitor_content));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            public void onCancel() {
            }

            public void onConfirm() {
                // Cancel does nothing, and the action runs only on confirm.
                action.run();
            }
        });
        dialog.show();
    }

    static void reportRoleEvent(SFRoleData role) {
        // Types 1 to 4 map to create, enter, level-up and exit events. Any other type sends
        // nothing, and role must not be null.
        switch(role.getType()) {
            case 1:
                AnalyticsManager.getInstance().notifyRoleEvent("sdk_role_create", role);
                break;
            case 2:
                AnalyticsManager.getInstance().notifyRoleEvent("sdk_game_enter", role);
                break;
            case 3:
                AnalyticsManager.getInstance().notifyRoleEvent("sdk_level_upgrade", role);
                break;
            case 4:
                AnalyticsManager.getInstance().notifyRoleEvent("sdk_game_exit", role);
        }

    }

    /**
     * Like selectHost, but over game server URLs.
     */
    static String selectBackupHost(String lastUrl) {
        String lastHost = extractHost(lastUrl);
        ServerUrls serverUrls = SdkManager.getInstance().getServerUrls();
        String gameServerUrl = serverUrls == null ? null : serverUrls.getGameServerUrl();
        if (!TextUtils.isEmpty(gameServerUrl) && !TextUtils.equals(extractHost(gameServerUrl), lastHost)) {
            return gameServerUrl;
        } else {
            DomainConfig domainConfig = SdkManager.getInstance().getDomainConfig();
            List<String> domains = domainConfig == null ? null : domainConfig.getGameServerUrls();
            if (domains != null && !domains.isEmpty()) {
                int size = domains.size();
                if (size == 1) {
                    return domains.get(0);
                } else {
                    Random random = new Random();
                    List<String> left = new ArrayList<String>(domains);

                    String host;
                    for(host = left.remove(random.nextInt(left.size())); TextUtils.equals(extractHost(host), lastHost) && !left.isEmpty(); host = left.remove(random.nextInt(left.size()))) {
                    }

                    return host;
                }
            } else {
                // With no configured game-server URL and no domain list, the last URL is reused
                // unchanged.
                return lastUrl;
            }
        }
    }

    public static DomainConfig loadDomainConfig() {
        try {
            DomainConfig result = null;
            String encrypted = PreferenceUtils.getString("sf.domain.config");
            String json;
            JSONObject jsonObject;
            // A cached encrypted copy written by saveDomainConfig wins, and on that path the game
            // server IP is not updated in SdkManager.
            if (!TextUtils.isEmpty(encrypted)) {
                json = CipherUtil.decrypt(encrypted);
                jsonObject = new JSONObject(json);
                result = new DomainConfig(jsonObject);
            } else {
                SdkConfig config = SdkManager.getInstance().getConfigStore();
                json = config == null ? null : config.getSdkDomainDetail();
                jsonObject = TextUtils.isEmpty(json) ? null : (new JSONObject(json)).optJSONObject("data");
                // Both the config store and a "data" object in its domain detail are required.
                // Otherwise result stays null and null is returned.
                if (config != null && jsonObject != null) {
                    json = config.getSdkDomainConfig();
                    JSONObject identifiers = new JSONObject(json);
                    Iterator<String> ids = identifiers.keys();
                    // Only the first key of the domain-config JSON is used. It becomes the server
                    // id, and its string value becomes the static id.
                    if (ids.hasNext()) {
                        String gameServerId = ids.next();
                        String gameStaticId = identifiers.getString(gameServerId);
                        result = new DomainConfig(gameServerId, gameStaticId);
                    } else {
                        // An empty identifier object falls back to server id "id1" with no static
                        // id.
                        result = new DomainConfig("id1", null);
                    }

                    Map<String, ServerUrls> domains = new LinkedHashMap();
                    Iterator<String> it = jsonObject.keys();
                    while(it.hasNext()) {
                        String domain = it.next();
                        // Values under "data" that are not objects (the "gameServerIp" read below)
                        // are skipped. LinkedHashMap keeps the JSON key order.
                        JSONObject urls = jsonObject.optJSONObject(domain);
                        if (urls != null) {
                            domains.put(domain, new ServerUrls(urls));
                        }
                    }

                    // optString returns an empty string when the key is absent, and that empty
                    // value is still passed to SdkManager.
                    String gameServerIp = jsonObject.optString("gameServerIp");
                    SdkManager.getInstance().setGameServerIp(gameServerIp);
                    result.setDomains(domains);
                }
            }

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveDomainConfig(DomainConfig domainConfig) {
        try {
            // Stored under the same key that loadDomainConfig reads first. Any failure, including
            // a null config, is printed and leaves the stored value unchanged.
            String jsonString = domainConfig.toJson().toString();
            String encrypted = CipherUtil.encrypt(jsonString);
            PreferenceUtils.putString("sf.domain.config", encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void saveInitConfig(LoginConfig config) {
        try {
            // Stored under the key loadInitConfig reads first. Failures are printed and leave the
            // previous value in place.
            String jsonString = config.toJson().toString();
            String encrypted = CipherUtil.encrypt(jsonString);
            PreferenceUtils.putString("sf.init.config", encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
