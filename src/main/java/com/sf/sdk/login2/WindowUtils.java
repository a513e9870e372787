/*
 * Switches a window's decor view to sticky immersive full screen, hiding the status and navigation
 * bars while keeping the layout stable and drawn behind them.
 */
package com.sf.sdk.login2;

import android.view.View;
import android.view.Window;

public class WindowUtils {

    /**
     * Set the window in immersive mode
     *
     * @param window The window
     */
    public static void setImmersiveMode(final Window window) {
        final View v = window.getDecorView();
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                | View.SYSTEM_UI_FLAG_FULLSCREEN 
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
