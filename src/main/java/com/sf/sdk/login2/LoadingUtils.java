/*
 * Static wrappers that create a LoadingDialog for an activity and dismiss it later. The caller
 * keeps the returned dialog, which may be null, and passes it to dismissLoading when the request
 * ends.
 */
package com.sf.sdk.login2;

import android.app.Activity;

import com.sf.sdk.dialog.LoadingDialog;

/**
 * Shows and dismisses the SDK's loading dialog around a request.
 */
public class LoadingUtils {

    /**
     * Returns the dialog shown, or null when show is false or the activity is finishing or gone.
     */
    public static LoadingDialog showLoading(Activity activity, boolean show) {
        // Showing a dialog on a finishing or destroyed activity can fail with a bad window token,
        // so those cases show nothing.
        if (!show || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        return dialog;
    }

    /**
     * Null-safe; a dialog whose window is gone is ignored.
     */
    public static void dismissLoading(LoadingDialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showLoading.
     */
    public static LoadingDialog show(Activity activity, boolean show) {
        return showLoading(activity, show);
    }

    public static void dismiss(LoadingDialog dialog) {
        dismissLoading(dialog);
    }
}
