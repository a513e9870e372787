// Stand-in for Google User Messaging Platform (com.google.android.ump): the consent form comes
// from Google's servers, which can't be had here.
package com.google.android.ump;

/**
 * What a consent update is asked with.
 */
public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static final class Builder {

        /**
         * The consent stand-in asks the same of every user.
         */
        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            // The flag is dropped here, while UMP sends it with the consent request.
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
