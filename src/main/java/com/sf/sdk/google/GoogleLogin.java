/*
 * Runs Google account sign-in and turns the chosen account into a ListItem for the login pipeline.
 * startLogin checks Play Services, initializes on demand through init and initClient, then
 * launches the sign-in intent under request code 100001 after registering activityListener on the
 * request. The result comes back through activityListener to handleSignInResult, which reports
 * either notifySuccess with the mapped account or notifyFailed plus an analytics event.
 * signInClient is built once and shared by startLogin, cancel and init, and running gates whether
 * startLogin proceeds at all.
 */
package com.sf.sdk.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.core.R;
import com.sf.sdk.lifecycle.ActivityListener;
import com.sf.sdk.lifecycle.ActivityListenerAdapter;
import com.sf.sdk.lifecycle.LoginRequest;
import com.sf.sdk.login.BaseLoginHandler;
import com.sf.sdk.login.LoginManager2;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.playgames.ErrorMessages;
import com.sf.sdk.playgames.PlayServicesUtil;
import com.sf.sdk.session2.ListItem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * GoogleLogin handler.
 */
public class GoogleLogin extends BaseLoginHandler {
    /**
     * Built lazily by initClient and reused afterwards; it stays null when no web client id is
     * configured, which is what keeps init from setting running.
     */
    private GoogleSignInClient signInClient;

    public GoogleLogin() {
        // The same literal 3 is passed as the channel to notifyAuthorizationFailed in
        // handleSignInResult, so the two must be changed together.
        this.loginType = 3;
    }

    @Override
    public boolean isInstalled() {
        // Class.forName throws when the Play Services sign-in classes are not on the classpath,
        // and catching Throwable also covers linkage errors, so a missing library yields false
        // instead of a crash.
        try {
            Class<?> gos = Class.forName("com.google.android.gms.auth.api.signin.GoogleSignInClient");
            return gos != null;
        } catch (Throwable e) {
            return false;
        }
    }

    private void initClient() {
        // Builds the client only on first use; later calls return immediately even if the web
        // client id has since changed.
        if (null == signInClient) {
            String webClientId = SdkManager.getInstance().getGoogleWebClientId();
            // Without a web client id the ID token cannot be requested, so initialization is
            // abandoned and signInClient is left null.
            if (TextUtils.isEmpty(webClientId)) {
                Logger.e("SFSDK", "Google login init failed. Google web client id is not set in manager console.");
                return;
            }
            Logger.i("SFSDK", "The GoogleSignIn web client id:" + webClientId);
            GoogleSignInOptions gso =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestIdToken(webClientId)
                            .build();

            // Uses the handler's own context rather than the request's activity, so the client
            // outlives any single login request.
            signInClient = GoogleSignIn.getClient(context, gso);
        }
    }

    @Override
    public void startLogin(LoginRequest request) {
        final Activity activity = request.getActivity();
        try {
            // When Play Services are unavailable it returns without any success or failure
            // callback.
            if (!PlayServicesUtil.checkPlayServices(activity)) {
                return;
            }
            Logger.i("SFSDK", "Google login called.");
            if (!running) {
                Logger.i("SFSDK", "Google not initialized, just call init to retry.");
                // A failed earlier init is retried here; the second check below decides whether
                // the retry worked.
                init();
            }
            if (!running) {
                // still uninitialized, error occurs while init, just give an error
                Logger.e("SFSDK", "Google login init failed.");
                // This branch reports through LoginManager2 directly, while the catch block below
                // uses notifyFailed.
                LoginManager2.getInstance().onLoginFailed(loginType, 1006, activity.getString(R.string.sf_error_1006));
                return;
            }
            // The listener must be registered before the intent is started, otherwise
            // onActivityResult for 100001 would never reach handleSignInResult.
            request.getListenerRegistry().addListener(activityListener);
            // keep the passed in activity info
            attachHost(request);
            // show loading view
            showLoading();
            initClient();
            // Signing out first clears the previously selected account, so the request does not
            // simply reuse it.
            signInClient.signOut();
            //start signIn action
            request.startActivityForResult(signInClient.getSignInIntent(), 100001);
        } catch (Exception ex) {
            Logger.e("SFSDK", "Google login failed with exception.", ex);
            ex.printStackTrace();
            // The exception text is appended to the localized message, so callers see both the
            // generic error and the cause.
            notifyFailed(1006, activity.getString(R.string.sf_error_1006) + ex.getMessage());
        }
    }

    /**
     * Method to init manually
     */
    public void init() {
        try {
            // Repeated calls are ignored once running is true, so a second init never rebuilds the
            // client.
            if (running) {
                Logger.w("SFSDK", "GoogleLogin init already. just ignore.");
                return;
            }
            initClient();
            // initClient returns quietly when the web client id is empty; this check turns that
            // into running staying false, which startLogin reports as error 1006.
            if (null == signInClient) {
                return;
            }
            Logger.i("SFSDK", "Google login initialized.");
            running = true;
        } catch (Exception ex) {
            Logger.e("SFSDK", "Google login init failed with exception.", ex);
            running = false;
            ex.printStackTrace();
        }
    }

    @Override
    public void cancel() {
        // Nothing to sign out from if the client was never built.
        if (signInClient == null) {
            return;
        }
        try {
            // logout
            signInClient.signOut()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Logger.i("SFSDK", "Google logout complete.");
                        }
                    });
        } catch (Exception ex) {
            Logger.e("SFSDK", "Google logout failed with exception.", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Unregisters the result listener when request.isActive() is true, then drops the held request.
     */
    @Override
    public void login() {
        if (null != hostRef) {
            LoginRequest request = hostRef.get();
            if (request != null && request.isActive()) {
                request.getListenerRegistry().removeListener(activityListener);
            }
            hostRef.clear();
        }
    }

    /**
     * Bound to the request's activity lifecycle; it is added in startLogin and removed again
     * through login, which onDestroy calls so that a destroyed activity no longer holds this
     * handler.
     */
    private final ActivityListener activityListener = new ActivityListenerAdapter() {
        @Override
        public void onDestroy() {
            super.onDestroy();
            login();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results for any other request code are ignored because other components may share
            // the same activity.
            if (requestCode == 100001) {
                handleSignInResult(data);
            }
        }
    };

    private void handleSignInResult(Intent data) {
        // Loading is dismissed before parsing, so every outcome below, including exceptions, ends
        // with the loading view hidden.
        dismissLoading();
        Context context = getActivity();
        // Defaults to the generic failure code; only a recognized cancellation switches it to
        // 1018.
        int result = 1006;
        try {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            // A null or expired account is treated as failure, but the failure is only reported
            // when the activity is still available.
            if (account != null && !account.isExpired()) {
                // Signed in successfully, show authenticated UI.
                Logger.i("SFSDK", "Google login result. accountId: " + account.getId()
                        + "; displayName:" + account.getDisplayName());
                sendAccountInfo(account);
            } else {
                if (context != null) {
                    notifyFailed(1006, context.getString(R.string.sf_error_1006));
                }
            }
        } catch (ApiException e) {
            e.printStackTrace();
            int code = e.getStatusCode();
            String errorMessage = ErrorMessages.getMessage(code);
            Logger.e("SFSDK", "Google signIn failed. code = " + code + ", message = " + errorMessage, e);
            // Cancellation is detected from the status code, and the localized cancel message
            // replaces the ErrorMessages text only when a context exists to read it from.
            if (context != null && ErrorMessages.isSignInCancelled(code)) {
                result = 1018;
                errorMessage = context.getString(R.string.sf_error_login_canceled);
            }
            // The status code is prefixed in brackets, e.g. code 7 with message M is reported as
            // "[7]M".
            notifyFailed(result, String.format(Locale.getDefault(), "[%d]%s", code, errorMessage));
            // notify authorization failed event
            Map<String, Serializable> extra = null;
            // Only developer errors attach the configured web client id, since that value is what
            // such errors are checked against.
            if (ErrorMessages.isDeveloperError(code)) {
                extra = new HashMap<>();
                extra.put("web_client_id", SdkManager.getInstance().getGoogleWebClientId());
            }
            AnalyticsManager.getInstance().notifyAuthorizationFailed(3, code, errorMessage, extra);
        }
    }

    /**
     * Parse the GoogleSignInAccount to a ListItem
     *
     * @param account GoogleSignInAccount
     */
    private void sendAccountInfo(GoogleSignInAccount account) {
        ListItem user = new ListItem();
        user.setLoginType(loginType);
        user.setOpenId(account.getId());
        user.setName(account.getDisplayName());
        // The ID token is present because initClient requested it with requestIdToken; it is the
        // credential passed on as the channel token.
        user.setChannelToken(account.getIdToken());
        user.setEmail(account.getEmail());
        Uri photoUri = account.getPhotoUrl();
        // The photo URL is optional, so picture may be null.
        user.setPicture(photoUri == null ? null : photoUri.toString());
        notifySuccess(user);
    }

}
