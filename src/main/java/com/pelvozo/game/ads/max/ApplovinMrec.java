/*
 * Manages one AppLovin MAX MREC view that sits hidden at the bottom of the activity's content root
 * until it is shown. Call init first: it stores the activity and looks up the unit ID for type
 * "3". Then call initMercAd, which builds and attaches the view and starts the first load. Each
 * load first asks for a DTB bid and gives its response or error to MAX as a local extra parameter
 * before calling MAX loadAd. Show and hide switch the view's visibility on the UI thread and
 * report to ApplovinManager.setBannerAlpha, and failed loads schedule a delayed reload on a
 * main-thread handler.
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
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.pelvozo.game.GameConfig;
import com.pelvozo.sdk.GameSdkBridge;

import org.cocos2dx.javascript.AppActivity;

public class ApplovinMrec {

    private static String AD_TYPE ="3";
    /**
     * This field is static, so the last init call sets the unit ID for every instance.
     */
    private static String AD_Unit_ID;
    private Activity mainActive = null;
    private int screenWidth;
    private MaxAdView mAdView = null;
    private ViewGroup rootView;
    /**
     * The first successful load sets this to true, and nothing in this class sets it back;
     * showMercAd reads it.
     */
    private boolean isAdLoaded = false;
    /**
     * This main-looper handler holds at most one pending refresh, because refreshMrecAd clears it
     * before posting.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());


    public void init(Activity mActivity,int screenWidth) {
        mainActive = mActivity;
        this.screenWidth = screenWidth;
        AD_Unit_ID = ApplovinManager.getInstance().getUnitID(AD_TYPE);
    }

    public void initMercAd() {
        mAdView = new MaxAdView( AD_Unit_ID, MaxAdFormat.MREC, mainActive);

        AppLovinSdkUtils.dpToPx( mainActive, -1 );
        int heightDp;
        // Wider screens get a taller slot: an aspectRatio of 1.78 gives 150 dp and 2.0 gives 170
        // dp, which is then converted to pixels for the layout height.
        if ( GameConfig.aspectRatio < 1.86) {
            heightDp = 150;
        } else {
            heightDp = 170;
        }
        int heightPx = AppLovinSdkUtils.dpToPx( mainActive, heightDp );
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(  FrameLayout.LayoutParams.MATCH_PARENT, heightPx  );
        mAdView.setExtraParameter("adaptive_banner", "true");
        mAdView.setLocalExtraParameter( "adaptive_banner_type", "inline" );
        mAdView.setLocalExtraParameter( "inline_adaptive_banner_max_height", 100 );
        params.gravity = Gravity.BOTTOM|Gravity.CENTER;
        params.bottomMargin = 10;
        mAdView.setLayoutParams(params);
        // The view is added to the activity's content root but stays invisible until showMercAd
        // makes it visible.
        rootView = (ViewGroup) mainActive.findViewById(android.R.id.content);
        rootView.addView( mAdView );
        mAdView.setVisibility(View.INVISIBLE);

        if (mAdView != null) {
            // Each paid impression is passed to the activity with the "merc" label.
            mAdView.setRevenueListener(ad -> AppActivity.activity.onPaidEventUpload_max(ad,"merc"));
        }

        // loadAd is asynchronous: the MAX load itself only starts inside the DTB callback.
        loadAd();

        mAdView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdLoaded(final MaxAd ad) {
                isAdLoaded = true;
            }

            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                // A failed load schedules a retry after GameConfig.ad_refresh_fail_interval
                // seconds; with a value of 10, the reload runs 10000 ms later.
                refreshMrecAd( GameConfig.ad_refresh_fail_interval,"MREC");
            }

            @Override
            public void onAdDisplayed(final MaxAd ad) {}

            @Override
            public void onAdHidden(final MaxAd ad) {}

            @Override
            public void onAdClicked(final MaxAd ad) {}

            @Override
            public void onAdExpanded(final MaxAd ad) {}

            @Override
            public void onAdCollapsed(final MaxAd ad) {}

            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {}

        });



    }

    /**
     * Asks for a 300x250 DTB bid for MAX. On success the response is attached as a local extra
     * parameter, and on failure the error is; either way the MAX view then loads with placement
     * "MREC".
     */
    private void loadAd(){
        DTBAdNetworkInfo dtbAdNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.MAX);
        DTBAdRequest loader = new DTBAdRequest(dtbAdNetworkInfo);
        DTBAdSize mrecSlot = new DTBAdSize(300, 250, "YOUR_AMAZON_MREC_SLOT_ID");
        loader.setSizes(mrecSlot);
        DTBAdCallback callback = new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                GameSdkBridge.printLog("amazon_ad_response onFailure" + adError.getMessage());
                mAdView.setLocalExtraParameter("amazon_ad_error", adError);
                mAdView.setPlacement("MREC");
                mAdView.loadAd();
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                GameSdkBridge.printLog("amazon_ad_response onSuccess");
                mAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                mAdView.setPlacement("MREC");
                mAdView.loadAd();
            }
        };

        loader.loadAd(callback);
    }


    public void showMercAd(String placement) {
        if ( mAdView == null ) return;
        GameSdkBridge.printLog("showMercAd" +",showMercAd" );
        mainActive.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView.setVisibility(View.VISIBLE);
            }
        });
        // Once any ad has loaded, setBannerAlpha gets false; before that it gets true. The
        // visibility change is posted to the UI thread, so it may run after this method returns.
        if( isAdLoaded ) {
            ApplovinManager.setBannerAlpha(false);
        }else{
            ApplovinManager.setBannerAlpha(true);
        }
    }

    public void refreshMrecAd(int intervalTime,String refreshPlace) {
        // Does nothing when ads are turned off. Removing all pending callbacks first keeps only
        // the latest refresh, so repeated failures do not stack reloads; the interval is in
        // seconds, so 30 becomes 30000 ms.
        if( GameConfig.noAd ) return;
        handler.removeCallbacksAndMessages(null);
        HandlerCompat.postDelayed(handler, new Runnable() {
            @Override
            public void run() {
                loadMrecAd();
                GameSdkBridge.printLog("mrec Refresh--"+refreshPlace);
            }
        }, "MrecRefresh", intervalTime * 1000L);
    }

    /**
     * Reloads through MAX alone, with no new DTB bid, and expects initMercAd to have created the
     * view.
     */
    private void loadMrecAd() {
        mAdView.setPlacement("MREC");
        mAdView.loadAd();
    }

    public void hideMercAd() {
        if ( mAdView == null ) return;
        mainActive.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView.setVisibility(View.INVISIBLE);
            }
        });
        // Hiding always passes true to setBannerAlpha, the same value used before any ad has
        // loaded.
        ApplovinManager.setBannerAlpha(true);
    }
}
