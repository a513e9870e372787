/*
 * Drives the SDK through SFPlatform after the game has launched and logged in, then checks which
 * trackers recorded which events. It reads the logs the Firebase, AppsFlyer and ThinkingData
 * classes keep for tests, and the events the local SdkServer received. The static helpers flatten
 * those logs into strings such as "Firebase:sdk_logout" or "sdk_ad_revenue/all/" followed by an
 * account id, so tests can assert with contains. Every test relies on play() having run first, so
 * init and login are finished before it sends anything.
 */
package com.sf.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import cn.thinkingdata.analytics.TDAnalytics;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvozo.GameTest;
import com.sf.sdk.SFPlatform;
import com.sf.sdk.SFRequestListener;
import com.sf.sdk.data.SFAdRevenue;
import com.sf.sdk.data.SFDeepLink;
import com.sf.sdk.data.SFOrder;
import com.sf.server.SdkServer;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The trackers (ThinkingData, Firebase, AppsFlyer stand-ins) and the SDK's own pipeline as the game and
 * SFPlatform reach them.
 */
public class AnalyticsTest extends GameTest {
    /**
     * Key for looking up the SDK's own AnalyticsInstance; the ad revenue test waits until
     * getInstance with this key returns non-null before it sends revenue.
     */
    static final String APP_KEY = "c0ae2270e0f15d262aeefb21408af8cc";
    private AppActivity game;

    @Before
    public void play() {
        game = launchGame();
        // Once the script has been given SdkHelper.onLoginSuccess, init and login are over, so
        // their events are already in the logs when a test body starts.
        awaitScript("SdkHelper.onLoginSuccess");
    }

    /** Names of the events each tracker stand-in got, as "Firebase:name", "AppsFlyer:name", "ThinkingData:name". */
    static List<String> tracked() throws Exception {
        List<String> names = new ArrayList<>();
        // Iterates over a copy of the Firebase log, so an append made while the loop runs cannot
        // break the iteration; AttributionTest locks the same list for this reason.
        for (String line : new ArrayList<>(FirebaseAnalytics.LOG)) {
            if (line.startsWith("[FirebaseAnalytics] logEvent ")) {
                // Example: "[FirebaseAnalytics] logEvent sdk_logout {...}" splits on spaces into
                // prefix, verb and name, so index 2 is the event name.
                names.add("Firebase:" + line.split(" ")[2]);
            }
        }
        for (String line : AppsFlyerLib.getInstance().loggedEventsForTest()) {
            // AppsFlyer lines begin with the event name, so the first space-separated word is
            // taken.
            names.add("AppsFlyer:" + line.split(" ")[0]);
        }
        // Reads only the first registered ThinkingData instance; if none is registered, next()
        // throws, and everyTrackerGot turns that into an AssertionError.
        for (JSONObject event : TDAnalytics.sInstances.values().iterator().next().eventsForTest()) {
            names.add("ThinkingData:" + event.getString("#event_name"));
        }
        return names;
    }

    static boolean everyTrackerGot(String name) {
        try {
            List<String> names = tracked();
            // True only when all three trackers have the name, so a single missing tracker keeps a
            // runUntil condition waiting.
            return names.contains("Firebase:" + name) && names.contains("AppsFlyer:" + name) && names.contains("ThinkingData:" + name);
        } catch (Exception e) {
            // Wraps the checked exception so this can be used inside lambdas and assertTrue.
            throw new AssertionError(e);
        }
    }

    static SFAdRevenue revenue(String adUnit, double value) {
        // Only the ad unit id and value vary between calls; the unit id is what tells the targets
        // apart later in each tracker's log.
        return new SFAdRevenue.Builder().setPlatform("applovin").setNetworkName("AppLovin").setAdUnitId(adUnit)
                .setAdFormat("banner").setPlacement("home").setRevenue(value).setCurrency("USD").build();
    }

    /** The SDK's own events the server kept, as "name/ad_unit_id/account_id". */
    static List<String> posted() throws Exception {
        List<String> events = new ArrayList<>();
        JSONArray received = SdkServer.received("events");
        for (int i = 0; i < received.length(); i++) {
            JSONObject event = received.getJSONObject(i);
            // optString yields an empty string when a key is absent, so an event with no ad unit
            // reads like "sdk_login_success//" followed by its account id.
            events.add(event.getString("event_name") + "/" + event.getJSONObject("properties").optString("ad_unit_id")
                    + "/" + event.optString("account_id"));
        }
        return events;
    }

    /** The first event of that name the server kept, or null. */
    static JSONObject postedEvent(String name) throws Exception {
        JSONArray received = SdkServer.received("events");
        for (int i = 0; i < received.length(); i++) {
            // Returns the earliest match in the order the server received them, so a later event
            // with the same name is never seen here.
            if (received.getJSONObject(i).getString("event_name").equals(name)) {
                return received.getJSONObject(i);
            }
        }
        return null;
    }

    /** The ThinkingData event of that name, or null. */
    static JSONObject thinkingDataEvent(String name) {
        for (JSONObject event : TDAnalytics.sInstances.values().iterator().next().eventsForTest()) {
            // optString keeps an event without a "#event_name" from throwing; it simply does not
            // match.
            if (event.optString("#event_name").equals(name)) return event;
        }
        return null;
    }

    static boolean postedStartingWith(String prefix) {
        try {
            // A prefix like "sdk_ad_revenue/all/" matches whatever account id follows it.
            return posted().stream().anyMatch(event -> event.startsWith(prefix));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sdkFlowsSendTheirEventsToEveryTracker() {
        SFOrder order = new SFOrder();
        order.setProductID("coin_100");
        order.setPrice("0.99");
        order.setCurrency("USD");
        order.setCpOrderID("cp-analytics");
        order.setServerID("1");
        order.setRoleID("r1");
        // pay starts order creation; the test then waits until every tracker logged
        // sdk_create_order and does not look at the order's outcome.
        SFPlatform.getInstance().pay(game, order);
        runUntil("sdk_create_order", () -> everyTrackerGot("sdk_create_order"));
        SFPlatform.getInstance().logout(game);
        runUntil("sdk_logout", () -> everyTrackerGot("sdk_logout"));
        // These events were sent during init and login in play(), so they are asserted at once,
        // with no waiting.
        for (String name : new String[]{"sdk_init_start", "sdk_init_success", "sdk_login_begin", "sdk_login_success"}) {
            assertTrue(name, everyTrackerGot(name));
        }
    }

    /** A listener that adds "ok" or "code message" to answers. */
    static SFRequestListener answersTo(List<String> answers) {
        // Answers are collected in call order, so a test can compare the whole list at once.
        return new SFRequestListener() {
            @Override
            public void onSuccess() {
                answers.add("ok");
            }

            @Override
            public void onFailed(int code, String message) {
                answers.add(code + " " + message);
            }
        };
    }

    @Test
    public void trackEventGoesToEveryTrackerOrTheNamedOneAndAnswers() throws Exception {
        List<String> answers = new ArrayList<>();
        SFRequestListener listener = answersTo(answers);
        Map<String, Object> values = new HashMap<>();
        values.put("level", 3);
        SFPlatform platform = SFPlatform.getInstance();
        platform.trackEvent("to_all", values);
        platform.trackEvent("to_all_answered", new HashMap<>(values), listener);
        platform.trackEvent("Firebase", "to_firebase", new HashMap<>(values));
        platform.trackEvent("AppsFlyer", "to_appsflyer", new HashMap<>(values), listener);
        platform.trackEvent("ThinkingData", "to_thinkingdata", new HashMap<>(values), listener);
        // Only three of the five calls pass a listener, so exactly three answers are expected; the
        // to_all and to_firebase calls give none.
        runUntil("three answers", () -> answers.size() == 3);

        assertEquals(List.of("ok", "ok", "ok"), answers);
        assertTrue(everyTrackerGot("to_all") && everyTrackerGot("to_all_answered"));
        List<String> names = tracked();
        for (String tracker : new String[]{"Firebase", "AppsFlyer", "ThinkingData"}) {
            for (String target : new String[]{"Firebase", "AppsFlyer", "ThinkingData"}) {
                // The 3x3 grid expects each targeted event in exactly one tracker. Example:
                // "AppsFlyer:to_appsflyer" must be present, while "Firebase:to_appsflyer" and
                // "ThinkingData:to_appsflyer" must not.
                assertEquals(tracker + ":to_" + target.toLowerCase(), tracker.equals(target),
                        names.contains(tracker + ":to_" + target.toLowerCase()));
            }
        }
    }

    @Test
    public void adRevenueReachesTheNamedTargetsOrAll() throws Exception {
        // Waits until the SDK's own pipeline exists, since revenue sent to it earlier could not be
        // checked at the server.
        runUntil("the SDK's own pipeline", () -> AnalyticsInstance.getInstance(game, APP_KEY) != null);
        SFPlatform platform = SFPlatform.getInstance();
        // With no target the revenue goes everywhere; with "Sofish", "AppsFlyer" or "Firebase" it
        // goes only to that target, as the loop at the end asserts by ad unit id.
        platform.trackAdRevenue(revenue("all", 0.5));
        platform.trackAdRevenue(revenue("own", 0.5), "Sofish");
        platform.trackAdRevenue(revenue("af", 0.5), "AppsFlyer");
        platform.trackAdRevenue(revenue("fb", 0.5), "Firebase");
        // Waits only for the two units that should reach the server; the other units are checked
        // afterwards by their absence.
        flushUntil("the pipeline's posts", () -> postedStartingWith("sdk_ad_revenue/all/") && postedStartingWith("sdk_ad_revenue/own/"));

        List<String> appsFlyer = new ArrayList<>();
        for (String line : AppsFlyerLib.getInstance().loggedEventsForTest()) {
            // The regex keeps the word after "ad_unit=", so a line containing "ad_unit=af" yields
            // "af".
            if (line.contains("ad_unit=")) appsFlyer.add(line.replaceAll(".*ad_unit=(\\w+).*", "$1"));
        }
        List<String> firebase = new ArrayList<>();
        for (String line : new ArrayList<>(FirebaseAnalytics.LOG)) {
            // Firebase records ad revenue as an ad_impression event with the unit under
            // ad_unit_name; other Firebase lines are ignored.
            if (line.contains("logEvent ad_impression")) firebase.add(line.replaceAll(".*ad_unit_name=(\\w+).*", "$1"));
        }
        List<String> own = new ArrayList<>();
        for (String event : posted()) {
            // Example: "sdk_ad_revenue/own/" followed by an account id splits to "own" at index 1.
            if (event.startsWith("sdk_ad_revenue/")) own.add(event.split("/")[1]);
        }
        for (String unit : new String[]{"all", "own", "af", "fb"}) {
            // The expected presence comes from the targets: "all" everywhere, "af" only in
            // AppsFlyer, "fb" only in Firebase, and "own" only at the server.
            assertEquals("AppsFlyer " + unit, unit.equals("all") || unit.equals("af"), appsFlyer.contains(unit));
            assertEquals("Firebase " + unit, unit.equals("all") || unit.equals("fb"), firebase.contains(unit));
            assertEquals("own " + unit, unit.equals("all") || unit.equals("own"), own.contains(unit));
        }
    }

    @Test
    public void completeTutorialReachesEveryTracker() throws Exception {
        SFPlatform.getInstance().completeTutorial("tutorial7", "intro");
        // Asserted without waiting, so completeTutorial has to reach all three trackers before it
        // returns.
        assertTrue(everyTrackerGot("sdk_tutorial_completion"));
        // The call's arguments must come back as the tutorial_id and content properties of the
        // ThinkingData event.
        JSONObject props = thinkingDataEvent("sdk_tutorial_completion").getJSONObject("properties");
        assertEquals("tutorial7", props.getString("tutorial_id"));
        assertEquals("intro", props.getString("content"));
    }

    @Test
    public void deepLinkFoundByAppsFlyerReachesTheListener() throws Exception {
        List<Object> links = new ArrayList<>();
        // The listener is registered before the link is opened, so it is in place when the link is
        // delivered.
        SFPlatform.getInstance().setDeepLinkListener(links::add);
        AppsFlyerLib.openDeepLinkForTest("https://game.example/open?level=5");
        runUntil("the deep link", () -> !links.isEmpty());
        // SFDeepLink's uri field is read by reflection, and must equal the parsed form of the
        // opened string.
        Field uri = SFDeepLink.class.getDeclaredField("uri");
        uri.setAccessible(true);
        assertEquals(Uri.parse("https://game.example/open?level=5"), uri.get(links.get(0)));
    }

    @Test
    public void pluginDataAndDebugModeReachThePlugins() throws Exception {
        SFPlatform platform = SFPlatform.getInstance();
        // getFirebaseData must serialise to JSON with a firebaseInstanceId key; only the key's
        // presence is checked.
        assertTrue(new JSONObject(platform.getFirebaseData().toJson()).has("firebaseInstanceId"));
        // The deviceId in getThinkingData's JSON must equal TDAnalytics' own device id.
        assertEquals(TDAnalytics.getDeviceId(), new JSONObject(platform.getThinkingData().toJson()).getString("deviceId"));

        // The trackers' libraries print what they are told.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush pushes every println into the buffer immediately, so nothing is lost when
        // System.out is restored.
        System.setOut(new PrintStream(printed, true));
        try {
            // Only the switch to true is captured; the finally block restores System.out even if
            // this throws, and turns debug mode back off.
            platform.setDebugMode(true);
        } finally {
            System.setOut(out);
            platform.setDebugMode(false);
        }
        // Checked after System.out is restored, so a failed assertion still reports to the real
        // output.
        assertTrue(printed.toString().contains("[ThinkingData] enableLog true"));
        assertTrue(printed.toString().contains("[AppsFlyer] setDebugLog true"));
    }
}
