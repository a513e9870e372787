// Stand-in for Google Play services availability (play-services-base GoogleApiAvailability): the
// Play services host app can't be had here, so it is taken as present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Reports Play services as available; the rest (which errors a user can resolve, their texts) is
 * the real {@link GoogleApiAvailabilityLight}'s.
 */
public class GoogleApiAvailability extends GoogleApiAvailabilityLight {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        // This is always SUCCESS here, while the SDK checks the device's Play services.
        return ConnectionResult.SUCCESS;
    }

    /**
     * A dialog telling the error, or null when the user can't resolve it.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }
        // requestCode is unused and the dialog has no button to resolve the error, unlike the
        // SDK's.
        return new AlertDialog.Builder(activity).setMessage(getErrorString(errorCode)).create();
    }
}
