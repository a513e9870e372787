/*
 * Sends the broadcasts AnalyticsReceiver handles, addressed to the app's analytics action and the
 * pipeline's app id, and checks what the server receives. broadcast adds the numeric action and
 * the string extras, then idles the main looper so each one is handled before the next is sent.
 * Events tracked after account acc9 is set carry it, events after action 1048578 carry none, and
 * after action 1048580 stored events are posted at once.
 */
package com.sf.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvozo.GameTest;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * AnalyticsReceiver, registered when the SDK's own pipeline starts (once a process, so in its own class).
 */
public class AnalyticsReceiverTest extends GameTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private void broadcast(int action, String... extras) {
        Intent intent = new Intent(app.getPackageName() + ".com.sf.sdk.analytics.receiver")
                .putExtra("analytics_action", action).putExtra("app_id", AnalyticsTest.APP_KEY);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        // Idling right away keeps the broadcasts handled in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsDriveTheAppIdsPipeline() throws Exception {
        AppActivity game = launchGame();
        awaitScript("SdkHelper.onLoginSuccess");
        runUntil("the SDK's own pipeline", () -> AnalyticsInstance.getInstance(game, AnalyticsTest.APP_KEY) != null);

        // acc9 becomes the account id that the next event, as_acc9, carries, with its properties
        // parsed from the JSON string.
        broadcast(1048577, "account_id", "acc9");
        broadcast(1048579, "event_name", "as_acc9", "properties", "{\"k\":\"v\"}");
        broadcast(1048578);
        broadcast(1048579, "event_name", "as_nobody");
        // Account deleted: what is stored is posted at once, without waiting for the flush interval.
        broadcast(1048580);
        // Waited for without a flush, because the deletion posts what was stored.
        runUntil("the posts", () -> AnalyticsTest.postedStartingWith("as_nobody/"));
        JSONObject login = AnalyticsTest.postedEvent("as_acc9");
        assertEquals("acc9", login.getString("account_id"));
        assertEquals("v", login.getJSONObject("properties").getString("k"));
        assertFalse(AnalyticsTest.postedEvent("as_nobody").has("account_id"));

        // Later events get a new identity.
        broadcast(1048579, "event_name", "after_deletion");
        flushUntil("the next post", () -> AnalyticsTest.postedStartingWith("after_deletion/"));
        // The event after deletion has a different identify_id from the events before it.
        assertNotEquals(login.getString("identify_id"), AnalyticsTest.postedEvent("after_deletion").getString("identify_id"));
    }
}
