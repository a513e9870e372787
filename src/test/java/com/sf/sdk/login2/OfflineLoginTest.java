/*
 * Starts the game online to cache a login, then restarts it with the device disconnected and
 * checks that the offline login is kept as a local record named by the user's uid. Once the
 * connection returns, it waits until the server has received that uid in its loginLogs and the
 * local records are gone.
 */
package com.sf.sdk.login2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvozo.GameTest;
import com.pelvozo.start.Device;
import com.sf.server.SdkServer;

import org.junit.Test;

/**
 * Login records of an offline start, in a process of its own (the SDK hears the network of its first test only).
 */
public class OfflineLoginTest extends GameTest {

    @Test
    public void loginRecordsKeptOfflineAreUploadedWhenTheNetworkReturns() throws Exception {
        launchGame();
        awaitScript("SdkHelper.onLoginSuccess(");
        String uid = UserStore.getLoginUser().getUid();
        Device.setConnected(false);
        // Clearing the captured script makes the next awaitScript wait for the second login
        // instead of matching the first.
        script.clear();
        launchGame();
        awaitScript("SdkHelper.onLoginSuccess(");
        assertEquals(uid, UserStore.getLoginRecords().get(0).getName());
        Device.setConnected(true);
        runUntil("the upload", () -> uploaded(uid));
        assertNull(UserStore.getLoginRecords());
    }

    private static boolean uploaded(String uid) {
        try {
            // The uid is matched inside quotes, so a longer id that merely contains it does not
            // count as uploaded.
            return SdkServer.received("loginLogs").toString().contains("\"" + uid + "\"");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
