// Stand-in for Google User Messaging Platform (com.google.android.ump): the consent form comes
// from Google's servers, which can't be had here.
package com.google.android.ump;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A loaded consent form, shown once at most (a form for a later showing is loaded anew). Showing it
 * stands for the user answering it at once: consent is recorded as obtained, one line is recorded
 * in {@link #LOG} and printed ("[UMP] ..."), and the form is dismissed without error.
 */
public class ConsentForm {

    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    private boolean shown;

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        if (shown) {
            // 3 is UMP's INVALID_OPERATION.
            listener.onConsentFormDismissed(new FormError(3, "The consent form was shown already."));
            return;
        }
        shown = true;
        // OBTAINED is set without asking anyone, while UMP's form records whatever the user
        // answers.
        new ConsentInformation(activity).setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        String line = "[UMP] consent form shown and answered: consent obtained";
        LOG.add(line);
        System.out.println(line);
        listener.onConsentFormDismissed(null);
    }
}
