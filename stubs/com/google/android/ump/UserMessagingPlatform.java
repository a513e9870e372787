// Stand-in for Google User Messaging Platform (com.google.android.ump): the consent form comes
// from Google's servers, which can't be had here.
package com.google.android.ump;

import android.content.Context;

/**
 * Gives the consent information and loads the consent form, which fails while no form is
 * available (consent not yet asked for).
 */
public final class UserMessagingPlatform {

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        if (getConsentInformation(context).isConsentFormAvailable()) {
            // The listener is called at once on the calling thread, while UMP loads the form over
            // the network and calls back later.
            successListener.onConsentFormLoadSuccess(new ConsentForm());
        } else {
            // 3 is UMP's INVALID_OPERATION.
            failureListener.onConsentFormLoadFailure(new FormError(3, "No available form can be built."));
        }
    }
}
