/*
 * Exercises login, account switching, linking, logout, token refresh and profile queries, each
 * started the way the game starts it, against the local server and sign-in classes. Before each
 * test, newUsers empties the SDK's user store and sets a fresh visitor id and player id. next()
 * walks the script record from the position in read, so each call consumes the strings it passes.
 * The sign-in screen is answered through Robolectric's activity shadow, which decides whether a
 * Google login succeeds or is cancelled.
 */
package com.sf.sdk.login2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pelvozo.GameTest;
import com.pelvozo.sdk.GameSdkBridge;
import com.sf.sdk.SFPlatform;
import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.core.R;
import com.sf.sdk.data.SFAccount;
import com.sf.sdk.data.SFProfile;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.util.DeviceIdUtils;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Login, switching and linking accounts, logout, token refresh and profile, each started as the game starts it
 * (GameSdkBridge from the script side, else SFPlatform) against the server and sign-in stand-ins.
 */
public class LoginTest extends GameTest {
    /**
     * Matches both SdkHelper.onLoginSuccess and SdkHelper.onLoginFailed, so next(LOGIN) returns
     * whichever comes first.
     */
    private static final String LOGIN = "SdkHelper.onLogin";
    private final SFPlatform sdk = SFPlatform.getInstance();
    /** Script strings already taken by next(). */
    private int read;
    private String playerId;

    @Before
    public void newUsers() {
        // The SDK's store outlives a test (it keeps the first test's preferences): no user or record is kept.
        UserStore.clearLoginCache();
        UserStore.clearLoginRecords();
        // A visitor and a Google/Facebook/Play Games user of their own, so no test sees another's links.
        playerId = "player-" + UUID.randomUUID();
        DeviceIdUtils.saveVisitorId("visitor-" + UUID.randomUUID());
        // The id the sign-in classes report for the player; queryProfile must return it as the
        // account id.
        System.setProperty("stub.user.id", playerId);
    }

    @Test
    public void startLogsInAsVisitorAndNextStartRefreshesTheCachedUser() throws Exception {
        launchGame();
        JSONObject visitor = user(next(LOGIN));
        assertEquals(1, visitor.getInt("accountType"));
        // The token is captured before the second launch, so the wait below sees the refresh that
        // launch causes.
        String token = UserStore.getLoginUser().getToken();

        launchGame();
        // The second launch logs in the cached visitor again with the same uid, and refreshes its
        // token afterwards.
        assertEquals(visitor.getString("uid"), user(next(LOGIN)).getString("uid"));
        runUntil("the token refresh", () -> !token.equals(UserStore.getLoginUser().getToken()));
    }

    @Test
    public void cachedUserWithARefusedTokenIsLoggedOut() throws Exception {
        // A large expiry makes the cached user look valid, so the game logs it in and then has its
        // "refused" token rejected.
        UserStore.saveLoginUser(cachedUser(2592000));
        launchGame();
        assertEquals("100999", user(next(LOGIN)).getString("uid"));
        // The logout is seen through GameSdkBridge's user data becoming empty, and the stored user
        // is gone as well.
        runUntil("the logout", () -> GameSdkBridge.getUserDataString().isEmpty());
        assertNull(UserStore.getLoginUser());
    }

    @Test
    public void cachedUserWithAnExpiredTokenLogsInAgain() throws Exception {
        // An expiry of 30 counts as expired here, so the cached uid is never used and a new
        // visitor logs in.
        UserStore.saveLoginUser(cachedUser(30));
        launchGame();
        JSONObject user = user(next(LOGIN));
        assertNotEquals("100999", user.getString("uid"));
        assertEquals(1, user.getInt("accountType"));
    }

    @Test
    public void refreshUserGivesANewToken() throws Exception {
        launchGame();
        next(LOGIN);
        String token = UserStore.getLoginUser().getToken();
        SFUser[] refreshed = new SFUser[1];
        sdk.refreshUser(listener(refreshed));
        runUntil("the refreshed user", () -> refreshed[0] != null);
        // The refreshed token must differ from the old one and must also replace the one in the
        // store.
        assertNotEquals(token, refreshed[0].getToken());
        assertEquals(refreshed[0].getToken(), UserStore.getLoginUser().getToken());
    }

    @Test
    public void switchAccountLogsInWithEachChannelAndRefusesAnUnknownType() throws Exception {
        AppActivity activity = launchGame();
        next(LOGIN);
        // Type 3 opens Google's sign-in screen, which must be answered; types 4 and 8 log in
        // without one.
        sdk.switchAccount(activity, 3);
        answerSignIn(activity, signInScreen(activity), true);
        JSONObject google = user(next(LOGIN));
        assertEquals(3, google.getInt("accountType"));
        sdk.switchAccount(activity, 4);
        assertEquals(4, user(next(LOGIN)).getInt("accountType"));
        sdk.loginAccount(activity, 8);
        assertEquals(8, user(next(LOGIN)).getInt("accountType"));
        sdk.switchAccount(activity, 2);
        // An unsupported type fails with exactly this message.
        assertEquals("SdkHelper.onLoginFailed(\"This login type is not supported.\");", next(LOGIN));
    }

    @Test
    public void loginWithinThreeSecondsOfAnotherIsDroppedAndACancelledSignInFails() {
        AppActivity activity = launchGame();
        next(LOGIN);
        sdk.switchAccount(activity, 3);
        IntentForResult screen = signInScreen(activity);
        // A second switch right after the first is dropped, so no second sign-in screen is
        // started.
        sdk.switchAccount(activity, 3);
        assertNull("a second sign-in screen", shadowOf(activity).getNextStartedActivityForResult());
        // After 3 s of main-looper time another switch is accepted again and opens a new screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        sdk.switchAccount(activity, 3);
        assertNotNull(signInScreen(activity));
        // Cancelling the first screen gives "Login canceled." even though a later screen is open.
        answerSignIn(activity, screen, false);
        assertEquals("SdkHelper.onLoginFailed(\"Login canceled.\");", next(LOGIN));
    }

    @Test
    public void loginFailureMessageReachesTheScriptAsSent() {
        launchGame();
        next(LOGIN);
        SFPlatformImpl.getInstance().onLoginFailed(1, 5000, "Account \"guest\" is locked.\nTry again later.");
        // Quotes and the newline must reach the script escaped, as \" and \n inside the string
        // argument.
        assertEquals("SdkHelper.onLoginFailed(\"Account \\\"guest\\\" is locked.\\nTry again later.\");", next(LOGIN));
    }

    @Test
    public void linkAccountLinksEachChannelAndToastsAnAccountLinkedElsewhere() throws Exception {
        AppActivity activity = launchGame();
        next(LOGIN);
        // The bridge's linkAccount and the links of types 3 and 4 each replace the current user;
        // afterwards the account list must hold types 1, 3, 4 and 8.
        bridge("linkAccount");
        awaitLink();
        sdk.linkAccount(activity, 3);
        answerSignIn(activity, signInScreen(activity), true);
        awaitLink();
        sdk.linkAccount(activity, 4);
        awaitLink();
        assertEquals(Set.of(1, 3, 4, 8), linkedTypes());

        // The device's own visitor links the Play Games account linked above.
        sdk.switchAccount(activity, 1);
        next(LOGIN);
        sdk.linkAccount(activity, 8);
        String message = activity.getString(R.string.sf_error_1023);
        runUntil("the 1023 toast", () -> ShadowToast.showedToast(message));
    }

    @Test
    public void logoutClearsTheUser() throws Exception {
        launchGame();
        next(LOGIN);
        bridge("sdkLogout");
        // After the bridge's logout the script-side user data, the current user and the stored
        // user are all empty.
        assertEquals("", GameSdkBridge.getUserDataString());
        assertNull(SFPlatformImpl.getInstance().getCurrentUser());
        assertNull(UserStore.getLoginUser());
    }

    @Test
    public void queryProfileGivesThePlayGamesPlayer() {
        AppActivity activity = launchGame();
        next(LOGIN);
        SFProfile[] profile = new SFProfile[1];
        sdk.queryProfile(activity, listener(profile));
        runUntil("the profile", () -> profile[0] != null);
        // The profile comes from the Play Games player: type 8, the id set in newUsers and the
        // name "Player One".
        assertEquals(8, profile[0].getAccountType());
        assertEquals(playerId, profile[0].getAccountId());
        assertEquals("Player One", profile[0].getName());
    }

    /** Waits for the next script string (after those already taken) that starts with prefix. */
    private String next(String prefix) {
        String[] found = new String[1];
        runUntil(prefix, () -> {
            // Every string read is consumed, including ones that do not start with prefix, so a
            // later next() never sees a string skipped here.
            while (found[0] == null && read < script.size()) {
                String js = script.get(read++);
                found[0] = js.startsWith(prefix) ? js : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The user the game was given by SdkHelper.onLoginSuccess. */
    private static JSONObject user(String js) throws Exception {
        // A failure call such as onLoginFailed fails here, with the script string as the assertion
        // message.
        assertTrue(js, js.startsWith("SdkHelper.onLoginSuccess("));
        return decoded(js);
    }

    private static SFUser cachedUser(long expiredTime) {
        SFUser user = new SFUser();
        user.setUid("100999");
        user.setToken("refused");
        user.setAccountType(1);
        user.setExpiredTime(expiredTime);
        return user;
    }

    /** Calls a GameSdkBridge method as the script side does. */
    private static void bridge(String name) throws Exception {
        // Looks up a no-argument static method by name and invokes it with a null target, reaching
        // private bridge methods.
        Method method = GameSdkBridge.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null);
    }

    private static IntentForResult signInScreen(Activity activity) {
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Fails when no activity was started for a result, that is, when the sign-in screen never
        // opened.
        assertNotNull("Google's sign-in screen", screen);
        return screen;
    }

    /** Google's sign-in screen returns: the user signed in, or backed out. */
    private static void answerSignIn(Activity activity, IntentForResult screen, boolean signedIn) {
        // A sign-in returns RESULT_OK with an empty Intent; a cancel returns RESULT_CANCELED with
        // no data.
        shadowOf(activity).receiveResult(screen.intent, signedIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                signedIn ? new Intent() : null);
    }

    /** Waits for a link to succeed: the linked user becomes the current one. */
    private void awaitLink() {
        SFUser before = SFPlatformImpl.getInstance().getCurrentUser();
        // Compares by reference, so the wait ends only when the link puts a different user object
        // in place.
        runUntil("the link", () -> SFPlatformImpl.getInstance().getCurrentUser() != before);
    }

    private Set<Integer> linkedTypes() {
        Set<Integer> types = new TreeSet<>();
        // A one-element array lets the callback lambda hand the list out of its scope.
        List<SFAccount>[] accounts = new List[1];
        SFPlatformImpl.getInstance().loadAccounts(list -> accounts[0] = list);
        runUntil("the linked accounts", () -> accounts[0] != null);
        accounts[0].forEach(account -> types.add(account.getAccountType()));
        return types;
    }

    private static <T> SFRequestResultListener<T> listener(T[] result) {
        return new SFRequestResultListener<T>() {
            @Override
            public void onSuccess(T value) {
                result[0] = value;
            }

            @Override
            public void onFailed(int code, String message) {
                // Any failure throws an AssertionError from inside the callback instead of leaving
                // result empty until runUntil gives up.
                throw new AssertionError(code + " " + message);
            }
        };
    }
}
