/*
 * Contract each store or channel implementation fulfils, covering channel naming, advertising id,
 * activity and application setup, review prompts, crash-report user ids, opening a store page and
 * listing products.
 */
package com.sf.sdk.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.sf.sdk.SFResultListener;

import java.util.List;

public interface Platform{
    String getChannelName();

    String getAdvertisingId(Context context);

    void prepareActivity(Activity activity);
    void requestReview(Activity activity, SFResultListener listener);

    void initApplication(Application application);

    void setCrashlyticsUserId(String userId);

    boolean openStore(Context context, String storePackageName);

    List getProducts();
}
