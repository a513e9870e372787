/*
 * Drives AppActivity's ad formats on the main looper's clock and checks three things: AppLovin's
 * log, the strings sent to the script and the trackers' events. Every test begins with start(),
 * which waits for AppLovin's initialised line, so every delay is counted from that moment. advance
 * moves the clock by a fixed amount, and advanceUntil moves it in 50 ms steps and reports how far
 * it went. loads and loaded pick one format's answers out of AppLovinSdk.LOG by prefix and
 * outcome. defaults resets the static config and logs before each test, since they outlive a test.
 */
package com.pelvozo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvozo.GameTest;
import com.pelvozo.game.ads.max.ApplovinManager;
import com.pelvozo.start.Device;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The ads as AppActivity starts them and the script side calls them, against the AppLovin and Amazon stand-ins.
 * The main looper's clock moves when a test moves it, and by a frame's time when a view is drawn.
 */
public class AdsTest extends GameTest {

    /**
     * GameConfig's fields and both logs are static, so a flag set by one test (noAd, isSmallPhone)
     * or a line it logged would otherwise leak into the next test.
     */
    @Before
    public void defaults() {
        GameConfig.noAd = false;
        GameConfig.isSmallPhone = false;
        // The banner reload test expects a 15000 ms gap between loads, and that gap comes from
        // this value.
        GameConfig.ad_refresh_interval = 15;
        AppLovinSdk.LOG.clear();
        FirebaseAnalytics.LOG.clear();
    }

    /** Starts the game and waits until AppLovin is initialised: the ads' delays count from there. */
    private AppActivity start() {
        AppActivity game = launchGame();
        runUntil("AppLovin to initialise", () -> AppLovinSdk.LOG.contains("[AppLovin] initialized"));
        return game;
    }

    /**
     * Runs every main-looper task due within ms and moves SystemClock.uptimeMillis by exactly that
     * much, so the delays below are looper time, not real time.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Moves the clock on in 50 ms steps until the condition holds, and says how far it moved. */
    private static long advanceUntil(BooleanSupplier condition) {
        // Elapsed time is read on the looper clock; a condition already true returns 0 without
        // moving the clock.
        long from = SystemClock.uptimeMillis();
        while (!condition.getAsBoolean()) {
            // Stops a condition that never comes true: 100000 ms of looper time is 2000 steps of
            // 50 ms.
            assertTrue("waited 100 s", SystemClock.uptimeMillis() - from < 100000);
            advance(50);
        }
        // The result is always a multiple of 50 ms, which is why callers compare it with a 150 ms
        // tolerance.
        return SystemClock.uptimeMillis() - from;
    }

    /** AppLovin's answers to the loads of one format ("REWARDED", "INTER", "BANNER", "MREC"). */
    private static List<String> loads(String format, String outcome) {
        // Holds the log's lock while streaming it, so the filtered copy is taken in one piece.
        synchronized (AppLovinSdk.LOG) {
            // An empty outcome matches every answer of the format, loaded or failed; " loaded"
            // with its leading space is what loaded() counts.
            return AppLovinSdk.LOG.stream().filter(line -> line.startsWith("[AppLovin] " + format + " ")
                    && line.contains(outcome)).collect(Collectors.toList());
        }
    }

    private static int loaded(String format) {
        return loads(format, " loaded").size();
    }

    /** What the ads sent to the script side (the SDK's login strings left out). */
    private List<String> adScript() {
        // Login callbacks start with "SdkHelper." and come from the SDK rather than the ads, so
        // dropping them leaves only the ad callbacks whose order the tests compare.
        return script.stream().filter(js -> !js.startsWith("SdkHelper.")).collect(Collectors.toList());
    }

    /**
     * Each format is checked with none loaded at one checkpoint and exactly one a few hundred ms
     * later, which pins each delay inside that window; the order is rewarded, interstitial,
     * banner, then MREC.
     */
    @Test
    public void formatsLoadOnTheirDelaysOnceAppLovinIsInitialised() {
        start();
        advance(300);
        assertEquals(0, loaded("REWARDED"));
        advance(400);
        runUntil("the rewarded ad", () -> loaded("REWARDED") == 1);
        advance(3000);
        assertEquals(0, loaded("INTER"));
        advance(500);
        runUntil("the interstitial", () -> loaded("INTER") == 1);
        advance(3600);
        assertEquals(0, loaded("BANNER"));
        advance(400);
        // The banner always bids with Amazon first: the bid is won only with the app registered.
        assertEquals(List.of("[AppLovin] BANNER YOUR_BANNER_AD_UNIT_ID loaded with an Amazon bid DTBAdResponse[320x50 YOUR_AMAZON_BANNER_SLOT_ID]"),
                loads("BANNER", ""));
        // The MREC is due about 4 s after the banner, counted from the banner's checkpoint.
        advance(3600);
        assertEquals(0, loaded("MREC"));
        advance(400);
        assertEquals(1, loaded("MREC"));
    }

    @Test
    public void noAdLeavesOnlyTheRewardedAd() {
        // With noAd only the rewarded format is scheduled: 12 s more covers every other format's
        // delay, yet none of them loaded.
        GameConfig.noAd = true;
        start();
        advance(500);
        runUntil("the rewarded ad", () -> loaded("REWARDED") == 1);
        advance(12000);
        assertEquals(0, loaded("INTER") + loaded("BANNER") + loaded("MREC"));
    }

    @Test
    public void smallPhoneGetsNoMrec() {
        // The banner still loads once within 12 s, but the MREC, which is due by then on a normal
        // phone, is never loaded.
        GameConfig.isSmallPhone = true;
        start();
        advance(12000);
        assertEquals(1, loaded("BANNER"));
        assertEquals(0, loaded("MREC"));
    }

    @Test
    public void rewardedAdTellsTheScriptAndLoadsAgainAfterItHides() {
        start();
        advance(500);
        // The first rewarded load reports "1" to the script; clearing the list leaves only what
        // the show call triggers.
        awaitScript("window.loadAdState(\"1\");");
        script.clear();
        ApplovinManager.showRewardVideoAd(true);
        // Three callbacks in order: the reward, the hide notice, then the ready state from the
        // load started when the ad hid.
        runUntil("the next rewarded ad", () -> adScript().size() == 3);
        assertEquals(List.of("window.adCallback(\"RewardAd|1\");", "NativeBack.onFullScreenAdHiden()",
                "window.loadAdState(\"1\");"), adScript());
    }

    @Test
    public void interstitialShowsWhenReadyAndOtherwiseTellsTheScriptAndLoads() {
        start();
        advance(4000);
        runUntil("the interstitial", () -> loaded("INTER") == 1);
        // Cleared after the first interstitial loaded, so the list holds only what the two show
        // calls post.
        script.clear();
        ApplovinManager.showInterstitialAd();
        // Asked again at once: the next one has not loaded yet.
        ApplovinManager.showInterstitialAd();
        // Three loads in all: the one shown, plus one for each call, because the not-ready answer
        // also starts a load.
        runUntil("the next interstitials", () -> loaded("INTER") == 3 && ApplovinManager.isInterstitialReady());
        // The not-ready answer was posted while the first one was showing.
        assertEquals(List.of("window.adCallback(\"Interstitial|2\");", "window.adCallback(\"Interstitial|1\");",
                "NativeBack.onFullScreenAdHiden()"), adScript());
    }

    @Test
    public void bannerAndMrecShowAndHideOnTheContentView() {
        AppActivity game = start();
        advance(12000);
        // The ad views are picked from the content view's children in child order; the visibility
        // checks confirm the first is the banner.
        ViewGroup content = game.findViewById(android.R.id.content);
        List<View> ads = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MaxAdView) {
                ads.add(content.getChildAt(i));
            }
        }
        View banner = ads.get(0);
        View mrec = ads.get(1);
        // After 12 s both are loaded: the banner is shown and the MREC is kept invisible until
        // asked for.
        assertEquals(List.of(View.VISIBLE, View.INVISIBLE), List.of(banner.getVisibility(), mrec.getVisibility()));
        ApplovinManager.hideBannerAd();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        ApplovinManager.showBannerAd("BANNER");
        assertEquals(View.VISIBLE, banner.getVisibility());
        // setBannerAlpha works through visibility as well, so false makes the banner invisible.
        ApplovinManager.setBannerAlpha(false);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        ApplovinManager.setBannerAlpha(true);
        // Showing the MREC hides the banner even right after setBannerAlpha(true), and hiding the
        // MREC brings the banner back.
        ApplovinManager.showMercAd("MREC");
        assertEquals(List.of(View.INVISIBLE, View.VISIBLE), List.of(banner.getVisibility(), mrec.getVisibility()));
        ApplovinManager.hideMercAd();
        assertEquals(List.of(View.VISIBLE, View.INVISIBLE), List.of(banner.getVisibility(), mrec.getVisibility()));
    }

    @Test
    public void everyPaidImpressionReachesTheTrackers() {
        start();
        advance(12000);
        runUntil("the full-screen ads", () -> loaded("REWARDED") == 1 && loaded("INTER") == 1);
        // The count is taken before the shows, so only events the three shows add are counted
        // below.
        int appsFlyer = AppsFlyerLib.getInstance().loggedEventsForTest().size();
        ApplovinManager.showRewardVideoAd(true);
        ApplovinManager.showInterstitialAd();
        ApplovinManager.showMercAd("MREC");
        // One idle runs every callback the three show calls posted.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> formats = new ArrayList<>();
        // Copied first, so lines logged while looping cannot disturb the iteration.
        for (String line : new ArrayList<>(FirebaseAnalytics.LOG)) {
            if (line.startsWith("[FirebaseAnalytics] logEvent ad_impression {ad_format=")) {
                // Splitting on '=' or ',' makes element 1 the ad_format value; for example
                // "…{ad_format=banner, …" gives "banner".
                formats.add(line.split("[=,]")[1]);
            }
        }
        // The list is in log order, not in the order of the show calls; "merc" is the format name
        // as it is logged.
        assertEquals(List.of("banner", "merc", "reward", "interstitial"), formats);
        List<String> logged = AppsFlyerLib.getInstance().loggedEventsForTest();
        // Only events appended after the earlier count are checked, and three of them carry an
        // ad_type.
        assertEquals(3, logged.subList(appsFlyer, logged.size()).stream().filter(e -> e.contains("ad_type=")).count());
    }

    @Test
    public void bannerReloadsAfterItsIntervalAndSoonerAfterAFailure() throws Exception {
        start();
        // The first banner answer sets the starting point; the second comes 15 s later, which is
        // the interval set in defaults.
        advanceUntil(() -> loads("BANNER", "").size() == 1);
        assertEquals(15000, advanceUntil(() -> loads("BANNER", "").size() == 2), 150);
        // Once offline, the load at the regular 15 s interval fails, and the retry after that
        // failure comes 5 s later instead of 15.
        Device.setConnected(false);
        assertEquals(15000, advanceUntil(() -> loads("BANNER", "failed").size() == 1), 150);
        assertEquals(5000, advanceUntil(() -> loads("BANNER", "failed").size() == 2), 150);
    }

    @Test
    public void rewardedRetryDelayDoublesUpTo64Seconds() throws Exception {
        start();
        advance(500);
        runUntil("the rewarded ad", () -> loaded("REWARDED") == 1);
        Device.setConnected(false);
        // The load after it hides fails: no network.
        ApplovinManager.showRewardVideoAd(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loads("REWARDED", "failed").size());
        List<Long> retries = new ArrayList<>();
        // Failures 2 to 8 are timed one by one and rounded to whole seconds: the delay doubles
        // from 2 s and stays at 64 s once it gets there, giving 2, 4, 8, 16, 32, 64, 64.
        for (int failed = 2; failed <= 8; failed++) {
            // The lambda needs an effectively final copy of the loop counter.
            int count = failed;
            retries.add(Math.round(advanceUntil(() -> loads("REWARDED", "failed").size() == count) / 1000.0));
        }
        assertEquals(List.of(2L, 4L, 8L, 16L, 32L, 64L, 64L), retries);
    }
}
