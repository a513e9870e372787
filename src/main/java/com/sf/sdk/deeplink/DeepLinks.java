/*
 * Subscribes to AppsFlyer's unified deep-link callback and forwards each usable link to an
 * SFResultListener. A result is dropped unless its status is FOUND, it carries a deep link and the
 * click event's "link" field is non-empty; a null listener also drops it. The remaining link is
 * parsed into a Uri and bundled with the raw click-event JSON in an SFDeepLink. That object is
 * then delivered through AppExecutors.executeOnMainThread.
 */
package com.sf.sdk.deeplink;

import android.net.Uri;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.sf.sdk.SFResultListener;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFDeepLink;
import com.sf.sdk.service.AppExecutors;

import org.json.JSONObject;

public class DeepLinks {
    public static void subscribeDeepLink(final SFResultListener listener) {
        AppsFlyerLib.getInstance().subscribeForDeepLink(new DeepLinkListener() {
            @Override
            public void onDeepLinking(DeepLinkResult result) {
                if (result.getStatus() != DeepLinkResult.Status.FOUND) {
                    return;
                }

                if (result.getDeepLink() == null) {
                    return;
                }

                final JSONObject clickEvent = result.getDeepLink().getClickEvent();
                Logger.d("SFSDK", "AppsFlyer Deep link:" + clickEvent);

                // optString yields an empty string for a missing key, and the isEmpty check below
                // treats that as no link.
                final String link = clickEvent.optString("link");
                if (listener != null && !TextUtils.isEmpty(link)) {
                    AppExecutors.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            SFDeepLink deepLink = new SFDeepLink();
                            deepLink.setUri(Uri.parse(link));
                            deepLink.setDeepLink(clickEvent);
                            listener.onResult(deepLink);
                        }
                    });
                }
            }
        });
    }
}
