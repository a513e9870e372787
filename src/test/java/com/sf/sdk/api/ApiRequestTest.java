/*
 * Sends SDK requests to an HttpServer on a loopback port, which records the decoded form
 * parameters of the last request and replies with whatever body the test put in answer. setUp
 * points every server URL at that server, makes RequestManager send synchronously and inits
 * SdkManager with app id "app1" and KEY. It saves the previous id, key and URLs first, and
 * tearDown restores them. Most tests call AccountApi.refreshToken through refresh, then inspect
 * the sent parameters, the callback fields and the SDK state it changed.
 */
package com.sf.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.pelvozo.start.Device;
import com.sf.sdk.account.AccountApi;
import com.sf.sdk.data.SFInitParams;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.dns.DnsCache;
import com.sf.sdk.net.DnsApi;
import com.sf.sdk.net.UrlEncoder;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.request.RequestManager;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.session2.ServerUrls;
import com.sf.sdk.util.SignUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signed requests against a local server: the sign rule and the response envelope.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    /**
     * Used both by SignUtils in the SDK and by expectedSign here, so the two signatures can be
     * compared.
     */
    private static final String KEY = "test-app-key";

    private HttpServer server;
    /**
     * Written on the server's handler thread and read by the test thread.
     */
    private volatile Map<String, String> received;
    private volatile String answer;
    /**
     * Number of requests handled; tests that check a request is sent only once reset it first.
     */
    private volatile int requests;
    private String base;
    private String appId;
    private String appKey;
    private ServerUrls serverUrls;

    /** What a callback was given: the result, or the failure code and message. */
    private SFUser result;
    private Integer failedCode;
    private String failedMsg;

    /**
     * The fields it sets are never cleared between calls, so after a success failedCode still
     * holds any earlier failure.
     */
    private final Callback<SFUser> callback = new Callback<SFUser>() {
        @Override
        public void onSuccess(SFUser data) {
            result = data;
        }

        @Override
        public void onFailed(int code, String msg) {
            failedCode = code;
            failedMsg = msg;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the address actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            received = UrlEncoder.parseParams(UrlEncoder.readStream(exchange.getRequestBody()));
            // Every reply is HTTP 200, so success or failure depends only on the envelope in the
            // body; answer must be set before the first request.
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        // Sync sender: the callback has run when the call returns.
        RequestManager.getInstance().configure(false);
        // The current id, key and URLs are read before init replaces them, so tearDown can put
        // them back.
        appId = SdkManager.getInstance().getAppId();
        appKey = SdkManager.getInstance().getAppKey();
        serverUrls = SdkManager.getInstance().getServerUrls();
        SdkManager.getInstance().init(new SFInitParams.Builder().setAppID("app1").setAppKey(KEY).build());
        SdkManager.getInstance().setServerUrls(new ServerUrls(new JSONObject()
                .put("apiUrl", base).put("imgUrl", base).put("fileUrl", base).put("customerUrl", base)));
    }

    @After
    public void tearDown() {
        server.stop(0);
        RequestManager.getInstance().configure(true);
        SdkManager.getInstance().init(new SFInitParams.Builder().setAppID(appId).setAppKey(appKey).build());
        SdkManager.getInstance().setServerUrls(serverUrls);
    }

    private static String md5Upper(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // "%032x" left-pads the 128-bit digest with zeros to 32 hex digits, so a digest with
        // leading zero bytes keeps its length.
        return String.format("%032x", new BigInteger(1, digest)).toUpperCase();
    }

    /** The documented rule: sorted keys, no "sign", no empty values, raw values, then the key. */
    private static String expectedSign(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        // TreeMap orders keys by String's natural order, so upper-case keys come before lower-case
        // ones.
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equalsIgnoreCase("sign") && e.getValue() != null && !e.getValue().isEmpty()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        // Example: {a=1, sign=x} gives the MD5 of "a=1&secretKey=" followed by KEY, upper-cased.
        return md5Upper(sb.append("secretKey=").append(KEY).toString());
    }

    private void refresh(String uid) {
        SFUser user = new SFUser();
        user.setUid(uid);
        // The space, "&" and "=" check that the form encoding survives the round trip: the server
        // must decode the token to exactly this value.
        user.setToken("tok en&=");
        AccountApi.refreshToken(user, callback);
    }

    @Test
    public void signParamsFollowTheDocumentedRule() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "x y");
        params.put("B", "3");
        params.put("empty", "");
        params.put("Sign", "old");
        // Trace: the keys sort as B, Sign, a, b, empty; Sign is dropped regardless of case, empty
        // has no value, and "x y" is signed unencoded, giving "B=3&a=x y&b=2&secretKey=" followed
        // by KEY.
        assertEquals(md5Upper("B=3&a=x y&b=2&secretKey=" + KEY), SignUtils.signParams(params, KEY).first);
    }

    @Test
    public void aSignedRequestCarriesAppIdTimestampAndAMatchingSign() throws Exception {
        answer = "{\"code\":0,\"data\":{\"uid\":\"u1\",\"token\":\"\",\"accountType\":8}}";
        refresh("u1");

        assertEquals("app1", received.get("appID"));
        assertEquals("tok en&=", received.get("token"));
        // The timestamp is in seconds and must lie within a minute of the test's clock.
        assertTrue(Math.abs(Long.parseLong(received.get("timestamp")) - System.currentTimeMillis() / 1000) < 60);
        // expectedSign ignores the received "sign" itself, so this recomputes the sign over
        // everything else that was sent.
        assertEquals(expectedSign(received), received.get("sign"));
        // Success hands on what the parser makes of "data": an empty token falls back to the uid.
        SFUser user = result;
        assertEquals("u1", user.getToken());
        assertEquals(8, user.getDisplayType());
    }

    @Test
    public void theEnvelopesServerTimeSetsTheClockAndItsCodesFail() throws Exception {
        long serverTime = System.currentTimeMillis() - 1000;
        answer = "{\"code\":0,\"serverTime\":" + serverTime + ",\"data\":{\"uid\":\"u1\"}}";
        refresh("u1");
        // The envelope's serverTime must be taken over as it is by SdkManager's server time sync.
        assertEquals(serverTime, SdkManager.getInstance().getServerTimeSync().getServerTime());

        answer = "{\"code\":1005,\"msg\":\"token expired\"}";
        refresh("u1");
        // A non-zero code is a failure, and the envelope's code and msg reach the callback as they
        // are.
        assertEquals(Integer.valueOf(1005), failedCode);
        assertEquals("token expired", failedMsg);

        // No code counts as 1; a success whose data cannot be read is a parse failure (-4).
        answer = "{\"msg\":\"\"}";
        refresh("u1");
        assertEquals(Integer.valueOf(1), failedCode);
        answer = "{\"code\":0,\"data\":{}}";
        refresh("u1");
        assertEquals(Integer.valueOf(-4), failedCode);
        // So is a body that is no JSON object, and it is not sent again.
        answer = "[]";
        requests = 0;
        // requests is reset just before the call, so the count shows whether the body was sent
        // again.
        refresh("u1");
        assertEquals(Integer.valueOf(-4), failedCode);
        assertEquals(1, requests);
    }

    @Test
    public void aFailedDnsLookupIsNotRepeatedWithinThirtySeconds() throws Exception {
        Device.setConnected(true);
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // The DNS resolver URL comes from the application's meta-data, here pointed at the local
        // server's /resolve path.
        metaData.putString(DnsApi.META_RESOLVER, base + "/resolve");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // The resolver's reply makes resolve return null, counting as a failed lookup.
        answer = "{\"Status\":2}";
        requests = 0;
        assertNull(DnsCache.getInstance().resolve("api.example.test"));
        assertNull(DnsCache.getInstance().resolve("api.example.test"));
        // Two lookups in a row cost one request, so the failure is remembered and not retried at
        // once.
        assertEquals(1, requests);
    }

    @Test
    public void shutdownAfterASynchronousConfigure() throws Exception {
        // A manager configured only for synchronous sends has no pool to stop.
        Constructor<RequestManager> create = RequestManager.class.getDeclaredConstructor();
        create.setAccessible(true);
        RequestManager manager = create.newInstance();
        manager.configure(false);
        // Passes if shutdown returns without throwing.
        manager.shutdown();
    }

    @Test
    public void code1023StoresThePendingLinkUserAndFails() throws Exception {
        answer = "{\"code\":1023,\"msg\":\"linked elsewhere\",\"data\":{\"uid\":\"other\",\"token\":\"t2\"}}";
        refresh("u1");

        // A 1023 answer reaches the callback only as a failure, never as a result.
        assertNull(result);
        assertEquals(Integer.valueOf(1023), failedCode);
        assertEquals("linked elsewhere", failedMsg);
        Field field = SFPlatformImpl.class.getDeclaredField("pendingLinkUser");
        field.setAccessible(true);
        // The user in the 1023 answer's data is kept in SFPlatformImpl's private pendingLinkUser,
        // read here by reflection.
        SFUser pending = (SFUser) field.get(SFPlatformImpl.getInstance());
        assertEquals("other", pending.getUid());
        assertEquals("t2", pending.getToken());
        // Cleared so that later tests using the shared SFPlatformImpl do not see this pending
        // user.
        SFPlatformImpl.getInstance().setPendingLinkUser(null);
    }
}
