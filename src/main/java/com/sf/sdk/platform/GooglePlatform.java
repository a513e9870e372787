/*
 * Google Play implementation of Platform, covering the channel name, the push-token fetch on
 * activity preparation and the two-step in-app review flow. It also opens an app's store page
 * through the Play Store app, falling back to a browser page, and forwards Crashlytics user ids
 * and advertising-id lookups to Firebase and Play services. The review and store methods catch
 * their own failures and report them as false instead of throwing, while getAdvertisingId lets
 * Play services errors reach the caller unchanged.
 */
package com.sf.sdk.platform;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.safedk.android.utils.Logger;
import com.sf.sdk.SFResultListener;
import com.sf.sdk.login2.SdkUtils;
import com.sf.sdk.messaging.FirebaseHelper;
import com.sf.sdk.service.AppExecutors;

import java.util.List;

public class GooglePlatform implements Platform{

    @Override
    public String getChannelName(){
        return "Google";
    }

    @Override
    public void initApplication(Application application){
    }

    @Override
    public void prepareActivity(Activity activity){
        // Runs on every prepareActivity call, so the token fetch is repeated for each activity the
        // SDK prepares.
        FirebaseHelper.fetchPushToken();
    }

    @Override
    public void requestReview(Activity activity, SFResultListener listener){
        // Two asynchronous steps: requestReviewFlow obtains a ReviewInfo, then launchReviewFlow
        // shows it. The listener receives the launch step's success, or false when the first step
        // fails, and both outcomes are posted to the main thread. A null listener is allowed and
        // gets nothing.
        try{
            ReviewManager reviewManager = ReviewManagerFactory.create(activity.getApplicationContext());
            reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
                        reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(final Task task1) {
                                if(null != listener)AppExecutors.executeOnMainThread(new Runnable() {
                                    @Override
                                    public void run(){
                                        listener.onResult(task1.isSuccessful());
                                    }
                                });
                            }
                        });
                    }else if(null != listener) AppExecutors.executeOnMainThread(new Runnable() {
                        @Override
                        public void run(){
                            listener.onResult(task.isSuccessful());
                        }
                    });
                }
            });
        }catch(Exception e){
            // Unlike the task callbacks, this synchronous failure is reported directly on the
            // calling thread.
            if(null != listener)listener.onResult(false);
        }
    }

    @Override
    public List getProducts(){
        return null;
    }

    @Override
    public boolean openStore(Context context, String packageName){
        try{
            Uri marketUri = Uri.parse("market://details?id=" + packageName);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            // Lists every activity able to handle the market URI, then keeps only the one from the
            // Play Store package. Setting its component explicitly sends the intent straight there
            // instead of to whichever handler the system would pick.
            List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(marketIntent, 0);

            for(ResolveInfo resolveInfo : resolveInfoList){
                String appPackageName = resolveInfo.activityInfo.applicationInfo.packageName;
                if(TextUtils.equals(appPackageName, "com.android.vending")){
                    ComponentName component = new ComponentName(appPackageName, resolveInfo.activityInfo.name);
                    marketIntent.setComponent(component);
                    // NEW_TASK is required because the context may not be an Activity, for example
                    // an application context.
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    safedkContextStartActivity(context, marketIntent);
                    return true;
                }
            }
            // No Play Store activity was found, so the result depends on whether the browser could
            // open the web listing.
            return SdkUtils.openBrowser(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }catch(Exception e){
            e.printStackTrace();
            // Any failure, such as an exception from the package manager, is reported as false
            // rather than thrown.
            return false;
        }
    }

    // Logged wrapper around Context.startActivity; ignores a null intent.
    public static void safedkContextStartActivity(Context context, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent == null){
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public void setCrashlyticsUserId(String userId){
        FirebaseHelper.setCrashlyticsUserId(userId);
    }

    @Override
    public String getAdvertisingId(Context context){
        try{
            // Play services rejects this call on the main thread, so callers must invoke it from a
            // background thread. Checked exceptions from it propagate unwrapped through rethrow.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        }catch(Throwable thrown){
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
        // T is inferred as RuntimeException at the call site, so the compiler asks for no throws
        // clause, and the erased cast lets the original throwable pass through. The
        // RuntimeException return type exists only so callers can write throw rethrow(...).
        throw (T) thrown;
    }

}
