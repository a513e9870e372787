/*
 * Starts the game with the device offline and checks three things in turn. The network-error
 * dialog appears, init and the game's login run without reaching the server, and init's log and
 * config requests go out once the network returns.
 */
package com.sf.sdk.platform;

import static com.pelvozo.start.Host.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvozo.GameTest;
import com.pelvozo.start.Device;
import com.sf.sdk.core.R;
import com.sf.sdk.dialog.ConfirmDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * A start without network, in a process of its own (only the first init of a process looks at the network).
 */
public class OfflineStartTest extends GameTest {

    @Test
    public void offlineStartShowsTheNetworkErrorAndRetriesInitOnline() throws Exception {
        Device.setConnected(false);
        launchGame();
        ConfirmDialog dialog = awaitDialog(ConfirmDialog.class);
        assertTrue(texts(dialog).contains(RuntimeEnvironment.getApplication().getString(R.string.sf_error_network_error)));
        // The packaged init config completes init offline; the game's login follows and can't reach the server.
        awaitScript("SdkHelper.onLoginFailed(");
        // Neither init request was reported while the device was offline.
        assertFalse(InitTest.logged("sdk_init_log") || InitTest.logged("sdk_init_config"));

        Device.setConnected(true);
        runUntil("the init log and init config", () -> InitTest.logged("sdk_init_log") && InitTest.logged("sdk_init_config"));
    }
}
