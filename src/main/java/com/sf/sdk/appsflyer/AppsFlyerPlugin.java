/*
 * Connects the AppsFlyer SDK to the common analytics plugin base. initialize reads the dev key
 * from the config store, then configures and starts the AppsFlyer singleton, and reports how setup
 * went as events queued to the Firebase platform after a 500 ms delay. Conversion data from
 * AppsFlyer is merged with a copy cached in preferences under sf.appsflyer.data. Events passed to
 * addCommonProperties go to AppsFlyer, and EventRequestListener routes each result back to the
 * caller's listener on the main thread. User id changes, logout and account deletion are mirrored
 * into AppsFlyer's customer user id.
 */
package com.sf.sdk.appsflyer;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.sf.sdk.SFRequestListener;
import com.sf.sdk.analytics.BaseAnalytics;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFAppsFlyerData;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.session2.TimeSpan;
import com.sf.sdk.util.PreferenceUtils;
import com.sf.sdk.service.AppExecutors;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerPlugin extends BaseAnalytics {

    /**
     * Merged conversion JSON as a string. While it is empty, the next non-empty conversion
     * callback rebuilds it; once it is set, later callbacks in this instance skip the merge.
     */
    private String conversionData;

    /**
     * Takes a snapshot of the SDK version and the AppsFlyer identifiers for the inherited context,
     * read from the singleton at call time.
     */
    private SFAppsFlyerData buildAppsFlyerData(){
        SFAppsFlyerData appsFlyerData = new SFAppsFlyerData();
        appsFlyerData.setSdkVersion(AppsFlyerLib.getInstance().getSdkVersion());
        appsFlyerData.setAppsFlyerUID(AppsFlyerLib.getInstance().getAppsFlyerUID(context));
        appsFlyerData.setAttributionId(AppsFlyerLib.getInstance().getAttributionId(context));
        appsFlyerData.setOutOfStore(AppsFlyerLib.getInstance().getOutOfStore(context));
        return appsFlyerData;
    }

    @Override
    public void onLogout() {
        super.onLogout();
        // Clearing the customer user id stops later AppsFlyer events from carrying the logged-out
        // account's id.
        AppsFlyerLib.getInstance().setCustomerUserId(null);
    }

    private void logEventDelayed(final String event, final Map params){
        // The event goes into the Firebase platform's queue, not to AppsFlyer, and is posted to
        // the main thread after 500 ms.
        AppExecutors.postDelayedToMainThread(new Runnable() {
            @Override
            public void run() {
                queueEvent("Firebase",event,params);
            }
        },500L);
    }

    @Override
    public void initialize(Context context, String pluginName) {
        super.initialize(context, pluginName);
        initialized = false;
        final long startTime = SystemClock.elapsedRealtime();
        String devKey = SdkManager.getInstance().getConfigStore().getAppsflyerDevKey();
        if(TextUtils.isEmpty(devKey)){
            // Without a dev key the plugin marks itself inactive and skips all AppsFlyer setup, so
            // initialized stays false.
            active = false;
            Logger.e("SFSDK","AppsFlyer dev key is null or empty.");
            return;
        }
        Logger.i("SFSDK","AppsFlyer dev key loaded.");
        Map params = new HashMap();
        params.put("appsflyer_uid",AppsFlyerLib.getInstance().getAppsFlyerUID(context));
        logEventDelayed("sdk_appsflyer_init",params);
        AppsFlyerLib.getInstance().setDebugLog(SFPlatformImpl.getInstance().isDebugMode());
        AppsFlyerLib.getInstance().setCollectAndroidID(true);
        AppsFlyerLib.getInstance().setMinTimeBetweenSessions(5);
        AppsFlyerLib.getInstance().init(devKey, new AppsFlyerConversionListener() {

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                Logger.i("SFSDK","AppsFlyer app open attribution: "+map);
            }

            @Override
            public void onAttributionFailure(String error) {
                Logger.e("SFSDK","AppsFlyer attribution failure: "+error);
            }

            @Override
            public void onConversionDataFail(String error) {
                Logger.e("SFSDK", "AppsFlyer conversion failed: " + error);
            }

            @Override
            public void onConversionDataSuccess(Map<String, Object> data) {
                try {
                    if (TextUtils.isEmpty(conversionData)&&data != null && !data.isEmpty()) {
                        // The cache is loaded into the field first. For example, cached
                        // {"a":1,"media_source":"x"} and data
                        // {"is_first_launch":false,"media_source":"y"} merge to
                        // {"a":1,"media_source":"y","is_first_launch":false}: incoming keys
                        // overwrite cached ones, and the other cached keys are kept.
                        conversionData = PreferenceUtils.getString("sf.appsflyer.data");
                        boolean isFirstLaunch;
                        Object val = data.get("is_first_launch");
                        // Either a true is_first_launch flag or an empty cache makes the incoming
                        // map replace the cache outright. A flag that is missing or not a Boolean
                        // counts as not a first launch.
                        isFirstLaunch = (val instanceof Boolean && (Boolean) val) || TextUtils.isEmpty(conversionData);
                        JSONObject appsFlyerData ;
                        if(isFirstLaunch){
                            /**
                             * 首次启动或无缓存数据，直接转换成 json
                             */
                            appsFlyerData = new JSONObject(data);
                        }else {
                            /**
                             * 非首次启动，合并到已缓存的 json
                             */
                            appsFlyerData = new JSONObject(conversionData);
                            for (Map.Entry<String,Object> me:data.entrySet()){
                                // Null keys are skipped because JSONObject.put rejects a null
                                // name.
                                if(me.getKey()!=null)
                                    appsFlyerData.put(me.getKey(), JSONObject.wrap(me.getValue()));
                            }
                        }
                        conversionData = appsFlyerData.toString();
                        PreferenceUtils.putString("sf.appsflyer.data",conversionData);
                        Logger.i("SFSDK", "AppsFlyer conversionData: " + conversionData);
                    }
                } catch (Exception e) {
                    // Any failure here, such as cached text that is not valid JSON, is only
                    // printed. The field may then still hold the raw cached string, so later
                    // callbacks skip the merge.
                    e.printStackTrace();
                }
            }
        }, context.getApplicationContext());
        AppsFlyerLib.getInstance().start(context.getApplicationContext(), devKey, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                // Only the first success is reported. onError never sets initialized, so an error
                // followed by a success reports both.
                if(initialized)return;
                initialized =true;
                Logger.i("SFSDK","AppsFlyer init successfully.");
                // Elapsed time since initialize began. For example, a start at 1000 ms and a
                // success at 1450 ms is sent as "450ms".
                long usedTime = SystemClock.elapsedRealtime()-startTime;
                SFAppsFlyerData appsFlyerData = SdkManager.getInstance().getAppsFlyerData();
                Map params = new HashMap();
                // Always true here because initialized was just set. In onError, the same key is
                // always false.
                params.put("success",initialized);
                params.put("plugin",pluginName);
                params.put("content",appsFlyerData.toJson());
                params.put("time_interval",usedTime+"ms");
                logEventDelayed("sdk_appsflyer_success",params);
                // The base class's executeTasks runs only on the first success, never from
                // onError.
                executeTasks();
            }

            @Override
            public void onError(int code, String message) {
                if(initialized)return;
                Logger.e("SFSDK","AppsFlyer init failed.["+code+"]"+message);
                Map params = new HashMap();
                params.put("success",initialized);
                params.put("http_code",code);
                params.put("http_result",message);
                logEventDelayed("sdk_appsflyer_failed",params);
            }

        });
        // This snapshot is built after start is called and is stored in SdkManager. The success
        // callback reads it from there for its content field.
        SFAppsFlyerData appsFlyerData = buildAppsFlyerData();
        SdkManager.getInstance().setAppsFlyerData(appsFlyerData);
        Logger.i("SFSDK","AppsFlyerData: "+appsFlyerData.toJson());
        Logger.i("SFSDK","AppsFlyer init end.");
    }

    @Override
    public void setDebugMode(boolean isDebug) {
        super.setDebugMode(isDebug);
        AppsFlyerLib.getInstance().setDebugLog(isDebug);
    }

    @Override
    public void setUserId(String userId) {
        super.setUserId(userId);
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }

    @Override
    public void logAccountDeleted(TimeSpan timeSpan) {
        super.logAccountDeleted(timeSpan);
        AppsFlyerLib.getInstance().setCustomerUserId(null);
    }

    @Override
    public void addCommonProperties(String eventName, Map params,SFRequestListener listener) {
        super.addCommonProperties(eventName, params,listener);
        // The wrapper logs the outcome and then answers the caller's listener on the main thread.
        AppsFlyerLib.getInstance().logEvent(context,eventName, params, new EventRequestListener(this,eventName,listener));
    }

    @Override
    public boolean isInstalled() {
        // Always reports installed, unlike FirebasePlugin, which checks at run time.
        return true;
    }

}
