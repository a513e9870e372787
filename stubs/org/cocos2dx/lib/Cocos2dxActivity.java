// Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib): the engine is a host program with a native
// renderer that can't be had here. It gives the game's activity a content root and a "GL thread" (the main looper).
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private final Handler glHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine puts its GL surface in a FrameLayout that fills the window.
        setContentView(new FrameLayout(this));
    }

    /**
     * Posts to the main looper, unlike Cocos2d-x, which queues onto its GL thread.
     */
    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }
}
