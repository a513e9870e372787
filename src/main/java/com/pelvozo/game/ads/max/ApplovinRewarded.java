/*
 * Loads and shows an AppLovin MAX rewarded video and reports its events to the game's JavaScript
 * layer. Call init first: it stores the activity and the unit ID for type "8". Then initVideoAd,
 * on a new thread, gets the MAX instance, sets its listener and revenue listener, stores it in the
 * static field and starts the first load. Only the first load goes through a DTB video bid; later
 * loads, retries and preloads call MAX directly. A loaded ad runs window.loadAdState("1") on the
 * GL thread, a granted reward sends "RewardAd|1" to window.adCallback, and hiding calls
 * NativeBack.onFullScreenAdHiden() before preloading the next ad.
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
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.pelvozo.sdk.GameSdkBridge;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ApplovinRewarded {

    private Activity mainActive = null;
    private static MaxRewardedAd mRewardedAd;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts load failures in a row since the last success; onAdLoaded resets it to 0, and it sets
     * the retry delay.
     */
    private static int retryAttempt;
    /**
     * This flag is static, so the DTB bid is made once per process, not once per instance.
     */
    private static boolean isFirstLoad = true;
    private static String REWARDED_TYPE ="8";
    private static String AD_VIDEO_ID;

    public void init(Activity mActivity) {
        mainActive = mActivity;
        AD_VIDEO_ID = ApplovinManager.getInstance().getUnitID(REWARDED_TYPE);
    }

    public void initVideoAd() {

        // Setup runs on a new background thread, so initVideoAd returns before the ad exists, and
        // mRewardedAd stays null until it is assigned below.
        new Thread(()-> {
            final MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance( AD_VIDEO_ID, AppActivity.activity );
            rewardedAd.setListener(new MaxRewardedAdListener() {

                @Override
                public void onAdLoaded(final MaxAd ad) {
                    GameSdkBridge.printLog("onAdLoaded.(AdsRewarded)");
                    retryAttempt = 0;
                    // This builds window.loadAdState("1"); and evaluates it on the GL thread
                    // through the Cocos bridge.
                    String callBackStr = String.format("window.loadAdState(\"%s\");", "1");
                    AppActivity.activity.runOnGLThread(()->Cocos2dxJavascriptJavaBridge.evalString(callBackStr));

                }

                @Override
                public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                    GameSdkBridge.printLog("AdsReward onAdLoadFailed Failed : ");
                    // Rewarded ad failed to load
                    // We recommend retrying with exponentially higher delays up to a maximum delay (in this case 64 seconds)

                    retryAttempt++;
                    // The delay is 2 to the power min(6, attempt) seconds: the first failure waits
                    // 2 s, the third waits 8 s, and the sixth and later failures stay at 64000 ms.
                    long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );
                    // The ad unit ID is the handler token, and the retry reloads through the
                    // static field without a new DTB bid.
                    HandlerCompat.postDelayed(handler, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mRewardedAd.loadAd();
                        }
                    }, adUnitId, delayMillis );
                }

                @Override
                public void onAdDisplayed(final MaxAd ad) { }

                @Override
                public void onAdClicked(final MaxAd ad) { }

                @Override
                public void onAdHidden(final MaxAd ad) {
                    AppActivity.evalStringCocos( "NativeBack.onFullScreenAdHiden()" );
                    // rewarded ad is hidden. Pre-load the next ad
                    rewardedAd.loadAd();
                }

                @Override
                public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                    // rewarded ad failed to display. We recommend loading the next ad
                    rewardedAd.loadAd();
                }

                @Override
                public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
                    // Rewarded ad was displayed and user should receive the reward
                    AppActivity.evalStringCocos(String.format("window.adCallback(\"%s\");", "RewardAd|1"));
                }

            } );
            // The static field is assigned after the listener is set, so callbacks and retries
            // that read it find an ad that is already set up.
            mRewardedAd = rewardedAd;
            rewardedAd.setRevenueListener(ad -> AppActivity.activity.onPaidEventUpload_max(ad,"reward"));

            loadAd();
        }).start();
    }

    /**
     * On the first call, asks for a 320x480 DTB video bid and gives MAX either the response or the
     * error as a local extra parameter before loading. Every later call loads MAX directly. Both
     * branches need mRewardedAd to be set, which initVideoAd does before calling this.
     */
    private void loadAd(){
        if (isFirstLoad){
            isFirstLoad = false;
            DTBAdNetworkInfo dtbAdNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.MAX);
            DTBAdRequest loader = new DTBAdRequest(dtbAdNetworkInfo);
            DTBAdSize.DTBVideo videoSlot = new DTBAdSize.DTBVideo(320, 480, "YOUR_AMAZON_REWARDED_SLOT_ID");
            loader.setSizes(videoSlot);

            DTBAdCallback callback = new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    GameSdkBridge.printLog("amazon_ad_response onFailure" + adError.getMessage());
                    mRewardedAd.setLocalExtraParameter("amazon_ad_error", adError);
                    mRewardedAd.loadAd();
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    GameSdkBridge.printLog("amazon_ad_response onSuccess");
                    mRewardedAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    mRewardedAd.loadAd();
                }
            };

            loader.loadAd(callback);
        } else {
            mRewardedAd.loadAd();
        }
    }

    /**
     * Runs on the UI thread. A ready ad is shown with placement "REWARDED"; otherwise the miss is
     * logged and, if the ad exists, a reload starts, and MAX reports its result through the same
     * listener.
     */
    public void showRewardVideoAd(boolean flag) {
        AppActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(mRewardedAd != null && mRewardedAd.isReady()){
                        mRewardedAd.showAd( "REWARDED", AppActivity.activity );
                    }else{
                        String TAG = ApplovinManager.getInstance().TAG;
                        Log.d(TAG, "The rewarded ad wasn't ready yet.");
                        if(mRewardedAd != null){
                            mRewardedAd.loadAd();
                        }
                    }
                }catch (Exception e){
                    // Exceptions from show or load are only printed, and no JavaScript callback is
                    // sent for them.
                    e.printStackTrace();
                }
            }
        });
    }
}
