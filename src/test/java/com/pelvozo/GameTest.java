package com.pelvozo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvozo.start.Device;
import com.sf.server.SdkServer;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: the phone is online, the server stand-in is up, and the game is started as the start
 * starts it. Each test class runs in its own JVM (surefire), since the SDK keeps its state in singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /** Every string the game sent to the script side during this test, oldest first. */
    protected final List<String> script = new ArrayList<>();

    @Before
    public void startDevice() throws Exception {
        SdkServer.start(RuntimeEnvironment.getApplication());
        Device.setConnected(true);
        Cocos2dxJavascriptJavaBridge.takeEvaluated();
    }

    protected AppActivity launchGame() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Lets the app run (main looper and worker threads) until the condition holds, or fails after ten seconds. */
    protected void runUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            script.addAll(Cocos2dxJavascriptJavaBridge.takeEvaluated());
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + "; script side got " + script);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a script string that starts with the prefix and returns it. */
    protected String awaitScript(String prefix) {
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

    /** Waits for a shown dialog of the given class and returns it. */
    protected <T extends Dialog> T awaitDialog(Class<T> type) {
        Object[] found = new Object[1];
        runUntil(type.getSimpleName(), () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (type.isInstance(dialog) && dialog.isShowing()) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    /** The texts a dialog shows, in view order. */
    protected static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
