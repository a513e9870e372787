/*
 * Uses the Play Games stub directly through SnapshotsClient and PlayGamesService through its
 * listener, waiting with runUntil for each callback. Each test instance names its snapshot by
 * nanoTime, so saves from other tests can't collide with it. The sign-in failure switch is a
 * system property that clearProperties resets after every test.
 */
package com.sf.sdk.playgames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.pelvozo.GameTest;
import com.pelvozo.sdk.GameSdkBridge;
import com.pelvozo.start.Device;
import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.data.SFGameSnapshot;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;

/**
 * PlayGamesService: Play Games snapshots (conflicts, stored bytes) and re-authentication on reconnect. The
 * reconnect test is the only one here that launches the game: NetworkMonitor registers its network callback once
 * per process, while Robolectric gives each test a new ConnectivityManager.
 */
public class PlayGamesServiceTest extends GameTest {
    private final String name = "save-" + System.nanoTime();

    @After
    public void clearProperties() {
        System.clearProperty("stub.signin.fail");
    }

    @Test
    public void authenticatesAgainWhenTheNetworkReturns() throws Exception {
        // Makes the stub's sign-in fail during launch, so the first login leaves Play Games
        // unauthenticated.
        System.setProperty("stub.signin.fail", "true");
        Activity activity = launchGame();
        awaitScript("SdkHelper.onsnapshotIdUpdate(\"0\",");
        awaitScript("SdkHelper.onLoginSuccess(");
        // Cleared now, so the sign-in retried on reconnect can succeed.
        System.clearProperty("stub.signin.fail");
        // Offline, the cached user logs in and is marked to be refreshed on reconnect.
        Device.setConnected(false);
        // Cleared so that the onLoginSuccess awaited next is the offline login's.
        script.clear();
        GameSdkBridge.sdkLogin("1");
        awaitScript("SdkHelper.onLoginSuccess(");
        assertFalse(authenticated(activity));

        Device.setConnected(true);
        runUntil("Play Games authentication", () -> authenticated(activity));
    }

    @Test
    public void conflictKeepsTheNewestSnapshot() throws Exception {
        // A plain activity is enough here; this test uses the snapshot stub without launching the
        // game.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        // Both opens happen before either commit, so the two commits write competing versions of
        // one snapshot.
        Snapshot first = client.open(name, true, 3).getResult().getData();
        Snapshot second = client.open(name, true, 3).getResult().getData();
        commit(client, first, "older");
        // The pause gives the second commit a later time, so it is the newest.
        Thread.sleep(5);
        commit(client, second, "newer");

        assertArrayEquals("newer".getBytes(StandardCharsets.UTF_8), read(new PlayGamesService(activity)));
    }

    @Test
    public void snapshotBytesAreStoredAsBase64AndReadBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayGamesService service = new PlayGamesService(activity);
        // Includes 0, negative bytes and 127, all of which the Base64 round trip must keep
        // unchanged.
        byte[] bytes = {0, -1, 10, 'a', -128, 127};
        SFGameSnapshot[] written = new SFGameSnapshot[1];
        service.writeSnapshot(name, bytes, null, false, listener(written));
        runUntil("the write", () -> written[0] != null);

        Snapshot stored = PlayGames.getSnapshotsClient(activity).open(name, false, 3).getResult().getData();
        // The stub holds the unwrapped Base64 text of the bytes, not the raw bytes.
        assertArrayEquals(Base64.encode(bytes, Base64.NO_WRAP), stored.getSnapshotContents().readFully());
        // Closed so that the service's read can open the same snapshot again.
        PlayGames.getSnapshotsClient(activity).discardAndClose(stored);
        assertArrayEquals(bytes, read(service));
        // The read closes the snapshot it opened.
        assertFalse(SnapshotsClient.isOpenForTest(name));
    }

    private static boolean authenticated(Activity activity) {
        return PlayGames.getGamesSignInClient(activity).isAuthenticated().getResult().isAuthenticated();
    }

    private static void commit(SnapshotsClient client, Snapshot snapshot, String text) {
        // Written in the same Base64 form the service stores, so the service's read decodes it.
        snapshot.getSnapshotContents().writeBytes(Base64.encode(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        client.commitAndClose(snapshot, new SnapshotMetadataChange.Builder().build());
    }

    private byte[] read(PlayGamesService service) {
        SFGameSnapshot[] read = new SFGameSnapshot[1];
        service.readSnapshots(name, false, listener(read));
        // Waits for the listener to fill the holder; onFailed throws, so a failed read fails the
        // test.
        runUntil("the read", () -> read[0] != null);
        return read[0].getSnapshotData();
    }

    /**
     * A one-slot array lets the anonymous listener hand its result back to the caller.
     */
    private static SFRequestResultListener<SFGameSnapshot> listener(SFGameSnapshot[] result) {
        return new SFRequestResultListener<SFGameSnapshot>() {
            @Override
            public void onSuccess(SFGameSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onFailed(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        };
    }
}
