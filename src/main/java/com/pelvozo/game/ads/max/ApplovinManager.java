/*
 * Acts as a single shared facade that owns one banner, interstitial, rewarded and MREC helper,
 * with static methods that forward to getInstance()'s helpers. init registers the Amazon SDK and
 * queues AppLovin SDK setup on a one-thread executor. Then, without waiting, it runs each helper's
 * init. When the SDK reports it is ready, the callback records the country code and any stored
 * user id. It then posts the ad setups to the main thread in stages: rewarded after 0.5 s,
 * interstitial after 4 s, banner after 8 s and MREC after 12 s. The last three are skipped when
 * GameConfig.noAd is set, and MREC is also skipped when GameConfig.isSmallPhone is set.
 */
package com.pelvozo.game.ads.max;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.os.HandlerCompat;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.pelvozo.game.GameConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.javascript.AppActivity;

public class ApplovinManager {

    private AppActivity mainActive = null;
    /**
     * The interstitial helper reads this as its log tag.
     */
    public final String TAG = "ADManage";

    /**
     * Created on the first getInstance call, and the helper fields below are built along with it.
     */
    private static ApplovinManager mInstace;

    private ApplovinMrec merc = new ApplovinMrec();
    private ApplovinBanner banner = new ApplovinBanner();
    private ApplovinInterstitial interstitial = new ApplovinInterstitial();
    private ApplovinRewarded rewarded = new ApplovinRewarded();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Type keys for getUnitID; the banner helper passes 0 and the interstitial helper passes 1, so
     * these must stay in step.
     */
    private static String BANNER_TYPE = "0";
    private static String INTERSTITIAL_TYPE = "1";
    private static String NATIVE_TYPE = "2";
    private static String MREC_TYPE = "3";
    private static String APPOPEN_TYPE = "4";
    private static String REWARDED_TYPE = "8";
    private static String AD_BANNER_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    private static String AD_VIDEO_ID = "YOUR_REWARDED_AD_UNIT_ID";
    private static String AD_INTER_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * Set once the SDK init callback runs; setUserIdentifier applies an id directly only after
     * that.
     */
    private static boolean isInit = false;

    /**
     * An id set before SDK init waits here and is applied in the init callback; an empty value
     * means there is none.
     */
    private static String userIdentifier = "";
    private int screenWidth;

    /**
     * Stays US until the SDK init callback supplies the detected country.
     */
    private String countryCode = "US";

    public static ApplovinManager getInstance() {
        if (mInstace == null) {
            mInstace = new ApplovinManager();
        }
        return mInstace;
    }

    private void initAmazon() {
        AdRegistration.getInstance("YOUR_AMAZON_APP_ID", mainActive);
        // Declares MRAID 1.0 to 3.0 support under the CUSTOM policy, before any Amazon bid
        // request.
        AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
    }

    public void init(AppActivity activity, int screenWidth, boolean debug) {
        this.mainActive = activity;
        this.screenWidth = screenWidth;

        initAmazon();


        // The executor runs just this one task and is shut down at its end, letting its thread
        // finish.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            // The interstitial, rewarded and banner unit ids are passed to SDK init; the MREC unit
            // is not in the list.
            List<String> adUnitIdsList = new ArrayList<>();
            adUnitIdsList.add(AD_INTER_ID);
            adUnitIdsList.add(AD_VIDEO_ID);
            adUnitIdsList.add(AD_BANNER_UNIT_ID);

            AppLovinSdkInitializationConfiguration initConfig =
                    AppLovinSdkInitializationConfiguration.builder( "YOUR_APPLOVIN_SDK_KEY", activity )
                    .setMediationProvider( AppLovinMediationProvider.MAX )
                    .setAdUnitIds(adUnitIdsList)
                    .build();

            AppLovinSdk.getInstance( activity ).getSettings().setVerboseLogging( false );
            // Initialize the SDK
            AppLovinSdk.getInstance( activity ).initialize( initConfig, new AppLovinSdk.SdkInitializationListener()
            {
                @Override
                public void onSdkInitialized(AppLovinSdkConfiguration appLovinSdkConfiguration)
                {
                    isInit = true;
                    countryCode = appLovinSdkConfiguration.getCountryCode();
                    if(!TextUtils.isEmpty(userIdentifier)){
                        AppLovinSdk.getInstance( activity ).getSettings().setUserIdentifier(userIdentifier);
                    }

                    // Posting to the main-looper handler runs each ad setup on the main thread,
                    // whichever thread delivered this callback.
                    HandlerCompat.postDelayed(handler, new Runnable() {
                        @Override
                        public void run() {
                            ApplovinManager.initVideoAd();
                        }
                    }, "initRewardAd", 500L);


                    if(!GameConfig.noAd) {
                        HandlerCompat.postDelayed(handler, new Runnable() {
                            @Override
                            public void run() {
                                ApplovinManager.loadInterstitalAd();
                            }
                        }, "loadInterstitalAd", 1000L * 4);
                    }

                    if(!GameConfig.noAd){
                        HandlerCompat.postDelayed(handler, new Runnable() {
                            @Override
                            public void run() {
                                ApplovinManager.this.initBannerAd();
                            }
                        }, "initBannerAd", 1000L * 8);
                    }

                    if(!GameConfig.noAd && !GameConfig.isSmallPhone){
                        HandlerCompat.postDelayed(handler, new Runnable() {
                            @Override
                            public void run() {
                                ApplovinManager.this.initMercAd();
                            }
                        }, "initMercAd", 1000L * 12);
                    }
                }
            });

            executor.shutdown();
        });

        // These calls run right after SDK init is queued, without waiting for it to finish.
        banner.init(activity, screenWidth);
        interstitial.init(activity);
        rewarded.init(activity);
        merc.init(activity, screenWidth);
    }

    public String getUnitID(String adType) {
        String unitId = "";
        // Unknown keys fall through to an empty id; for example, 8 gives the rewarded id and 5
        // gives an empty string. adType must not be null.
        if(adType.equals(BANNER_TYPE)){
            unitId = AD_BANNER_UNIT_ID;
        }else if(adType.equals(MREC_TYPE)){
            unitId = "YOUR_MREC_AD_UNIT_ID";
        } else if(adType.equals(REWARDED_TYPE)){
            unitId = AD_VIDEO_ID;
        } else if(adType.equals(INTERSTITIAL_TYPE)){
            unitId = AD_INTER_ID;
        }else if(adType.equals(APPOPEN_TYPE)){
            unitId = "YOUR_APP_OPEN_AD_UNIT_ID";
        }else if(adType.equals(NATIVE_TYPE)){
            unitId = "YOUR_NATIVE_AD_UNIT_ID";
        }
        return unitId;
    }

    public void initMercAd() {
        merc.initMercAd();
    }

    public void initBannerAd() {
        banner.initBannerAd();
    }

    public static void showMercAd(String adPos) {
        getInstance().merc.showMercAd(adPos);
    }

    public static void hideMercAd() {
        getInstance().merc.hideMercAd();
    }

    public static void showBannerAd(String adPos) {
        getInstance().banner.showBannerAd(adPos);
    }

    public static void setBannerAlpha(final boolean isShow) {
        getInstance().banner.setBannerAlpha(isShow);
    }

    public static void hideBannerAd() {
        getInstance().banner.hideBannerAd();
    }

    public static void loadInterstitalAd() {
        getInstance().interstitial.loadInterstitalAd();
    }


    public static void showInterstitialAd() {
        getInstance().interstitial.showInterstitialAd();
    }


    public static boolean isInterstitialReady() {
        return getInstance().interstitial.isReady();
    }


    public static void initVideoAd() {
        getInstance().rewarded.initVideoAd();
    }


    public static void showRewardVideoAd(final boolean videoAdStatus) {
        getInstance().rewarded.showRewardVideoAd(videoAdStatus);
    }

    /**
     * Always stores the id so a later SDK init applies it; once the SDK is initialised, the id is
     * also applied at once.
     */
    public void setUserIdentifier(String userIdentifier) {
        ApplovinManager.userIdentifier = userIdentifier;
        if(isInit){
            AppLovinSdk.getInstance( mainActive ).getSettings().setUserIdentifier(userIdentifier);
        }
    }

    /**
     * Lifecycle hooks reach only the banner, and in manual refresh mode resume and pause do
     * nothing.
     */
    public void onResume() {
        ApplovinManager.getInstance().banner.startAutoRefresh();
    }

    public void onPause() {
        ApplovinManager.getInstance().banner.stopAutoRefresh();
    }

    /**
     * Only the banner is torn down.
     */
    public void onDestroy() {
        ApplovinManager.getInstance().banner.onDestroy();
    }

    public String getCountryCode() {
        return countryCode;
    }
}
