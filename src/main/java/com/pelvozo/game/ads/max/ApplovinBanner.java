/*
 * Places an adaptive MAX banner along the bottom of the activity's content view and decides how it
 * refreshes. init records the activity and banner unit id. initBannerAd then builds and attaches
 * the view and starts the first load, which requests an Amazon bid and passes its response or
 * error on to the MAX load. When GameConfig.ad_refresh_interval is 5 or more, refreshes are
 * manual: each paid impression or failed load schedules one reload on a main-thread handler. Below
 * 5, the SDK's own auto refresh runs, started and stopped by startAutoRefresh and stopAutoRefresh.
 */
package com.pelvozo.game.ads.max;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.os.HandlerCompat;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.pelvozo.game.GameConfig;
import com.pelvozo.sdk.GameSdkBridge;

import org.cocos2dx.javascript.AppActivity;

public class ApplovinBanner {
    private static String BANNER_TYPE = "0";
    /**
     * Static, so it is shared by every instance; init fills it in and initBannerAd reads it when
     * it creates the view.
     */
    private static String AD_Banner_ID;
    private Activity mainActive = null;
    private MaxAdView mAdView = null;
    /**
     * Holds at most one pending manual refresh, because refreshBannerAd clears it before posting a
     * new one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Threshold in seconds that picks the refresh mode. With an interval of 30, refreshBannerAd
     * schedules reloads and the auto-refresh methods return at once; with 3, the opposite holds.
     */
    private final int min_ad_refresh_interval = 5;
    private ViewGroup rootView;
    private String adPos;
    private int screenWidth;

    public ApplovinBanner() {
    }

    public void init(Activity activity, int screenWidth) {
        this.mainActive = activity;
        this.screenWidth = screenWidth;
        AD_Banner_ID = ApplovinManager.getInstance().getUnitID(BANNER_TYPE);
    }

    public void initBannerAd() {
        mAdView = new MaxAdView( AD_Banner_ID, mainActive );

        // Stretch to the width of the screen for banners to be fully functional
        int height = MaxAdFormat.BANNER.getAdaptiveSize( mainActive).getHeight();

        int heightPx = AppLovinSdkUtils.dpToPx( mainActive, height );

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mAdView.setLayoutParams(params);

        // Tells MAX to serve an adaptive banner, matching the adaptive height used for the layout.
        mAdView.setExtraParameter("adaptive_banner", "true");
        rootView = (ViewGroup) mainActive.findViewById(android.R.id.content);
        rootView.addView(mAdView);
        mAdView.setVisibility(View.VISIBLE);


        if(mAdView != null){
            mAdView.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd ad) {
                    // Each paid impression is reported to the activity under the label banner,
                    // then refreshBannerAd is asked to reload after ad_refresh_interval seconds.
                    AppActivity.activity.onPaidEventUpload_max( ad ,"banner");

                    //Banner 曝光后进行一次自动 refresh
                    refreshBannerAd(GameConfig.ad_refresh_interval,"onAdRevenuePaid");
                }
            });
        }

        loadAd();

        mAdView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {

            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdHidden(MaxAd ad) {

            }

            @Override
            public void onAdClicked(MaxAd ad) {

            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                // A failed load is retried after ad_refresh_fail_interval seconds, through the
                // same checks as any manual refresh.
                refreshBannerAd(GameConfig.ad_refresh_fail_interval,"onAdLoadFailed");
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {

            }

            @Override
            public void onAdExpanded(MaxAd ad) {

            }

            @Override
            public void onAdCollapsed(MaxAd ad) {

            }
        });
    }

    /**
     * The Amazon request uses the fixed MAX banner size, not the adaptive one. Both callbacks go
     * on to load the MAX banner, so an Amazon failure only changes which local extra parameter is
     * attached.
     */
    private void loadAd() {
        AppLovinSdkUtils.Size size = MaxAdFormat.BANNER.getSize();
        DTBAdSize amazonAdSize = new DTBAdSize(size.getWidth(), size.getHeight(), "YOUR_AMAZON_BANNER_SLOT_ID");
        DTBAdNetworkInfo amazonNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.MAX);
        DTBAdRequest amazonAdLoader = new DTBAdRequest(amazonNetworkInfo);
        amazonAdLoader.setSizes(amazonAdSize);
        amazonAdLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                GameSdkBridge.printLog("amazon_ad_response onSuccess");
                mAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                mAdView.setPlacement("BANNER");
                mAdView.loadAd();
            }

            @Override
            public void onFailure(AdError adError) {
                GameSdkBridge.printLog("amazon_ad_response onFailure " + adError.getCode());
                mAdView.setLocalExtraParameter("amazon_ad_error", adError);
                mAdView.setPlacement("BANNER");
                mAdView.loadAd();
            }
        });
    }


    /**
     * The delay is in seconds. The gate reads GameConfig.ad_refresh_interval rather than delay, so
     * in manual mode a failed-load retry with a short fail interval is still scheduled.
     */
    public void refreshBannerAd(int delay,String msg) {
        if(mAdView == null) {
            return;
        }

        if(GameConfig.noAd)
        {
            return;
        }

        if(GameConfig.ad_refresh_interval < min_ad_refresh_interval){
            return;
        }

        // Auto refresh is paused at once so the SDK does not reload on its own while a manual
        // reload is pending.
        mAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        mAdView.stopAutoRefresh();
        // Any earlier pending reload is dropped, so two quick calls leave only the later one,
        // timed from its own call.
        handler.removeCallbacksAndMessages(null);

        HandlerCompat.postDelayed(handler, new Runnable() {
            @Override
            public void run() {
                mAdView.setPlacement("BANNER");
                mAdView.loadAd();
            }
        }, "bannerRefresh", delay * 1000L);

    }

    /**
     * adPos is only stored. The visibility change is posted to the UI thread, where view changes
     * must run.
     */
    public void showBannerAd(String adPos) {
        if (mAdView == null) {
            return;
        }
        this.adPos = adPos;
        mainActive.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideBannerAd() {
        if (mAdView == null) {
            return;
        }
        mainActive.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE keeps the view loaded and keeps its space in the layout, unlike GONE.
                mAdView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void setBannerAlpha(final boolean isShow) {
        if (mAdView == null) {
            return;
        }
        if (mainActive == null) {
            return;
        }
        mainActive.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isShow) {
                    mAdView.setVisibility(View.VISIBLE);
                } else {
                    mAdView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
    /**
     * Acts only in auto-refresh mode, when the interval is below 5; any exception from the SDK is
     * printed rather than thrown.
     */
    public void startAutoRefresh(){
        if(mAdView == null) {
            return;
        }
        if(GameConfig.noAd){
            return;
        }

        if(GameConfig.ad_refresh_interval >= min_ad_refresh_interval){
            return;
        }

        try{
            mAdView.startAutoRefresh();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void stopAutoRefresh(){
        if(mAdView == null) {
            return;
        }
        if(GameConfig.noAd){
            return;
        }

        if(GameConfig.ad_refresh_interval >= min_ad_refresh_interval){
            return;
        }

        try{
            // This is the same immediate pause as in refreshBannerAd, but it runs only in
            // auto-refresh mode.
            mAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            mAdView.stopAutoRefresh();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onDestroy(){
        if(mAdView == null) {
            return;
        }
        // Pending reloads are removed first, so none of them runs loadAd on the destroyed view.
        handler.removeCallbacksAndMessages(null);
        mAdView.destroy();
    }
}
