package com.sf.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelvozo.GameTest;
import com.pelvozo.sdk.GameSdkBridge;
import com.sf.sdk.core.R;
import com.sf.sdk.util.CipherUtil;
import com.sf.sdk.util.PreferenceUtils;
import com.sf.server.SdkServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A failed init, in a process of its own: after any init has succeeded, a failed init log is only logged.
 */
public class InitFailureTest extends GameTest {

    @Test
    public void initFailsWhileTheServerIsDownAndNoLoginStarts() {
        // Stopped before launch, so every init request is refused.
        SdkServer.stop();
        // A cached init config this SDK can't read (its fields are missing), so init waits for the server.
        PreferenceUtils.putString("sf.init.config", CipherUtil.encrypt("{}"));
        launchGame();
        String message = RuntimeEnvironment.getApplication().getString(R.string.sf_error_network_error);
        runUntil("the init failure toast", () -> ShadowToast.showedToast(message));
        // No login event was reported and the game bridge holds no user data, so the failed init
        // stopped the login path.
        assertFalse(InitTest.logged("sdk_login_begin"));
        assertEquals("", GameSdkBridge.getUserDataString());
    }
}
