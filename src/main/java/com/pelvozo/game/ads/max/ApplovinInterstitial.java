/*
 * Loads and shows a single MAX interstitial held in a static field, so every instance and callback
 * acts on the most recently created ad object. loadInterstitalAd builds a new ad on a background
 * thread and wires the revenue listener and this class as the event listener. It then loads the
 * ad, asking for an Amazon bid only on the first load in the process. The listener methods keep an
 * ad queued: they reload after the ad is hidden or fails to display, and they retry failed loads
 * with growing delays. They also report display results to the game's JavaScript on the GL thread.
 */
package com.pelvozo.game.ads.max;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.os.HandlerCompat;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.pelvozo.sdk.GameSdkBridge;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ApplovinInterstitial implements MaxAdListener {

    private static MaxInterstitialAd interstitialAd;
    /**
     * Counts consecutive failed loads for the backoff delay and is reset to zero once a load
     * succeeds.
     */
    private int retryAttempt;
    private static String INTERSTITIAL_TYPE = "1";
    private static String AD_INTERSTITIAL_ID;

    /**
     * Static, so only the first loadInterstitalAd call in the process requests the Amazon bid;
     * later calls load directly.
     */
    private static boolean isFirstLoad = true;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private int insUnitIdIdex = 0;
    private int insReLoadTime = 1;

    private int curInsReloadTime = 0;

    public ApplovinInterstitial() {
    }

    public void init(Activity activity) {
        // Only the unit id for type key 1 is resolved here, and loadInterstitalAd needs it set
        // first.
        AD_INTERSTITIAL_ID = ApplovinManager.getInstance().getUnitID(INTERSTITIAL_TYPE);
    }

    public void loadInterstitalAd() {

        // Each call creates a new ad object on a new thread and replaces the static one.
        new Thread(() -> {
            // 创建广告。
            interstitialAd = new MaxInterstitialAd(AD_INTERSTITIAL_ID, AppActivity.activity);

            interstitialAd.setRevenueListener( new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd ad) {
                    AppActivity.activity.onPaidEventUpload_max( ad ,"interstitial");
                }
            });

            // 对广告事件进行注册，以便处理相关事件。
            interstitialAd.setListener(this);

            if(isFirstLoad){
                isFirstLoad = false;
                DTBAdNetworkInfo amazonNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.MAX);
                DTBAdRequest amazonAdLoader = new DTBAdRequest(amazonNetworkInfo);
                // The Amazon video slot is sized 320 by 480.
                DTBAdSize amazonAdSize = new DTBAdSize.DTBVideo(320, 480, "YOUR_AMAZON_INTERSTITIAL_SLOT_ID");
                amazonAdLoader.setSizes(amazonAdSize);
                amazonAdLoader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        GameSdkBridge.printLog("amazon_ad_response onSuccess");
                        interstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                        // Both outcomes still load the MAX ad; only the attached extra parameter
                        // differs.
                        interstitialAd.loadAd();
                    }

                    @Override
                    public void onFailure(AdError adError) {
                        GameSdkBridge.printLog("amazon_ad_response onFailure" + adError.getCode());
                        interstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                        interstitialAd.loadAd();
                    }
                });
            } else {

                interstitialAd.loadAd();
            }
        }).start();
    }

    public boolean isReady() {
        // Returns false before the first load as well as while a load is in progress.
        return interstitialAd != null && interstitialAd.isReady();
    }

    public void showInterstitialAd() {
        if (ApplovinManager.getInstance().TAG != null) {
            Log.d(ApplovinManager.getInstance().TAG, "showInterstitial: ");
        }

        AppActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd != null && interstitialAd.isReady()) {
                    interstitialAd.showAd("INTERSTITIAL", AppActivity.activity);
                } else {
                    // When no ad is ready, the activity is told instead, so the caller gets an
                    // answer either way.
                    AppActivity.activity.maxInterstitialAd_notReady();
                }
            }
        });
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        if(ApplovinManager.getInstance() != null) {
            Log.i(ApplovinManager.getInstance().TAG, "onAdLoaded(AdsInterstitial)");
        }
        // Interstitial ad is ready to be shown. interstitialAd.isReady() will now return 'true'

        // Reset retry attempt
        retryAttempt = 0;
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {

        // Interstitial ad failed to load
        // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)

        retryAttempt++;
        // The exponent is capped at 6, so attempts 1, 2 and 3 wait 2, 4 and 8 seconds, and attempt
        // 6 or later waits 64 seconds.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min( 6, retryAttempt )));
        HandlerCompat.postDelayed(handler, new Runnable() {
            @Override
            public void run() {
                // The retry runs on the main thread and reloads whichever ad object is current at
                // that time.
                interstitialAd.loadAd();
            }
        }, adUnitId, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        // A new load starts right away so another ad can be ready for the next show.
        new Thread(() -> interstitialAd.loadAd()).start();

        //cb
        final String callBackStr = String.format("window.adCallback(\"%s\");", "Interstitial|2");
        AppActivity.activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callBackStr);
            }
        });

    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        //cb
        final String callBackStr = String.format("window.adCallback(\"%s\");", "Interstitial|1");
        AppActivity.activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callBackStr);
            }
        });

    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        if (ApplovinManager.getInstance().TAG != null) {
            Log.d(ApplovinManager.getInstance().TAG, "onAdClicked");
        }

    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        if(ApplovinManager.getInstance() != null){
            GameSdkBridge.printLog(ApplovinManager.getInstance().TAG + "onAdHidden");
        }
        // Reloads for the next show, then tells the game through NativeBack that the full-screen
        // ad has closed.
        new Thread(() -> interstitialAd.loadAd()).start();
        AppActivity.evalStringCocos("NativeBack.onFullScreenAdHiden()");
    }
}
