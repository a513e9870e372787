/*
 * Checks that AppsFlyer conversion data seen on a first launch becomes Firebase user properties
 * and a first_launch event, and that the game keeps polling when no data is stored. The system
 * properties set in nonOrganicInstall choose the conversion data the AppsFlyer class reports, so
 * they must be set before the game launches.
 */
package com.sf.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvozo.GameTest;
import com.pelvozo.sdk.GameSdkBridge;
import com.pelvozo.sdk.UserPropertyConst;
import com.sf.sdk.SFPlatform;
import com.sf.sdk.util.PreferenceUtils;

import org.junit.BeforeClass;
import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * AppsFlyer's conversion data as the game turns it into Firebase user properties (the first launch of a
 * non-organic install: AppsFlyer starts once a process, so in its own class).
 */
public class AttributionTest extends GameTest {

    @BeforeClass
    public static void nonOrganicInstall() {
        System.setProperty("stub.af.status", "Non-organic");
        System.setProperty("stub.af.media_source", "network9");
        System.setProperty("stub.af.campaign", "spring");
    }

    private static List<String> firebase(String prefix) {
        // Holds the log's lock while streaming it, so no append can happen between the filter and
        // the collect.
        synchronized (FirebaseAnalytics.LOG) {
            return FirebaseAnalytics.LOG.stream().filter(line -> line.startsWith("[FirebaseAnalytics] " + prefix))
                    .collect(Collectors.toList());
        }
    }

    @Test
    public void conversionDataBecomesUserPropertiesAndIsRetriedUntilThere() {
        launchGame();
        // Waits for the last property to arrive, then requires each one exactly once, so a
        // duplicated upload fails the test.
        runUntil("the user properties", () -> firebase("setUserProperty campaign=spring").size() == 1);
        assertEquals(1, firebase("setUserProperty af_status=Non-organic").size());
        assertEquals(1, firebase("setUserProperty media_source=network9").size());
        assertEquals(1, firebase("logEvent first_launch ").size());
        assertTrue(firebase("logEvent first_launch ").get(0).contains("\"is_first_launch\":true"));

        // No data yet: the game asks again every 6 s until there is.
        UserPropertyConst.isAfDataUploaded = false;
        // Clears every source of conversion data (the upload flag, the in-memory data and the
        // stored preference), so the check finds nothing and schedules a retry.
        SFPlatform.getInstance().getAppsFlyerData().setConversionData(null);
        PreferenceUtils.remove("sf.appsflyer.data");
        GameSdkBridge.checkAppsFlyerConversionData();
        // Stored only after the check ran, so only the retry can pick it up.
        PreferenceUtils.putString("sf.appsflyer.data", "{\"af_status\":\"Organic\"}");
        // The retry is due at 6 s of main-looper time: after 5900 ms nothing is sent, and the next
        // 100 ms brings the Organic property exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertEquals(0, firebase("setUserProperty af_status=Organic").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, firebase("setUserProperty af_status=Organic").size());
    }
}
