/*
 * Checks the rules beneath the analytics. A tracker queues events until it is initialised, and
 * every tracker event gets common properties. AnalyticsValidator enforces name and property rules,
 * and ShellUtils reads long command output whole. The pipeline posts at its flush interval or at
 * its batch size. Every test first waits for ThinkingData to start. settle idles every live looper
 * twice and is shared with AnalyticsPipelineTest; posted counts the server's received events of
 * one name.
 */
package com.sf.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelvozo.GameTest;
import com.sf.sdk.device.AnalyticsValidator;
import com.sf.sdk.plugin.PluginInfo;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.thinkingdata.ThinkingDataPlugin;
import com.sf.sdk.util.DeviceIdUtils;
import com.sf.sdk.util.ShellUtils;
import com.sf.server.SdkServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the trackers and the SDK's own pipeline rest on.
 */
public class AnalyticsRulesTest extends GameTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void trackersStarted() {
        // Every test in this class needs the ThinkingData tracker running first.
        runUntil("ThinkingData to start", () -> SdkManager.getInstance().getThinkingData() != null);
    }

    @Test
    public void eventsForATrackerWaitUntilItIsReadyWithTheirListener() {
        // A tracker registered under the name "Late" but not yet initialised.
        ThinkingDataPlugin tracker = new ThinkingDataPlugin();
        PluginInfo info = PluginInfo.createAnalytics("Late", ThinkingDataPlugin.class);
        info.setPlugin(tracker);
        AnalyticsManager.getInstance().registerPlugin(info);
        List<String> answers = new ArrayList<>();
        tracker.queueEventAsync("Late", "queued_event", new HashMap<>(), AnalyticsTest.answersTo(answers));
        // Before initialize, the event is queued and not sent.
        assertNull(AnalyticsTest.thinkingDataEvent("queued_event"));

        tracker.initialize(app, "Late");
        // initialize sends the queued event at once and answers its listener with "ok".
        assertNotNull(AnalyticsTest.thinkingDataEvent("queued_event"));
        assertEquals(List.of("ok"), answers);
        // Unregistered, so later tests do not see the extra tracker.
        AnalyticsManager.getInstance().unregisterPlugin(info);
    }

    @Test
    public void everyTrackerEventGetsTheCommonProperties() throws Exception {
        AnalyticsManager.getInstance().notifySetUserId("u42");
        Map<String, Object> values = new HashMap<>();
        // The caller's user_id is overwritten by the one set through notifySetUserId.
        values.put("user_id", "the caller's");
        AnalyticsManager.getInstance().trackEventSingle("ThinkingData", "with_common", values, null);
        runUntil("the event", () -> AnalyticsTest.thinkingDataEvent("with_common") != null);
        JSONObject props = AnalyticsTest.thinkingDataEvent("with_common").getJSONObject("properties");
        assertEquals("u42", props.getString("user_id"));
        // event_time is formatted as yyyy-MM-dd HH:mm:ss.
        assertTrue(props.getString("event_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("1.4.2", props.getString("sdk_version"));
        assertEquals(DeviceIdUtils.getDeviceId(), props.getString("device_id"));
        assertEquals("1", props.getString("platform_id"));
        assertEquals("GooglePlay", props.getString("platform_name"));
        assertEquals("WIFI", props.getString("network_type"));
        assertTrue(props.has("app_version") && props.has("advertising_id"));
    }

    @Test
    public void validatorNameAndPropertyRules() throws Exception {
        assertFalse(AnalyticsValidator.isInvalidName("level_up2"));
        // Names are valid up to 50 characters (an L and 49 x's) and invalid at 51; a leading
        // digit, a hyphen or an empty name makes them invalid.
        assertFalse(AnalyticsValidator.isInvalidName("L" + "x".repeat(49)));
        assertTrue(AnalyticsValidator.isInvalidName("L" + "x".repeat(50)));
        assertTrue(AnalyticsValidator.isInvalidName("2nd_level"));
        assertTrue(AnalyticsValidator.isInvalidName("level-up"));
        assertTrue(AnalyticsValidator.isInvalidName(""));
        // Numbers up to 9999999999999.99 pass and 1e13 fails; hyphenated keys and JSON null values
        // fail; strings, arrays and booleans pass.
        assertTrue(AnalyticsValidator.isValidProperties(new JSONObject().put("score", 9999999999999.99)
                .put("bundle_id", "a").put("tags", new JSONArray()).put("ok", true)));
        assertFalse(AnalyticsValidator.isValidProperties(new JSONObject().put("bad-key", 1)));
        assertFalse(AnalyticsValidator.isValidProperties(new JSONObject().put("big", 1e13)));
        assertFalse(AnalyticsValidator.isValidProperties(new JSONObject().put("none", JSONObject.NULL)));
    }

    /** The emulator check reads a shell command's output (/proc/cpuinfo); one larger than the pipe is read whole. */
    @Test(timeout = 20000)
    public void shellCommandOutputLargerThanThePipeIsReadWhole() {
        // seq 100000 prints about 589 000 bytes (digits plus newlines), far more than a pipe
        // holds, so a reader that waits for the exit before reading would block until the timeout.
        ShellUtils.CommandResult result = ShellUtils.execCommand("seq 100000", false);
        assertEquals(0, result.exitCode);
        // The last two numbers run together, so the lines are joined without separators when read.
        assertTrue(result.successMsg.endsWith("99999100000"));
    }

    private static int posted(String name) throws Exception {
        JSONArray received = SdkServer.received("events");
        int count = 0;
        for (int i = 0; i < received.length(); i++) {
            if (received.getJSONObject(i).getString("event_name").equals(name)) count++;
        }
        return count;
    }

    /** Runs what is due on every looper, twice: the pipeline stores on one thread, which then asks another to post. */
    static void settle() {
        // Loopers whose thread has finished are skipped.
        for (int pass = 0; pass < 2; pass++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void pipelinePostsAfterTheFlushIntervalOrAtTheBatchSize() throws Exception {
        // A separate pipeline for this test, under its own app key "rules".
        AnalyticsInstance pipeline = AnalyticsInstance.init(app, "rules", "http://127.0.0.1:18080");
        // 19 events stay below the batch size of 20, so only the flush interval can post them.
        for (int i = 0; i < 19; i++) pipeline.logEvent("interval_event", null);
        settle();
        // At 14999 ms nothing is posted; one more ms reaches 15000 and all 19 go out in a single
        // flush.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14999));
        settle();
        assertEquals(0, posted("interval_event"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        settle();
        assertEquals(19, posted("interval_event"));

        // 20 events reach the batch size and are posted without the clock moving.
        for (int i = 0; i < 20; i++) pipeline.logEvent("batch_event", null);
        settle();
        assertEquals(20, posted("batch_event"));
    }
}
