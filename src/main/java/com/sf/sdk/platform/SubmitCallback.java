package com.sf.sdk.platform;

import com.sf.sdk.SFRequestListener;
import com.sf.sdk.api.Callback;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFRoleData;
import com.sf.sdk.service.AppExecutors;

/**
 * Result handler for RoleApi.submit that logs the outcome and posts a task to the main thread, which
 * hands the server's answer to the listener of submit (if any).
 */
class SubmitCallback implements Callback {
    final SFPlatformImpl platform;
    final SFRoleData roleData;
    final SFRequestListener listener;

    SubmitCallback(SFPlatformImpl platform, SFRoleData roleData, SFRequestListener listener) {
        this.platform = platform;
        this.roleData = roleData;
        this.listener = listener;
    }

    @Override
    public void onFailed(int errorCode, String errorMessage) {
        Logger.e("SFSDK", "Failed to submit game data, message:" + errorMessage);
        AppExecutors.executeOnMainThread(new SubmitFailedTask(this, errorCode, errorMessage));
    }

    @Override
    public void onSuccess(Object result) {
        Logger.i("SFSDK", "Submit game data " + roleData.getType() + " successfully.");
        AppExecutors.executeOnMainThread(new SubmitSuccessTask(this));
    }
}
