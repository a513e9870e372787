package com.sf.sdk.platform;

import static org.junit.Assert.assertEquals;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvozo.GameTest;
import com.sf.sdk.session2.DomainConfig;
import com.sf.sdk.settings.LoginConfig;

import org.json.JSONObject;
import org.junit.Test;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * SDK init on the first start of this process, and where init takes its domains and init config from.
 * The SDK keeps its state for the process, so no other test here starts the game.
 */
public class InitTest extends GameTest {

    @Test
    public void initLoadsRouteMapConfigAndLogThenTheGameLogsIn() {
        launchGame();
        // The game's onInitSuccess starts its login, which needs the registered login plugins.
        awaitScript("SdkHelper.onLoginSuccess(");
        runUntil("the route map, init config and init log", () -> logged("sdk_domain_config")
                && logged("sdk_init_config") && logged("sdk_init_log"));
    }

    @Test
    public void cachedDomainsAndInitConfigComeBeforeThePackagedOnes() throws Exception {
        DomainConfig packaged = SdkHelper.loadDomainConfig();
        assertEquals("local", packaged.getId());
        assertEquals(1, SdkHelper.loadInitConfig().getProtocolState());

        DomainConfig cached = new DomainConfig("cached", packaged.getUrl());
        cached.setDomains(packaged.getDomains());
        SdkHelper.saveDomainConfig(cached);
        SdkHelper.saveInitConfig(new LoginConfig(SdkHelper.loadInitConfig().toJson().put("protocolState", 0)));

        assertEquals("cached", SdkHelper.loadDomainConfig().getId());
        assertEquals(0, SdkHelper.loadInitConfig().getProtocolState());
    }

    /** Whether the SDK reported the event (its analytics reach the Firebase stand-in). */
    static boolean logged(String event) {
        synchronized (FirebaseAnalytics.LOG) {
            return FirebaseAnalytics.LOG.stream().anyMatch(line -> line.startsWith("[FirebaseAnalytics] logEvent " + event + " "));
        }
    }

    /** The user a SdkHelper.onLoginSuccess("...") string carries. */
    static JSONObject loginUser(String js) throws Exception {
        return new JSONObject(URLDecoder.decode(js.substring(js.indexOf('"') + 1, js.lastIndexOf('"')), StandardCharsets.UTF_8));
    }
}
