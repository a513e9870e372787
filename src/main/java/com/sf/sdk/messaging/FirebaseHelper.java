/*
 * Guards Firebase Crashlytics and Messaging calls behind a check that a default FirebaseApp is
 * available for the application held by ApplicationHolder. Each public action returns quietly when
 * that check fails. Exceptions thrown while calling Firebase are logged rather than rethrown. A
 * fetched push token is logged and stored through SFPlatformImpl.
 */
package com.sf.sdk.messaging;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sf.sdk.app.ApplicationHolder;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.util.DeviceIdUtils;

public class FirebaseHelper {

    public static void setCrashlyticsUserId(String userId) {
        if (!FirebaseHelper.isFirebaseInitialized()) {
            return;
        }

        try {
            // A null user id is replaced by the device id before it reaches Crashlytics.
            FirebaseCrashlytics.getInstance().setUserId(userId != null ? userId : DeviceIdUtils.getDeviceId());
        } catch (Exception e) {
            Logger.w("SFSDK", e.getMessage());
        }
    }

    public static boolean isFirebaseInitialized() {
        // initializeApp returns the existing default app when one is already set up and null when
        // no Firebase options are found, so this call both initialises and tests.
        return FirebaseApp.initializeApp(ApplicationHolder.getApplication()) != null;
    }

    public static void fetchPushToken() {
        if (!isFirebaseInitialized()) {
            return;
        }

        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String token) {
                    Logger.i("SFSDK", "The firebase token is:" + token);
                    SFPlatformImpl.getInstance().setFirebaseToken(token);
                }
            });
        } catch (Exception e) {
            Logger.w("SFSDK", e.getMessage());
        }
    }
}
