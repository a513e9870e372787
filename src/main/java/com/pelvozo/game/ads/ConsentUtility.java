/*
 * Runs the consent-message flow through the User Messaging Platform and keeps the activity,
 * consent information and loaded form in static fields. init must run first, because every
 * platform call passes the stored activity. updateConsentInformation refreshes the consent state
 * and, if a form is available, calls loadForm. loadForm caches the loaded form, shows it only
 * while consent is still required, and loads a new form after each dismissal. Every failure is
 * only logged under TAG as error code and message, with no retry.
 */
package com.pelvozo.game.ads;

import android.util.Log;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import org.cocos2dx.javascript.AppActivity;

public abstract class ConsentUtility {

    private static String TAG = "Block Zone";
    private static AppActivity activity = null;

    /**
     * Set by updateConsentInformation; loadForm's success callback reads its status, so loadForm
     * relies on that call having happened first.
     */
    private static ConsentInformation consentInformation;

    /**
     * Holds the latest loaded form and is replaced on each successful load; presentForm needs at
     * least one load to have succeeded.
     */
    private static ConsentForm consentForm;

    public static void updateConsentInformation() {
        // The request marks the user as not under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        if (consentInformation.isConsentFormAvailable()) {
                            loadForm();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Handle the error.
                        handleFormError(formError);
                    }
                });
    }

    private static void handleFormError(FormError formError) {
        Log.w(
                TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
    }

    public static void loadForm() {
        // Loads a consent form. Must be called on the main thread.
        UserMessagingPlatform.loadConsentForm(
                activity,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        ConsentUtility.consentForm = consentForm;
                        // A form loaded under any other status stays cached here but is not shown
                        // until presentForm is called.
                        if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED){
                            presentForm();
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // Handle the error
                        handleFormError(formError);
                    }
                });
    }

    public static void presentForm(){
        consentForm.show(
            activity,
            new ConsentForm.OnConsentFormDismissedListener() {
                // Reloading after each dismissal keeps a fresh form cached; if the status is still
                // REQUIRED when it loads, that form is shown again at once.
                @Override
                public void onConsentFormDismissed(FormError formError) {
                    //关闭后重新加载
                    loadForm();
                }
            });
    }

    public static void init(AppActivity activity) {
        ConsentUtility.activity = activity;
    }
}
