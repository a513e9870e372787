/*
 * Connects Firebase Analytics to the common analytics plugin base. initialize gets the
 * FirebaseAnalytics instance, adds android_id as a default parameter to every event, turns
 * collection on and marks the plugin initialized. On a worker thread it also gathers Firebase
 * identifiers into an SFFirebaseData, stores it in SdkManager and reports it as the
 * sdk_firebase_success event. Events passed to addCommonProperties are queued until the instance
 * exists and go straight to logEvent after that. User id changes, logout and account deletion are
 * mirrored into Firebase's user id.
 */
package com.sf.sdk.firebase;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sf.sdk.SFRequestListener;
import com.sf.sdk.analytics.BaseAnalytics;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFFirebaseData;
import com.sf.sdk.login2.SdkUtils;
import com.sf.sdk.messaging.FirebaseHelper;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.session2.TimeSpan;
import com.sf.sdk.util.DeviceIdUtils;
import com.sf.sdk.service.AppExecutors;

import java.util.HashMap;
import java.util.Map;

public class FirebasePlugin extends BaseAnalytics {

    private static final String PLATFORM_NAME = "Firebase";

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * The object is returned at once, while its three identifiers are filled in later by a
     * worker-thread call and two task callbacks. A caller that reads it right away, like the log
     * and event in initialize, can see some fields unset. Because the same object is stored in
     * SdkManager, the later values do show up there.
     */
    private SFFirebaseData buildFirebaseData() {
        final SFFirebaseData data = new SFFirebaseData();
        AppExecutors.executeOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    data.setFirebaseInstanceId(firebaseAnalytics.getFirebaseInstanceId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        firebaseAnalytics.getSessionId().addOnSuccessListener(new OnSuccessListener<Long>() {
            @Override
            public void onSuccess(Long sessionId) {
                data.setSessionId(sessionId);
            }
        });

        firebaseAnalytics.getAppInstanceId().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String appInstanceId) {
                data.setAppInstanceId(appInstanceId);
            }
        });
        return data;
    }

    @Override
    public void onLogout() {
        super.onLogout();
        firebaseAnalytics.setUserId(null);
    }

    @Override
    public boolean isInstalled() {
        // Catching Throwable also covers linkage errors when Firebase classes are absent from the
        // app, so the check returns false instead of crashing.
        try {
            return FirebaseHelper.isFirebaseInitialized();
        } catch (Throwable t) {
            return false;
        }

    }

    @Override
    public void initialize(Context context, String pluginName) {
        super.initialize(context, pluginName);
        final long startTime = SystemClock.elapsedRealtime();
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString("android_id", DeviceIdUtils.getAndroidId(context));
        firebaseAnalytics.setDefaultEventParameters(bundle);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // Covers only the synchronous setup steps above, not the worker-thread gathering of
        // identifiers.
        final long usedTime = SystemClock.elapsedRealtime() - startTime;
        AppExecutors.executeOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                final SFFirebaseData firebaseData = buildFirebaseData();
                SdkManager.getInstance().setFirebaseData(firebaseData);
                Logger.i("SFSDK", "FirebaseData: " + firebaseData.toJson());
                Map params = new HashMap();
                params.put("success",true);
                params.put("plugin",pluginName);
                params.put("content",firebaseData.toJson());
                params.put("time_interval",usedTime+"ms");
                queueEvent("Firebase","sdk_firebase_success",params);
            }
        });
        // Set right after the worker task is posted and before it runs, so initialized does not
        // mean the Firebase data exists yet.
        initialized = true;
        Logger.i("SFSDK", "Firebase init successfully.");
    }


    @Override
    public void setUserId(String userId) {
        super.setUserId(userId);
        firebaseAnalytics.setUserId(userId);
    }

    @Override
    public void logAccountDeleted(TimeSpan timeSpan) {
        super.logAccountDeleted(timeSpan);
        firebaseAnalytics.setUserId(null);
    }

    @Override
    public void addCommonProperties(String eventName, Map params,SFRequestListener listener) {
        // Before initialize has created the instance, the event and its listener are queued
        // asynchronously under the Firebase platform name rather than dropped.
        if(firebaseAnalytics ==null){
            queueEventAsync(PLATFORM_NAME,eventName, params,listener);
            return;
        }
        super.addCommonProperties(eventName, params,listener);
        try {
            firebaseAnalytics.logEvent(eventName, SdkUtils.toBundle(params));
            Logger.i("SFSDK", "Firebase event " + eventName + " uploaded successfully.");
            // Success here means logEvent returned without throwing, not that the event reached
            // the server.
            if(listener!=null)listener.onSuccess();
        } catch (Exception e) {
            Logger.e("SFSDK", "Firebase event " + eventName + " uploaded failed.\n" + e.getMessage());
            e.printStackTrace();
            // An exception from the Bundle conversion or from the call is reported with code -1
            // and the exception's message.
            if(listener!=null)listener.onFailed(-1,e.getMessage());
        }
    }

}
