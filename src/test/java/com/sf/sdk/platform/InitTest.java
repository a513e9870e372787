/*
 * Drives init through the game launch and through the SdkHelper config store, and checks the
 * result by counting analytics events in FirebaseAnalytics.LOG. That log is shared by the whole
 * process, so tests take counts before a launch and compare them after, instead of asking whether
 * an event exists. The cache test edits the two preference entries directly and removes them
 * before and after, so every other start reads the packaged configs.
 */
package com.sf.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvozo.GameTest;
import com.sf.sdk.core.R;
import com.sf.sdk.dialog.ProtocolDialog;
import com.sf.sdk.domain.DomainManager;
import com.sf.sdk.session2.DomainConfig;
import com.sf.sdk.settings.LoginConfig;
import com.sf.sdk.util.PreferenceUtils;
import com.sf.server.SdkServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SDK init and what rests on it: where init takes its domains and init config from, the route map, the privacy
 * agreement and the automatic login. The SDK keeps its state for the process, so a start after the first one
 * here only replays the end of init (as a game activity started again in the same process does); the tests run
 * in name order, so that initLoads... makes the first start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InitTest extends GameTest {

    @Test
    public void initLoadsRouteMapConfigAndLogThenTheGameLogsIn() {
        // Baselines: the log keeps events from earlier launches in this process, so only a rise
        // past these counts shows this launch's requests.
        long domains = count("sdk_domain_config");
        long configs = count("sdk_init_config");
        long logs = count("sdk_init_log");
        launchGame();
        // Whichever test starts the game first in this process runs the whole init.
        // The game's onInitSuccess starts its login, which needs the registered login plugins.
        awaitScript("SdkHelper.onLoginSuccess(");
        // Polled, since the three requests need not have finished by the time the login reaches
        // the script.
        runUntil("this launch's route map, init config and init log", () -> count("sdk_domain_config") > domains
                && count("sdk_init_config") > configs && count("sdk_init_log") > logs);
    }

    @Test
    public void cachedDomainsAndInitConfigComeBeforeThePackagedOnes() throws Exception {
        // The SDK keeps its preferences object for the process, so other tests' caches go first (and ours after).
        clearCachedConfigs();
        // With both preference keys removed, loading falls back to the packaged configs, whose id
        // is "local" and whose protocolState is 1.
        DomainConfig packaged = SdkHelper.loadDomainConfig();
        assertEquals("local", packaged.getId());
        assertEquals(1, SdkHelper.loadInitConfig().getProtocolState());

        // Same url and domains as the packaged config, so only the id tells which of the two
        // loadDomainConfig returned.
        DomainConfig cached = new DomainConfig("cached", packaged.getUrl());
        cached.setDomains(packaged.getDomains());
        SdkHelper.saveDomainConfig(cached);
        // protocolState 0 marks this saved init config apart from the packaged one, which has 1.
        SdkHelper.saveInitConfig(new LoginConfig(SdkHelper.loadInitConfig().toJson().put("protocolState", 0)));

        assertEquals("cached", SdkHelper.loadDomainConfig().getId());
        assertEquals(0, SdkHelper.loadInitConfig().getProtocolState());
        // A config with no social login types is saved with the key, so it reloads.
        SdkHelper.saveInitConfig(new LoginConfig(SdkHelper.loadInitConfig().toJson().put("socialLoginTypes", "")));
        assertEquals(0, SdkHelper.loadInitConfig().getProtocolState());
        // Removed again, so later starts in this process read the packaged configs.
        clearCachedConfigs();
    }

    private static void clearCachedConfigs() {
        PreferenceUtils.remove("sf.domain.config");
        PreferenceUtils.remove("sf.init.config");
    }

    @Test
    public void privacyAgreementShowsBothLinksUntilAgreed() {
        launchGame();
        ProtocolDialog dialog = awaitDialog(ProtocolDialog.class);
        TextView desc = dialog.findViewById(R.id.sf_protocol_desc);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearNextStartedActivities();
        // Clicks every link in the agreement text. The test expects each click to start a browser
        // activity.
        for (ClickableSpan link : ((Spanned) desc.getText()).getSpans(0, desc.length(), ClickableSpan.class)) {
            link.onClick(desc);
        }
        Set<String> opened = new HashSet<>();
        // Drains every started activity and keeps only the URL paths, so the order of the links
        // doesn't matter.
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
            opened.add(intent.getData().getPath());
        }
        assertEquals(Set.of("/protocol/user", "/protocol/privacy"), opened);

        dialog.findViewById(R.id.sf_protocol_agree).performClick();
        // Cleared so that the onLoginSuccess awaited below is the second launch's, not the
        // first's.
        script.clear();
        launchGame();
        // The next start has done its privacy check once the game is logged in again.
        awaitScript("SdkHelper.onLoginSuccess(");
        // The agreement given above keeps a ProtocolDialog from showing on this start.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProtocolDialog && d.isShowing()));
    }

    @Test
    public void routeMapIsRequestedAgainAfterEveryRequestFailed() throws Exception {
        launchGame();
        awaitScript("SdkHelper.onLoginSuccess(");
        runUntil("init's route map", () -> logged("sdk_domain_config"));
        long before = count("sdk_domain_config");

        // With the server stopped, the route map request made below fails and logs
        // sdk_domain_config_failed.
        SdkServer.stop();
        // A waiting init's consumer, as DomainConfigTask gives when it has no domains yet.
        List<Object> delivered = new ArrayList<>();
        DomainManager.init(delivered::add);
        runUntil("the route map to fail", () -> logged("sdk_domain_config_failed"));
        SdkServer.start(RuntimeEnvironment.getApplication());
        // Asks for the route map again now that every earlier request has failed; the count must
        // rise past the one taken before the stop.
        DomainManager.ensureLoaded();
        runUntil("the route map again", () -> count("sdk_domain_config") > before);
        // Exactly one value reached the waiting consumer across both the failure and the retry.
        assertEquals(1, delivered.size());
    }

    /** Whether the SDK reported the event (its analytics reach the Firebase stand-in). */
    static boolean logged(String event) {
        return count(event) > 0;
    }

    private static long count(String event) {
        // Holds the list's lock while streaming it, as every reader of LOG here does, so lines
        // appended from other threads can't interleave with the read.
        synchronized (FirebaseAnalytics.LOG) {
            // The trailing space matches the event name exactly, so counting sdk_domain_config
            // skips sdk_domain_config_failed lines.
            return FirebaseAnalytics.LOG.stream().filter(line -> line.startsWith("[FirebaseAnalytics] logEvent " + event + " ")).count();
        }
    }
}
