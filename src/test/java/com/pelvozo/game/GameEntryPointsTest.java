/*
 * Checks what AppActivity hands to other parts besides the ad schedule: the login uid set as
 * AppLovin's user identifier, the activity lifecycle pausing and stopping the banner refresh, the
 * consent form, and the script's vibrate and putInt calls. The activity is built through
 * Robolectric's controller where it must be paused, resumed and destroyed, and through launchGame
 * otherwise.
 */
package com.pelvozo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.pelvozo.GameTest;
import com.pelvozo.game.ads.ConsentUtility;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * What AppActivity starts and hands on besides the ad formats: the user id and lifecycle for AppLovin, consent,
 * and the script side's vibration and stored ints.
 */
public class GameEntryPointsTest extends GameTest {

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Every banner answer counts as one load, whether it loaded or failed.
     */
    private static long bannerLoads() {
        return AppLovinSdk.LOG.stream().filter(line -> line.startsWith("[AppLovin] BANNER ")).count();
    }

    @Test
    public void loginUserIdReachesAppLovinAndTheLifecycleDrivesTheBanner() throws Exception {
        // Below 5 s the banner is refreshed by AppLovin itself, which the activity's lifecycle pauses.
        GameConfig.ad_refresh_interval = 3;
        AppLovinSdkSettings settings = AppLovinSdk.getInstance(RuntimeEnvironment.getApplication()).getSettings();
        // Cleared first, so a matching identifier can only come from this launch's login.
        settings.setUserIdentifier(null);
        AppLovinSdk.LOG.clear();
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        String login = awaitScript("SdkHelper.onLoginSuccess(");
        // decoded turns the login callback's argument into JSON, and its uid is what AppLovin must
        // receive.
        String uid = decoded(login).getString("uid");
        runUntil("the user id at AppLovin", () -> uid.equals(settings.getUserIdentifier()));

        runUntil("AppLovin to initialise", () -> AppLovinSdk.LOG.contains("[AppLovin] initialized"));
        // 18 s after initialisation, at the 3 s interval, allows exactly two banner loads.
        advance(8000 + 10000);
        assertEquals(2, bannerLoads());
        // While paused, no banner load happens in 30 s; after resume one more comes within 10 s;
        // once destroyed, none again.
        game.pause();
        advance(30000);
        assertEquals(2, bannerLoads());
        game.resume();
        advance(10000);
        assertEquals(3, bannerLoads());
        game.destroy();
        advance(30000);
        assertEquals(3, bannerLoads());
    }

    @Test
    public void consentFormIsShownWhenRequiredAndLoadedAgainAfterItIsDismissed() {
        ConsentForm.LOG.clear();
        AppActivity game = launchGame();
        // Consent is already OBTAINED when launch returns, and exactly one form was shown to get
        // it.
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, UserMessagingPlatform.getConsentInformation(game).getConsentStatus());
        assertEquals(1, ConsentForm.LOG.size());
        // A form is shown once at most: the one the privacy options show is the one loaded after the dismissal.
        ConsentUtility.presentForm();
        assertEquals(2, ConsentForm.LOG.size());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void scriptVibratesThePhoneAndStoresAnInt() {
        AppActivity game = launchGame();
        // The vibrator receives the first argument as the duration; the second argument is not
        // checked here.
        AppActivity.vibrate(200, 128);
        Vibrator vibrator = game.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        // Stored in the default shared preferences, which is where the test reads it back.
        GameStoreUtils.putInt("level", 3);
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(game).getInt("level", 0));
    }
}
