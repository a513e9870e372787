/*
 * Checks that an ad-revenue event tracked through SFPlatform is posted by the SDK's own pipeline
 * with the logged-in user's uid in its path. It also checks that an event tracked while offline is
 * kept and posted once the connection is back. The test first waits for the pipeline instance for
 * the app key to exist, since nothing is posted before that.
 */
package com.sf.sdk.analytics;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvozo.GameTest;
import com.pelvozo.start.Device;
import com.sf.sdk.SFPlatform;
import com.sf.sdk.platform.SFPlatformImpl;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;

import java.time.Duration;

/**
 * The SDK's own pipeline (on when the init config has reportAd 1 and reportAdUrl) against the server stand-in.
 * In its own class: going offline must reach the pipeline, which the first test of a JVM only can do.
 */
public class AnalyticsPipelineTest extends GameTest {

    @Test
    public void eventsArePostedWithTheUserAndKeptWhileOffline() throws Exception {
        AppActivity game = launchGame();
        awaitScript("SdkHelper.onLoginSuccess");
        runUntil("the SDK's own pipeline", () -> AnalyticsInstance.getInstance(game, AnalyticsTest.APP_KEY) != null);
        // The uid the online post's path must carry.
        String uid = SFPlatformImpl.getInstance().getCurrentUser().getUid();

        SFPlatform.getInstance().trackAdRevenue(AnalyticsTest.revenue("online", 0.5), "Sofish");
        flushUntil("the post", () -> AnalyticsTest.postedStartingWith("sdk_ad_revenue/online/"));
        assertTrue(AnalyticsTest.posted().contains("sdk_ad_revenue/online/" + uid));

        // Logged out before going offline, so the kept event has no user.
        SFPlatform.getInstance().logout(game);
        Device.setConnected(false);
        SFPlatform.getInstance().trackAdRevenue(AnalyticsTest.revenue("offline", 0.5), "Sofish");
        // A minute of main-looper time, then a settle of every looper, gives the pipeline every
        // chance to post; nothing may reach the server while offline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AnalyticsRulesTest.settle();
        assertFalse(AnalyticsTest.postedStartingWith("sdk_ad_revenue/offline/"));

        Device.setConnected(true);
        // Reconnecting alone sends the kept event, without anything new being tracked.
        flushUntil("the post once online", () -> AnalyticsTest.postedStartingWith("sdk_ad_revenue/offline/"));
        // Logged out: the event carries no account.
        assertTrue(AnalyticsTest.posted().contains("sdk_ad_revenue/offline/"));
    }
}
