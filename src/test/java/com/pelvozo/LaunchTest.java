/*
 * Checks that the app's launcher intent targets GameSplashActivity and that running the splash
 * starts AppActivity.
 */
package com.pelvozo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelvozo.game.GameSplashActivity;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends GameTest {
    @Test
    public void launcherActivityStartsTheGameActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GameSplashActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(GameSplashActivity.class, launcher).setup();
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in started for the
        // assertion once it appears; the polling lets the splash's delayed work run.
        runUntil("the splash to start the game", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(AppActivity.class.getName(), started[0].getComponent().getClassName());
    }
}
