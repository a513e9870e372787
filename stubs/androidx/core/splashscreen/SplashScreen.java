// Stand-in for androidx.core:core-splashscreen: the library reads its own R at run time and its Android 12 styles
// don't link with Debian's aapt, so it can't run here. Installing it keeps the activity's own theme.
package androidx.core.splashscreen;

import android.app.Activity;

public final class SplashScreen {
    private SplashScreen() {
    }

    public static SplashScreen installSplashScreen(Activity activity) {
        // The activity is ignored here, while the library's version sets up splash handling on it.
        return new SplashScreen();
    }
}
