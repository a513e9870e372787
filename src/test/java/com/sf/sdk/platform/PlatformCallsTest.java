package com.sf.sdk.platform;

import static com.sf.sdk.platform.InitTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvozo.GameTest;
import com.sf.sdk.SFPlatform;
import com.sf.sdk.SFRequestListener;
import com.sf.sdk.SFResultListener;
import com.sf.sdk.SFSDKListener;
import com.sf.sdk.billing.BillingConnector;
import com.sf.sdk.core.R;
import com.sf.sdk.data.SFRoleData;
import com.sf.sdk.payment.PaymentManager;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.session2.DomainConfig;
import com.sf.sdk.session2.ServerUrls;
import com.sf.sdk.util.PreferenceUtils;
import com.sf.server.SdkServer;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's other public calls, each made after the game has started and logged in.
 */
public class PlatformCallsTest extends GameTest {
    private static final String BASE = "http://127.0.0.1:18080";
    private final SFPlatform sdk = SFPlatform.getInstance();
    /** What the listeners of this test were given, in order. */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private AppActivity activity;

    @Before
    public void startGame() {
        activity = launchGame();
        awaitScript("SdkHelper.onLoginSuccess(");
        // Cleared after login, so logged() in a test only sees events the test body caused.
        FirebaseAnalytics.LOG.clear();
        // Drains the activities started during launch, so a test's first browsed() returns only
        // its own.
        browsed();
    }

    @Test
    public void serviceOpensCustomerServiceWithTheUsersParameters() throws Exception {
        sdk.service(activity);
        String url = browsed();
        String prefix = BASE + "/customer/service?data=";
        assertTrue(url, url.startsWith(prefix));
        // The data parameter is URL-encoded JSON. Decoding what follows the prefix gives the
        // user's uId and token and the appId.
        JSONObject data = new JSONObject(URLDecoder.decode(url.substring(prefix.length()), StandardCharsets.UTF_8));
        assertEquals(SFPlatformImpl.getInstance().getCurrentUser().getUid(), data.getString("uId"));
        assertEquals(SFPlatformImpl.getInstance().getCurrentUser().getToken(), data.getString("token"));
        assertEquals("10001", data.getString("appId"));
    }

    @Test
    public void communityOpensThePagesLinkAndRefusesAnUnknownPage() {
        sdk.community("instagram", request());
        assertEquals(BASE + "/community/instagram", browsed());
        // An unknown page opens nothing and fails with -1 and the data-exception text, so results
        // holds the earlier success followed by this failure.
        sdk.community("nope", request());
        assertEquals(List.of("onSuccess", "onFailed -1 " + activity.getString(R.string.sf_error_data_exception)), results);
    }

    @Test
    public void switchLanguageChangesTheAppsLocale() {
        // Japanese with no country; the community link then gets a /ja suffix.
        sdk.switchLanguage(activity, "ja", null);
        sdk.community("line", request());
        assertEquals(BASE + "/community/line/ja", browsed());
        // Strings with a Japanese text come out in Japanese; the SDK's own have none, so they stay the default.
        assertEquals("キャンセル", activity.getApplication().getString(android.R.string.cancel));
        assertEquals("The SDK is not initialized.", activity.getString(R.string.sf_not_init));
        // Switched back to English, so what runs later in the process sees the default locale.
        sdk.switchLanguage(activity, "en", "US");
    }

    @Test
    public void submitReportsTheRoleAndTheServersAnswer() throws Exception {
        sdk.submit(activity, role(1, "r-" + System.nanoTime(), "s1"), request());
        runUntil("the server's answer", () -> !results.isEmpty());
        assertEquals(List.of("onSuccess"), results);
        assertTrue(logged("sdk_role_create"));
        JSONObject received = SdkServer.received("roles").getJSONObject(SdkServer.received("roles").length() - 1);
        assertEquals(SFPlatformImpl.getInstance().getCurrentUser().getUid(), received.getString("uid"));

        results.clear();
        // A null type is rejected before submit returns, since results is checked with no wait.
        sdk.submit(activity, role(null, "r1", "s1"), request());
        assertEquals(List.of("onFailed -1 " + activity.getString(R.string.sf_error_params_invalid)), results);
    }

    @Test
    public void submitOfTheGamesExitTellsTheGame() {
        // A proxy records the name of every callback, so any SFSDKListener method is covered
        // without writing an implementation.
        sdk.init(activity, (SFSDKListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SFSDKListener.class}, (proxy, method, args) -> results.add(method.getName())));
        // Login after init, so the new listener is the one that hears onLoginSuccess and later
        // onExitGame.
        sdk.login(activity);
        runUntil("the login", () -> results.contains("onLoginSuccess"));
        // Submitted without a listener; the test expects this role type to raise onExitGame on the
        // game's listener.
        sdk.submit(activity, role(4, "r1", "s1"));
        assertTrue(results.toString(), results.contains("onExitGame"));
        assertTrue(logged("sdk_game_exit"));
    }

    @Test
    public void openBrowserAndReviews() {
        sdk.openBrowser(BASE + "/news");
        assertEquals(BASE + "/news", browsed());

        sdk.launchInAppReview(activity, result());
        runUntil("the review flow", () -> !results.isEmpty());
        // A 2-star review opens nothing, so browsed() is null, while 5 stars opens the store page
        // for this package. All three calls still report true.
        sdk.launchGameCustomReview(2, "so so", result());
        assertNull(browsed());
        sdk.launchGameCustomReview(5, "great", result());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), browsed());
        assertEquals(List.of("true", "true", "true"), results);
        assertTrue(logged("sdk_game_custom_review"));
    }

    @Test
    public void debugModeSendsTheSdkLogToLogcat() {
        // Debug mode is on only around the invalid submit, whose "invalid params" line must reach
        // logcat under the SFSDK tag.
        sdk.setDebugMode(true);
        sdk.submit(activity, role(null, "r1", "s1"));
        sdk.setDebugMode(false);
        assertTrue(ShadowLog.getLogsForTag("SFSDK").stream().anyMatch(line -> line.msg.contains("invalid params")));
    }

    @Test
    public void gameServerBackupsComeFromTheDomainConfig() {
        // The answers come from the domain config, and each call also logs sdk_game_server_error
        // with its kind.
        assertEquals(List.of("127.0.0.1"), sdk.getGameServerIpWhenSSLError("http://game.invalid"));
        assertEquals(List.of("127.0.0.1"), sdk.getGameServerIpWhenUnknownHost("http://game.invalid"));
        assertEquals(BASE + "/game", sdk.getGameServerDomainWhenOtherError("http://game.invalid"));
        assertEquals(BASE + "/static", sdk.getGameStaticDomainWhenError("http://static.invalid"));
        synchronized (FirebaseAnalytics.LOG) {
            for (String error : new String[]{"SSLError", "UnknownHost", "OtherError", "StaticDomainError"}) {
                // The trailing comma keeps one error name from matching a longer name that starts
                // the same way.
                assertTrue(error, FirebaseAnalytics.LOG.stream().anyMatch(line -> line.contains("sdk_game_server_error")
                        && line.contains("game_server_error=" + error + ",")));
            }
        }
    }

    @Test
    public void backupsSkipTheFailedHost() throws Exception {
        // Waits until the route map is cached, so the SDK holds a domain config to copy.
        runUntil("the route map", () -> !TextUtils.isEmpty(PreferenceUtils.getString("sf.domain.config")));
        DomainConfig domainConfig = SdkManager.getInstance().getDomainConfig();
        Map<String, ServerUrls> domains = new LinkedHashMap<>(domainConfig.getDomains());
        // The backup copies "local" but points its game server at another host, and its static url
        // at /static2 on the same host.
        domains.put("backup", new ServerUrls(domains.get("local").toJson()
                .put("gameServerUrl", "http://backup.invalid/game").put("gameStaticUrl", BASE + "/static2")));
        DomainConfig config = new DomainConfig(domainConfig.getId(), domainConfig.getUrl());
        config.setDomains(domains);
        // The altered config applies only inside the try; finally puts the original back for every
        // later call.
        SdkManager.getInstance().setDomainConfig(config);
        try {
            assertEquals("http://backup.invalid/game", sdk.getGameServerDomainWhenOtherError(BASE + "/game"));
            // Every static backup shares the failed host: one of them all the same.
            String host = CompletableFuture.supplyAsync(() -> sdk.getGameStaticDomainWhenError(BASE + "/static")).get(5, TimeUnit.SECONDS);
            assertTrue(host, host.startsWith(BASE + "/static"));
        } finally {
            SdkManager.getInstance().setDomainConfig(domainConfig);
        }
    }

    @Test
    public void aServerErrorIsReportedWithItsStatus() {
        SdkServer.setDown("/role/submit");
        try {
            sdk.submit(activity, role(1, "r1", "s1"), request());
            runUntil("the failure report", () -> logged("sdk_http_failure"));
        } finally {
            SdkServer.setDown();
        }
        synchronized (FirebaseAnalytics.LOG) {
            assertTrue(FirebaseAnalytics.LOG.stream().anyMatch(line -> line.contains("sdk_http_failure") && line.contains("http_code=503")));
        }
    }

    @Test
    public void destroyReleasesListenersPaymentAndNetworkListener() throws Exception {
        // Waits for the currency callback first, so destroy runs after the SDK has something it
        // could replay to a new listener.
        awaitScript("SdkHelper.onLocaleCurrency(");
        sdk.destroy();
        // A listener set after destroy is handed nothing, so destroy dropped the stored currency
        // list.
        sdk.setLocaleCurrencyListener(list -> results.add("replayed"));
        assertTrue(results.isEmpty());
        // Private fields reached by reflection: the billing connector under payComponent must be
        // disconnected, and SFPlatformImpl's networkListener must be gone from NetworkMonitor.
        Object googlePay = field(PaymentManager.getInstance(), "payComponent");
        assertFalse(((BillingConnector) field(googlePay, "billingConnector")).isReady());
        List<?> listeners = (List<?>) field(NetworkMonitor.getInstance(), "listeners");
        assertFalse(listeners.contains(field(SFPlatformImpl.getInstance(), "networkListener")));
    }

    /**
     * type may be null, which submit rejects as invalid params.
     */
    private static SFRoleData role(Integer type, String roleId, String serverId) {
        SFRoleData role = new SFRoleData();
        role.setType(type);
        role.setRoleID(roleId);
        role.setServerID(serverId);
        return role;
    }

    /**
     * Records onSuccess, or onFailed with its code and message, in call order.
     */
    private SFRequestListener request() {
        return new SFRequestListener() {
            @Override
            public void onSuccess() {
                results.add("onSuccess");
            }

            @Override
            public void onFailed(int code, String message) {
                results.add("onFailed " + code + " " + message);
            }
        };
    }

    private SFResultListener<Boolean> result() {
        return value -> results.add(String.valueOf(value));
    }

    /** The last address opened in a browser since the previous call, or null. */
    private String browsed() {
        // Idles the main looper first, so activities started by posted work are queued before the
        // drain.
        shadowOf(Looper.getMainLooper()).idle();
        String url = null;
        Intent intent;
        // Drains the whole queue, so the next call sees only later starts; intents other than VIEW
        // are passed over.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                url = intent.getDataString();
            }
        }
        return url;
    }

    /**
     * Looks only in the object's own class; a field declared in a superclass throws
     * NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
