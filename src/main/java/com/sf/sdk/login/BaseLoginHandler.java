/*
 * Base for login handlers. initialize stores the app id and context, and the requesting
 * LoginRequest is held weakly so its activity can be reached without keeping it alive. The loading
 * dialog is shown and dismissed through AppExecutors.executeOnMainThread. Subclasses report
 * results with notifySuccess or notifyFailed; both dismiss the dialog and forward to
 * LoginManager2, and success then calls login().
 */
package com.sf.sdk.login;

import android.app.Activity;
import android.content.Context;

import com.sf.sdk.dialog.LoadingDialog;
import com.sf.sdk.login2.LoadingUtils;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.lifecycle.LoginRequest;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.session2.ListItem;

import java.lang.ref.WeakReference;

public abstract class BaseLoginHandler implements LoginHandler {

    protected String appId;
    protected int loginType;
    protected Context context;
    protected volatile boolean running = false;
    /**
     * Weak reference, so getActivity returns null once the request has been collected.
     */
    protected WeakReference<LoginRequest> hostRef;
    /**
     * Assigned and dismissed only inside runnables posted through executeOnMainThread.
     */
    private LoadingDialog loadingDialog;

    @Override
    public void initialize(Context context, String appId) {
        this.appId = appId;
        this.context = context;
    }

    /**
     * A different earlier reference is cleared. A new weak reference is always created, even for
     * the same request.
     */
    public void attachHost(final LoginRequest request) {
        if (hostRef != null && hostRef.get() != request) {
            hostRef.clear();
            hostRef = null;
        }
        hostRef = new WeakReference<>(request);
    }

    @Override
    public int getLoginType() {
        return loginType;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    protected void dismissLoading() {
        AppExecutors.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                LoadingUtils.dismiss(loadingDialog);
            }
        });
    }

    protected Activity getActivity() {
        LoginRequest host = hostRef == null ? null : hostRef.get();
        return host != null ? host.getActivity() : null;
    }

    /**
     * Nothing is shown unless the platform's showLoading flag is set. The activity passed to
     * LoadingUtils may be null.
     */
    protected void showLoading() {
        // Only shown when the login was started with showLoading.
        if (!SFPlatformImpl.getInstance().isShowLoading()) {
            return;
        }
        AppExecutors.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog = LoadingUtils.show(getActivity(), true);
            }
        });
    }

    /**
     * Order of steps: dismiss the dialog, report success to LoginManager2, then call the
     * subclass's login().
     */
    protected void notifySuccess(final ListItem item) {
        AppExecutors.executeOnMainThread(new Runnable() {

            @Override
            public void run() {
                dismissLoading();
                LoginManager2.getInstance().onLoginSuccess(loginType, item);
                login();
            }
        });
    }

    protected void notifyFailed(final int resultCode, final String msg) {
        AppExecutors.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                LoginManager2.getInstance().onLoginFailed(loginType, resultCode, msg);
            }
        });
    }
}
