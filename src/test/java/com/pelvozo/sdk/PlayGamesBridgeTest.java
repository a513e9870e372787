/*
 * Exercises GameSdkBridge's Play Games sign-in, snapshot saves, server cloud saves and
 * leaderboards through the strings it sends to the script. Sign-in is steered by system
 * properties: stub.user.id names the player and stub.signin.fail makes sign-in fail. Each test
 * sets a unique player before it runs and clears both properties after, so one test's saves and
 * scores never meet another's. Sign-in sends onsnapshotIdUpdate before the save is read and
 * onReadSnapshotResult follows. Reads carry a URL-encoded JSON wrapper whose userId, snapshotId
 * and userData the tests decode.
 */
package com.pelvozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.pelvozo.GameTest;
import com.sf.server.SdkServer;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Play Games sign-in, Play Games and server cloud saves, and leaderboards, as the script side drives them
 * through GameSdkBridge. Each test signs in as a player of its own.
 */
public class PlayGamesBridgeTest extends GameTest {
    /**
     * nanoTime makes the id differ for each test, as JUnit creates a new instance for every test
     * method.
     */
    private final String player = "player-" + System.nanoTime();

    @Before
    public void setPlayer() {
        System.setProperty("stub.user.id", player);
    }

    @After
    public void clearProperties() {
        System.clearProperty("stub.user.id");
        // Cleared after every test, so a test that fails midway cannot leave sign-in failing for
        // the next one.
        System.clearProperty("stub.signin.fail");
    }

    @Test
    public void signInAtStartSendsThePlayerIdThenReadsTheSave() {
        launchGame();
        String update = awaitScript("SdkHelper.onsnapshotIdUpdate(");
        String read = awaitScript("SdkHelper.onReadSnapshotResult(");
        assertEquals("SdkHelper.onsnapshotIdUpdate(\"1\",\"" + player + "\");", update);
        // Signed in: "1" with the player id; the save read after it is empty for a new player.
        assertEquals("SdkHelper.onReadSnapshotResult(\"" + player + "\",\"1\",\"\");", read);
        // The player id must reach the script before the save is read.
        assertTrue(script.indexOf(update) < script.indexOf(read));
    }

    @Test
    public void failedSignInSendsZeroAndShowLeaderboardSignsInInstead() {
        System.setProperty("stub.signin.fail", "true");
        AppActivity activity = launchGame();
        // A failed sign-in sends "0" with an empty id, then a read with status "0".
        assertEquals("SdkHelper.onsnapshotIdUpdate(\"0\",\"\");", awaitScript("SdkHelper.onsnapshotIdUpdate("));
        awaitScript("SdkHelper.onReadSnapshotResult(\"\",\"0\",");
        // Written while signed out; the last assertion checks that no save exists under an empty
        // id.
        GameSdkBridge.writeSnapshot("lost", "dropped");

        System.clearProperty("stub.signin.fail");
        script.clear();
        // Asking for a board while signed out signs in instead: the sign-in callbacks arrive and
        // no activity is started for a result.
        GameSdkBridge.showLeaderboard("board");
        assertEquals("SdkHelper.onsnapshotIdUpdate(\"1\",\"" + player + "\");", awaitScript("SdkHelper.onsnapshotIdUpdate("));
        awaitScript("SdkHelper.onReadSnapshotResult(\"" + player + "\",\"1\",");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(PlayGames.getSnapshotsClient(activity).open("", false, 3).isSuccessful());
    }

    @Test
    public void writtenSnapshotIsReadBackWrappedAndDeleted() throws Exception {
        AppActivity activity = launchGame();
        awaitScript("SdkHelper.onReadSnapshotResult(\"" + player + "\",\"1\",");
        GameSdkBridge.writeSnapshot("level=7", "after level 7");
        SnapshotsClient saves = PlayGames.getSnapshotsClient(activity);
        runUntil("the save to be committed",
                () -> saves.open(player, false, 3).getResult().getData().getSnapshotContents().readFully().length > 0);

        script.clear();
        // A second launch signs in again and reads the committed save back from Play Games.
        launchGame();
        String read = awaitScript("SdkHelper.onReadSnapshotResult(");
        // Split on quotes, element 5 is the third argument, the encoded payload: [0] prefix, [1]
        // player, [3] "1", [5] payload.
        JSONObject wrapper = new JSONObject(URLDecoder.decode(read.split("\"")[5], StandardCharsets.UTF_8));
        // userId in the wrapper is the SDK's uid, not the Play Games player id.
        assertEquals(new JSONObject(GameSdkBridge.getUserDataString()).getString("uid"), wrapper.getString("userId"));
        assertEquals(player, wrapper.getString("snapshotId"));
        assertEquals("level=7", wrapper.getString("userData"));
        assertEquals(player, GameSdkBridge.getSnapshotId());
        script.clear();
        GameSdkBridge.querySnapshotData();
        // querySnapshotData answers with the same string as the read at launch.
        assertEquals(read, awaitScript("SdkHelper.onReadSnapshotResult("));

        GameSdkBridge.deleteSnapshot();
        // A deleted save no longer opens.
        runUntil("the save to be deleted", () -> !saves.open(player, false, 3).isSuccessful());
    }

    @Test
    public void serverCloudSaveIsKeyedByTheSdkUid() throws Exception {
        launchGame();
        awaitScript("SdkHelper.onReadServeCloudResult(\"1\",");
        String uid = new JSONObject(GameSdkBridge.getUserDataString()).getString("uid");
        GameSdkBridge.writeServerCloud("coins=5", "server tip");
        // The server keeps the save under the SDK uid, which is used for both keys of
        // SdkServer.snapshot.
        runUntil("the server to keep the save", () -> SdkServer.snapshot(uid, uid) != null);

        script.clear();
        GameSdkBridge.readServerCloudData();
        String read = awaitScript("SdkHelper.onReadServeCloudResult(\"1\",");
        // Here the payload is element 3, because this callback has only a status and the payload.
        JSONObject wrapper = new JSONObject(URLDecoder.decode(read.split("\"")[3], StandardCharsets.UTF_8));
        assertEquals(uid, wrapper.getString("userId"));
        assertEquals("coins=5", wrapper.getString("userData"));
        script.clear();
        GameSdkBridge.queryServeCloudData();
        assertEquals(read, awaitScript("SdkHelper.onReadServeCloudResult("));

        GameSdkBridge.deleteServerCloud();
        runUntil("the server to drop the save", () -> SdkServer.snapshot(uid, uid) == null);
    }

    @Test
    public void submittedScoreReachesTheLeaderboardShownForResult9004() {
        AppActivity activity = launchGame();
        awaitScript("SdkHelper.onsnapshotIdUpdate(\"1\",");
        String board = "board-" + player;
        // The score is submitted first, so the board intent started with request code 9004 carries
        // both the board id and the 120.
        GameSdkBridge.submitLeaderboardsData(board, 120);
        GameSdkBridge.showLeaderboard(board);
        ShadowActivity.IntentForResult[] shown = new ShadowActivity.IntentForResult[1];
        runUntil("the leaderboard", () -> (shown[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(9004, shown[0].requestCode);
        assertEquals(board, shown[0].intent.getStringExtra("leaderboard_id"));
        assertEquals(120, shown[0].intent.getLongExtra("score", 0));
    }
}
