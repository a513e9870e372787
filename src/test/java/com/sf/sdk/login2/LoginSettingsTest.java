/*
 * Tests login paths that depend on the init config the local SdkServer hands out, which is set
 * before each test. restart launches the game, waits until SdkManager shows visitor login disabled
 * and custom mode enabled, and then logs out through the private GameSdkBridge.sdkLogout. It also
 * clears the script record, so loggedIn reads only calls made by the test itself.
 */
package com.sf.sdk.login2;

import static com.pelvozo.start.Host.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pelvozo.GameTest;
import com.pelvozo.sdk.GameSdkBridge;
import com.sf.sdk.SFPlatform;
import com.sf.sdk.core.R;
import com.sf.sdk.dialog.ConfirmDialog;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.session.SdkManager;
import com.sf.server.SdkServer;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Method;

/**
 * Logins that depend on the init config the server gives: visitor mode off (loginMode 1) and custom visitor
 * mode (visitorMode 2), in a process of its own. Each test starts, waits for that config and logs out first.
 */
public class LoginSettingsTest extends GameTest {
    private final SFPlatform sdk = SFPlatform.getInstance();

    @Before
    public void visitorModeOffAndCustomVisitors() throws Exception {
        // Set before the game is launched, so the server gives this config from the first init.
        SdkServer.setInitConfig("{\"loginMode\": 1, \"visitorMode\": 2}");
    }

    @Test
    public void loginWithVisitorModeOffSignsInWithPlayGames() throws Exception {
        AppActivity activity = restart();
        sdk.login(activity);
        // With visitor login disabled, a plain login must come back as account type 8.
        assertEquals(8, loggedIn().getInt("accountType"));
    }

    @Test
    public void guestSwitchingToAVisitorInCustomModeIsAskedFirstAndGetsANewVisitor() throws Exception {
        AppActivity activity = restart();
        // Switching to type 1 first logs in a guest, whose uid is compared with the visitor's
        // below.
        sdk.switchAccount(activity, 1);
        JSONObject guest = loggedIn();
        assertEquals(1, guest.getInt("accountType"));
        // The account cache keeps the last user's list until the guest's own has loaded after the login.
        runUntil("the guest's accounts", () -> SFPlatformImpl.getInstance().isOnlyDefaultAccount());

        sdk.switchAccount(activity, 1);
        // The second switch to type 1 must show a ConfirmDialog with the visitor text, and logs in
        // only once OK is clicked.
        ConfirmDialog dialog = awaitDialog(ConfirmDialog.class);
        assertTrue(texts(dialog).contains(activity.getString(R.string.sf_visitor_content)));
        dialog.findViewById(R.id.sf_confirm_ok).performClick();
        JSONObject visitor = loggedIn();
        assertEquals(1, visitor.getInt("accountType"));
        // A visitor id of its own, not the guest's device id.
        assertNotEquals(guest.getString("uid"), visitor.getString("uid"));
    }

    /** Starts the game, waits for its login and for the server's init config, then logs the game's user out. */
    private AppActivity restart() throws Exception {
        AppActivity activity = launchGame();
        awaitScript("SdkHelper.onLogin");
        // Both flags must reflect the server's config before logout, or the test would run under
        // the default settings.
        runUntil("the server's init config", () -> !SdkManager.getInstance().isVisitorLoginEnabled()
                && SdkManager.getInstance().isCustomModeEnabled());
        Method logout = GameSdkBridge.class.getDeclaredMethod("sdkLogout");
        logout.setAccessible(true);
        // Invoked by reflection because sdkLogout is private and static; null is the target of a
        // static call.
        logout.invoke(null);
        // Clearing the record drops the launch's own login call, so the next awaitScript finds the
        // test's login.
        script.clear();
        return activity;
    }

    /** The user of the next SdkHelper.onLoginSuccess. */
    private JSONObject loggedIn() throws Exception {
        String js = awaitScript("SdkHelper.onLoginSuccess(");
        script.clear();
        // Clearing after each read means a second loggedIn waits for a new login instead of
        // returning this one.
        return decoded(js);
    }
}
