// Stand-in for Google User Messaging Platform (com.google.android.ump): the consent form comes
// from Google's servers, which can't be had here.
package com.google.android.ump;

import android.app.Activity;

/**
 * A loaded consent form. Showing it stands for the user answering it at once: consent is recorded
 * as obtained, one line is printed ("[UMP] ..."), and the form is dismissed without error.
 */
public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new ConsentInformation(activity).setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        System.out.println("[UMP] consent form shown and answered: consent obtained");
        listener.onConsentFormDismissed(null);
    }
}
