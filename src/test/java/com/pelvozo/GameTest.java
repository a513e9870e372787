/*
 * Base class for Robolectric tests that drive the whole game. Before each test it starts SdkServer
 * on the test application, marks Device as connected and clears strings the script bridge already
 * holds. Tests launch AppActivity and poll with runUntil, which idles the main looper, moves new
 * script strings into script and checks a condition. flushUntil also advances the clock, and
 * awaitScript, awaitDialog and decoded read what the game sent or showed.
 */
package com.pelvozo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.pelvozo.start.Device;
import com.sf.server.SdkServer;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: the phone is online, the server stand-in is up, and launchGame starts AppActivity directly,
 * without the splash. Each test class runs in its own JVM (surefire), since the SDK keeps its state in singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /** Every string the game sent to the script side during this test, oldest first. */
    protected final List<String> script = new ArrayList<>();

    @Before
    public void startDevice() throws Exception {
        SdkServer.start(RuntimeEnvironment.getApplication());
        Device.setConnected(true);
        // The result is thrown away, so script starts with only this test's strings.
        Cocos2dxJavascriptJavaBridge.takeEvaluated();
    }

    protected AppActivity launchGame() {
        // setup takes the activity through create, start and resume, so onCreate's SDK and ad
        // inits run.
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Lets the app run (main looper and worker threads) until the condition holds, or fails after ten seconds. */
    protected void runUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs only the main looper's due tasks; worker threads run on their own, hence
            // the sleep between polls.
            shadowOf(Looper.getMainLooper()).idle();
            // Each poll moves newly evaluated strings into script, so conditions and failure
            // messages see them in order.
            script.addAll(Cocos2dxJavascriptJavaBridge.takeEvaluated());
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // The message lists every script string seen, to show what arrived instead.
                fail("timed out waiting for " + what + "; script side got " + script);
            }
            try {
                // Twenty ms per round gives worker threads time, so ten seconds allow about 500
                // polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the clock run a second at a time (the SDK's pipeline posts every 15 s) until the condition holds. */
    protected void flushUntil(String what, BooleanSupplier condition) {
        runUntil(what, () -> {
            // Each poll advances the looper clock one second, so a 15 s post fires after about 15
            // polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    /** Waits for a script string that starts with the prefix and returns it. */
    protected String awaitScript(String prefix) {
        // A one-element array because the lambda can only capture effectively final locals.
        String[] found = new String[1];
        runUntil(prefix, () -> {
            for (String js : script) {
                if (js.startsWith(prefix)) {
                    found[0] = js;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The JSON a script call carries, URI-decoded. */
    protected static JSONObject decoded(String js) throws JSONException {
        // Takes the text between the first and last double quote: for
        // window.f("%7B%22a%22%3A1%7D") it returns {"a":1}.
        return new JSONObject(URLDecoder.decode(js.substring(js.indexOf('"') + 1, js.lastIndexOf('"')), StandardCharsets.UTF_8));
    }

    /** Waits for a shown dialog of the given class and returns it. */
    protected <T extends Dialog> T awaitDialog(Class<T> type) {
        Object[] found = new Object[1];
        runUntil(type.getSimpleName(), () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // isShowing skips dialogs that were shown and later dismissed, since the shown
                // list keeps them.
                if (type.isInstance(dialog) && dialog.isShowing()) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }
}
