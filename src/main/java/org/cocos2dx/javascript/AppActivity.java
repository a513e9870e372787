/*
 * The game's activity ties the Cocos engine to the SDK, consent and ad code. onCreate stores the
 * instance in the static activity field, then starts the app holder, SDK, consent and AppLovin
 * manager in that order, and the lifecycle callbacks forward to the ad manager. The static script
 * entry points use that field, so they need onCreate to have run. The instance methods report ad
 * revenue and handle a missing interstitial.
 */
package org.cocos2dx.javascript;

import android.os.Build;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvozo.game.GameApplicationHolder;
import com.pelvozo.game.GameVibrationController;
import com.pelvozo.game.ads.ConsentUtility;
import com.pelvozo.game.ads.max.ApplovinManager;
import com.pelvozo.sdk.GameSdkBridge;
import com.sf.sdk.SFPlatform;
import com.sf.sdk.data.SFAdRevenue;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The game's main activity. It starts the game's Java parts and is the script side's way into them.
 */
public class AppActivity extends Cocos2dxActivity {
    private static final int RC_NOTIFICATION_PERMISSION = 1001;

    /**
     * Set in onCreate and never cleared, so the static methods always use the most recently
     * created activity.
     */
    public static AppActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any of the inits below run.
        activity = this;
        GameApplicationHolder.onCreate(getApplication());
        GameSdkBridge.initSDK(this);
        ConsentUtility.init(this);
        ConsentUtility.updateConsentInformation();
        // The screen width in pixels is passed to the ad manager.
        ApplovinManager.getInstance().init(this, getResources().getDisplayMetrics().widthPixels, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplovinManager.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplovinManager.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApplovinManager.getInstance().onDestroy();
    }

    /** Runs a script string in the engine, on its GL thread. */
    public static void evalStringCocos(final String js) {
        // Script may only run on the engine's GL thread, so the call is queued there and returns
        // at once.
        activity.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(js));
    }

    /** The game user id (the SDK uid after login) goes to the ad network. */
    public static void setUserId(String userId) {
        ApplovinManager.getInstance().setUserIdentifier(userId);
    }

    public static void setUserProperty(String name, String value) {
        // Uses the stored activity as the Firebase context.
        FirebaseAnalytics.getInstance(activity).setUserProperty(name, value);
    }

    /** Script entry point: vibrates for the given milliseconds and amplitude. */
    public static void vibrate(int durationInMilliseconds, int amplitude) {
        GameVibrationController.vibrate(activity, durationInMilliseconds, amplitude);
    }

    // 触发申请通知权限弹窗 (API 33 and later ask for the permission at run time)
    public void getNotificationPermission() {
        // Below API 33 there is no runtime prompt for this permission, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The answer arrives in the permission result callback with request code 1001.
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, RC_NOTIFICATION_PERMISSION);
        }
    }

    /** Each paid MAX impression is reported to the SDK as ad revenue. */
    public void onPaidEventUpload_max(MaxAd ad, String adType) {
        // Revenue is reported in USD, with the country code taken from the ad manager.
        SFAdRevenue revenue = new SFAdRevenue.Builder()
                .setPlatform("applovin")
                .setNetworkName(ad.getNetworkName())
                .setAdUnitId(ad.getAdUnitId())
                .setAdFormat(adType)
                .setPlacement(ad.getPlacement())
                .setRevenue(ad.getRevenue())
                .setCurrency("USD")
                .setCountry(ApplovinManager.getInstance().getCountryCode())
                .build();
        SFPlatform.getInstance().trackAdRevenue(revenue);
    }

    /** An interstitial asked for while none is ready: the script side hears it failed, and a new one loads. */
    public void maxInterstitialAd_notReady() {
        // The script side hears of the failure first; only then does the reload start.
        evalStringCocos("window.adCallback(\"Interstitial|2\");");
        ApplovinManager.loadInterstitalAd();
    }
}
