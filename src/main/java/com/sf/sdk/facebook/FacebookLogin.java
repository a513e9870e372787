/*
 * Signs a user in through the Facebook SDK and hands the account, as a ListItem, to the base login
 * handler. startLogin makes sure the lazily created LoginManager and CallbackManager exist, hooks
 * an activity listener onto the request, logs out any earlier session and starts a read-permission
 * login. Facebook's activity result is fed back through that listener into the CallbackManager.
 * Success triggers a Graph "me" query whose result becomes the ListItem, while cancel and error
 * report failure codes 1018 and 1006. login() undoes the hookup (callback, listener and host
 * reference) and runs when the host activity is destroyed.
 */
package com.sf.sdk.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.channel.LoginChannels;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.core.R;
import com.sf.sdk.data.SFSize;
import com.sf.sdk.lifecycle.ActivityListener;
import com.sf.sdk.lifecycle.ActivityListenerAdapter;
import com.sf.sdk.lifecycle.LoginRequest;
import com.sf.sdk.login.BaseLoginHandler;
import com.sf.sdk.session2.ListItem;
import com.sf.sdk.util.PackageUtils;
import com.sf.sdk.util.UiUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookLogin extends BaseLoginHandler {

    private static final List READ_PERMISSIONS;

    static {
        // Read scopes asked for in every login attempt, passed unchanged to both
        // logInWithReadPermissions calls.
        READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_friends");
    }

    private LoginManager loginManager;
    private CallbackManager callbackManager;

    public FacebookLogin() {
        // 4 identifies this channel; it is copied into each ListItem and into the analytics
        // failure reports.
        loginType = 4;
    }


    @Override
    public boolean isInstalled() {
        try {
            // Touching the companion fails when the Facebook SDK is not on the classpath.
            LoginManager.Companion companion = LoginManager.Companion;
            // Returns true only if the Facebook SDK classes load; it does not check for the
            // Facebook app.
            return true;
        } catch (Throwable e) {
            //ignore.
        }
        return false;
    }


    /**
     * Both managers are created together on first use and reused afterwards, so the callback
     * registered in startLogin and the one fed by onActivityResult share one CallbackManager.
     */
    private void ensureLoginManager() {
        if (loginManager == null) {
            loginManager = LoginManager.getInstance();
            callbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * Repeated calls do nothing once running. running is set only after the manager exists, and it
     * is reset on any exception so startLogin can retry.
     */
    public void init() {
        try {
            if (running) {
                Logger.w("SFSDK", "Facebook login init already. just ignore.");
                return;
            }
            ensureLoginManager();

            if (loginManager == null) {
                return;
            }
            Logger.i("SFSDK", "Facebook login initialized.");
            running = true;
        } catch (Exception e) {
            Logger.e("SFSDK", "Facebook login init failed with exception.", e);
            running = false;
            e.printStackTrace();
        }
    }

    @Override
    public void startLogin(LoginRequest request) {
        final Activity activity = request.getActivity();
        try {
            // A missing Facebook app only shows a toast and writes a log line; the login still
            // goes ahead.
            if (!PackageUtils.isAppInstalled(activity, LoginChannels.facebookPackages)) {
                UiUtils.showStringToast(activity, R.string.sf_facebook_not_installed);
                Logger.e("SFSDK", "Facebook link failed. The facebook app is not installed.");
            }
            // A failed or skipped init is retried once here; if running is still false, the login
            // ends with 1006.
            if (!running) {
                Logger.i("SFSDK", "Facebook not initialized. just call init to retry.");
                init();
            }
            if (!running) {
                Logger.e("SFSDK", "Facebook login init failed.");
                notifyFailed(1006, activity.getString(R.string.sf_error_1006));
                return;
            }
            // The listener must be in place before login starts, or the activity result carrying
            // Facebook's answer would not reach callbackManager.
            request.getListenerRegistry().addListener(activityResultListener);
            attachHost(request);

            ensureLoginManager();
            // Logging out first drops any cached session, so the user goes through the sign-in
            // flow again.
            loginManager.logOut();
            // Registered on each start; login() unregisters it when the host goes away.
            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Logger.i("SFSDK", "Facebook login success. facebook user id:" + loginResult.getAccessToken().getUserId());
                    requestProfile(loginResult.getAccessToken());
                }

                @Override
                public void onCancel() {
                    Logger.i("SFSDK", "Facebook login failed. user cancel");
                    notifyFailed(1018, activity.getString(R.string.sf_error_login_canceled));
                    // Analytics gets channel 4 with -5 for a user cancel and -1 for an SDK error.
                    AnalyticsManager.getInstance().notifyAuthorizationFailed(4, -5, "Sign in action cancelled.");
                }

                @Override
                public void onError(FacebookException error) {
                    Logger.e("SFSDK", "Facebook login failed with exception:" + error);
                    error.printStackTrace();
                    // The error text is appended to the localized message.
                    notifyFailed(1006, activity.getString(R.string.sf_error_1006) + error);
                    AnalyticsManager.getInstance().notifyAuthorizationFailed(4, -1, String.format("[%s]%s", error.getClass().getName(), error));
                }
            });

            Fragment fragment = request.getFragment();
            // An androidx Fragment is used with the CallbackManager overload; otherwise the
            // platform fragment from the request is passed.
            if (fragment != null) {
                loginManager.logInWithReadPermissions(fragment, callbackManager, READ_PERMISSIONS);
            } else {
                android.app.Fragment appFragment = request.getAppFragment();
                loginManager.logInWithReadPermissions(appFragment, READ_PERMISSIONS);
            }
        } catch (Exception e) {
            Logger.e("SFSDK", "Facebook login failed with exception:" + e.getMessage());
            e.printStackTrace();
            // Any exception during setup ends as 1006, with the exception message appended.
            notifyFailed(1006, activity.getString(R.string.sf_error_1006) + e.getMessage());
        }
    }

    @Override
    public void cancel() {
        // There is nothing to log out before the first init or login.
        if (loginManager == null) {
            return;
        }
        try {
            loginManager.logOut();
        } catch (Exception e) {
            Logger.e("SFSDK", "Facebook logout failed with exception.", e);
            e.printStackTrace();
        }
    }

    @Override
    public void login() {
        // Tears down what startLogin set up: the callback, the activity listener (only while the
        // request is still active) and the host reference. The listener's onDestroy also runs
        // this.
        if (loginManager != null) {
            loginManager.unregisterCallback(callbackManager);
        }
        LoginRequest request = hostRef.get();
        if (request != null && request.isActive()) {
            request.getListenerRegistry().removeListener(activityResultListener);
        }
        hostRef.clear();
    }

    private void requestProfile(final AccessToken token) {
        // The loading indicator shows while the Graph query is in flight; saveUser runs from its
        // completion callback.
        showLoading();
        Bundle params = new Bundle();
        // Asks for id, name, email, picture and token_for_business in a single GET.
        params.putString("fields", "id,name,email,picture,token_for_business");
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // Called on failure too, so every completed query ends in notifySuccess.
                saveUser(token, object);
            }
        });
        request.setParameters(params);
        request.setHttpMethod(HttpMethod.GET);
        request.executeAsync();
    }

    /**
     * The openId is the Facebook user id, or "userId|businessToken" when a business token comes
     * back, e.g. "123|abc". The channelToken holds the access token. A null Graph result falls back
     * to the cached Profile.
     */
    private void saveUser(AccessToken token, JSONObject object) {
        ListItem item = new ListItem();
        item.setLoginType(loginType);
        item.setOpenId(token.getUserId());
        item.setChannelToken(token.getToken());
        if (object != null) {
            // optString yields an empty string for a missing name or email.
            item.setName(object.optString("name"));
            item.setEmail(object.optString("email"));
            String businessToken = object.optString("token_for_business");
            if (!TextUtils.isEmpty(businessToken)) {
                item.setOpenId(token.getUserId() + "|" + businessToken);
            }

            JSONObject picture = object.optJSONObject("picture");
            if (picture != null) {
                JSONObject pictureData = picture.optJSONObject("data");
                if (pictureData != null) {
                    item.setPicture(pictureData.optString("url"));
                    // The picture size is set only when both width and height are present.
                    if (pictureData.has("width") && pictureData.has("height")) {
                        item.setPictureSize(new SFSize(pictureData.optInt("width"), pictureData.optInt("height")));
                    }
                }
            }
        } else {
            Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
                item.setName(profile.getName());
                Uri picture = profile.getPictureUri();
                // A profile without a picture URI leaves the picture null.
                item.setPicture(picture == null ? null : picture.toString());
            }
        }
        // Success is reported even when neither the Graph object nor a Profile is available; the
        // item then carries only the id and token.
        notifySuccess(item);
    }

    /**
     * Kept in a field so the same instance added in startLogin can be removed in login().
     */
    private final ActivityListener activityResultListener = new ActivityListenerAdapter() {
        @Override
        public void onDestroy() {
            login();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Logger.i("SFSDK", "onActivityResult called in facebook login.requestCode:" + requestCode);
            if (callbackManager != null) {
                // Forwarding lets the Facebook SDK match the result to the login and fire the
                // registered FacebookCallback.
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    };
}
