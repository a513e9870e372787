/*
 * Shows the AndroidX splash screen in a fullscreen window with the main layout, then starts a
 * background thread that waits 220 ms, launches AppActivity and finishes itself without a
 * transition animation. Each time the activity resumes, it hides the status and navigation bars
 * with immersive-sticky flags.
 */
package com.pelvozo.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.splashscreen.SplashScreen;

import com.pelvozo.block.android.R$layout;

import org.cocos2dx.javascript.AppActivity;

public class GameSplashActivity extends Activity {
    private SplashScreen splashScreen = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installSplashScreen has to run before super.onCreate; the null check keeps one instance
        // from installing it twice.
        if (splashScreen == null) {
            splashScreen = SplashScreen.installSplashScreen(this);
        }
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Log.i("LUA", "on splash activity create");
        // 设置布局
        setContentView(R$layout.activity_main);
        // 启动线程
        new Thread()
        {
            @Override
            public void run()
            {

                try
                {
                    // 0.22秒 之后执行游戏跳转
                    Thread.sleep(220);
                    Log.i("LUA", "splash sleep end");
                    // startActivity and finish are called from the worker thread, after the sleep,
                    // while onCreate has long since returned.
                    Intent intent = new Intent(getApplicationContext(),AppActivity.class);
                    startActivity(intent);
                    GameSplashActivity.this.finish();
                    // Passing zero for both animations removes the close transition, so the game
                    // screen appears straight after the splash.
                    overridePendingTransition(0, 0);
                }
                catch (Exception e) {
                    // An InterruptedException from the sleep lands here, and then AppActivity is
                    // never started.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void setHideVirtualKey(Window window){
        final int flags=View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_FULLSCREEN//hide statusbar
                |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION//hide navigationbar
                |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        window.getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flags are applied again on every resume because the system can reset them while the
        // activity is paused.
        setHideVirtualKey(getWindow());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
