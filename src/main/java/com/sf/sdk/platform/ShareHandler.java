package com.sf.sdk.platform;

import android.app.Activity;
import android.content.Intent;

import com.sf.sdk.SFRequestListener;
import com.sf.sdk.data.SFShareContent;
import com.sf.sdk.lifecycle.ActivityListener;
import com.sf.sdk.lifecycle.ActivityListenerAdapter;
import com.sf.sdk.lifecycle.LoginRequest;

/**
 * share() never calls its listener; callers only see the false return.
 */
public class ShareHandler {
    private final ActivityListener activityResultListener = new ActivityListenerAdapter() {
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 8000) {
                // The share result is not handled.
            }

        }
    };

    public boolean share(Activity activity, SFShareContent shareInfo, SFRequestListener listener) {
        try {
            // Each call registers the result listener with the activity's helper, which keeps it once.
            LoginRequest.create(activity).getListenerRegistry().addListener(this.activityResultListener);
            // No share intent is available, so sharing always fails here.
            throw new NullPointerException();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
