/*
 * Checks whether Google Play services can be used, and for errors the user can fix, shows the
 * library's install or update dialog on the main thread.
 */
package com.sf.sdk.playgames;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sf.sdk.service.AppExecutors;

public class PlayServicesUtil {

    /**
     * 检查谷歌框架是否可用
     *
     * @param context 上下文
     * @return true-框架可用，false-框架不可用
     */
    public static boolean isPlayServicesAvailable(Context context) {
        // Only ConnectionResult.SUCCESS counts as available; every other status returns false.
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * 检查Google Play服务是否可用，并显示对话框（如有）。
     *
     * @param activity 活动，用于显示错误框
     * @return true = 已安装or已更新，false = 未安装or不兼容
     */
    public static boolean checkPlayServices(final Activity activity) {
        // Checked with the application context; the activity is needed only to show the dialog.
        final int resultCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity.getApplication());

        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }

        // 显示错误对话框，让用户安装或更新谷歌框架。
        if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
            // The dialog is posted to the main thread, so this method may return before it
            // appears.
            AppExecutors.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // 100002 is passed as the request code for the dialog's resolution result.
                    Dialog dialog = GoogleApiAvailability.getInstance()
                            .getErrorDialog(activity, resultCode, 100002);
                    if (dialog != null) {
                        // The Back key dismisses the dialog, but touching outside it does not.
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                }
            });
        }

        // Returns false even when a dialog is shown, so callers must check again later.
        return false;
    }
}
