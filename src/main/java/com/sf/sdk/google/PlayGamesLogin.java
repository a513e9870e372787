/*
 * Runs Google Play Games sign-in and reports the signed-in player with a server auth code.
 * startLogin initializes the Play Games SDK on demand through initSdk, creates signInClient for
 * the activity and calls checkAuthentication. That step reuses an existing authentication or
 * starts the sign-in prompt, then on the main thread chains loadCurrentPlayer, requestServerAuth
 * and sendUserInfo, which ends in notifySuccess. Every failing step funnels into handleError.
 * signInClient is shared state, so checkAuthentication and requestServerAuth only work after
 * startLogin has assigned it.
 */
package com.sf.sdk.google;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.sf.sdk.SFGameService;
import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.channel.LoginChannels;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.core.R;
import com.sf.sdk.lifecycle.LoginRequest;
import com.sf.sdk.login.BaseLoginHandler;
import com.sf.sdk.login.LoginManager2;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.playgames.ErrorMessages;
import com.sf.sdk.playgames.PlayGamesService;
import com.sf.sdk.playgames.PlayServicesUtil;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.session2.ListItem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PlayGamesLogin extends BaseLoginHandler {
    /**
     * Reassigned on every startLogin from that call's activity; it is null until the first login.
     */
    private GamesSignInClient signInClient;

    public PlayGamesLogin() {
        // LoginChannels.PLAY_GAMES is also the channel handleError reports to analytics, keeping
        // login type and analytics in step.
        this.loginType = LoginChannels.PLAY_GAMES;
    }

    /**
     * Called only once authentication has succeeded; a loaded player moves on to
     * requestServerAuth, and a failure goes to handleError with the task's exception.
     */
    private void loadCurrentPlayer(final Activity activity) {
        final Task<Player> currentPlayerTask = PlayGames.getPlayersClient(activity).getCurrentPlayer();
        currentPlayerTask.addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(@NonNull Task<Player> task) {
                if (task.isSuccessful()) {
                    Player player = task.getResult();
                    requestServerAuth(activity, player);
                } else {
                    Logger.e("SFSDK", "Google Games get current player failed." + task.getException());
                    handleError(activity, task.getException());
                }
            }
        });
    }

    private void checkAuthentication(final Activity activity) {
        // The continuation runs on the worker thread and always yields a Task of
        // AuthenticationResult, so both branches can share the single listener below.
        Task<AuthenticationResult> isAuthenticatedTask =
                signInClient.isAuthenticated()
                        .continueWithTask(AppExecutors.workerThread(), new Continuation<AuthenticationResult, Task<AuthenticationResult>>() {
                            @Override
                            public Task<AuthenticationResult> then(@NonNull Task<AuthenticationResult> task) {
                                // getResult is only read after isSuccessful, since calling it on a
                                // failed task would throw.
                                if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                                    // Already authenticated, then don't trigger sign-in prompt
                                    TaskCompletionSource<AuthenticationResult> taskCompletionSource = new TaskCompletionSource<AuthenticationResult>();
                                    taskCompletionSource.setResult(task.getResult());
                                    return taskCompletionSource.getTask();
                                } else {
                                    // Not authenticated, then launch the sign-in prompt
                                    return signInClient.signIn();
                                }
                            }
                        });

        // The listener runs on the main thread because the follow-up work touches the activity and
        // the game service.
        isAuthenticatedTask.addOnCompleteListener(AppExecutors.mainThread(), new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthenticationResult> task) {
                boolean isAuthenticated =
                        (task.isSuccessful() && task.getResult().isAuthenticated());

                Logger.i("SFSDK", "Google Games authentication state: " + isAuthenticated);

                // loadCurrentPlayer is asynchronous, so the game service is marked authenticated
                // before the player has been loaded.
                if (isAuthenticated) {
                    // Continue with Play Games Services
                    loadCurrentPlayer(activity);
                    SFGameService gameService = SFPlatformImpl.getInstance().getGameService(activity);
                    // Only a PlayGamesService game service is marked; any other implementation is
                    // left untouched.
                    if (gameService instanceof PlayGamesService) {
                        ((PlayGamesService) gameService).markAuthenticated();
                    }
                } else {
                    Logger.e("SFSDK", "Google Games SignIn failed." + task.getException());
                    handleError(activity, task.getException());
                }
            }
        });
    }

    /**
     * Idempotent. running becomes true only if initialize returns without throwing, and startLogin
     * depends on that flag.
     */
    public void initSdk() {
        try {
            if (running) {
                Logger.w("SFSDK", "Google Play Games sign-in init already. just ignore.");
                return;
            }
            String appId = context.getString(R.string.google_games_app_id);
            // An empty app id is only logged; initialization still continues, and any failure
            // surfaces through the exception handler.
            if (TextUtils.isEmpty(appId)) {
                Logger.e("SFSDK", "Google Play Games appId is null or empty.");
            }
            // running is set only after this call returns, so a throwing initialize leaves running
            // false and startLogin fails.
            PlayGamesSdk.initialize(context);
            Logger.i("SFSDK", "Google Play Games sign-in initialized.");
            running = true;
        } catch (Exception ex) {
            Logger.e("SFSDK", "Google Play Games sign-in init failed with exception.", ex);
            running = false;
            ex.printStackTrace();
        }
    }

    @Override
    public void startLogin(LoginRequest request) {
        final Activity activity = request.getActivity();
        try {
            // Without Play Services it returns with no callback at all.
            if (!PlayServicesUtil.checkPlayServices(activity)) {
                return;
            }
            Logger.i("SFSDK", "Google Play Games sign-in called.");
            if (!running) {
                Logger.i("SFSDK", "Google Play Games sign-in not initialized, just call init to retry.");
                initSdk();
            }
            if (!running) {
                // still uninitialized, error occurs while init, just give an error
                Logger.e("SFSDK", "Google Play Games sign-in init failed.");
                // A null exception makes handleError report the generic 1006 failure without an
                // analytics event.
                handleError(activity, null);
                return;
            }
            // keep the passed in activity info
            attachHost(request);
            // show loading view
            showLoading();
            // A fresh client bound to this activity replaces any previous one before
            // authentication is checked.
            signInClient = PlayGames.getGamesSignInClient(activity);
            // do check auto-login
            checkAuthentication(activity);
        } catch (Exception ex) {
            // Loading may already be showing when the exception occurs, so it is dismissed before
            // the failure is reported through LoginManager2.
            dismissLoading();
            Logger.e("SFSDK", "Google Play Games sign-in failed with exception.", ex);
            ex.printStackTrace();
            LoginManager2.getInstance().onLoginFailed(loginType, 1006, activity.getString(R.string.sf_error_1006) + ex.getMessage());
        }
    }

    /**
     * Only releases the held request; no activity listener is registered in this flow, so there is
     * nothing to unregister.
     */
    @Override
    public void login() {
        if (null != hostRef) {
            hostRef.clear();
        }
    }

    /**
     * The value from SdkManager.getGoogleWebClientId() is sent as the web client id. The returned
     * server auth code goes into the success payload.
     */
    private void requestServerAuth(final Activity activity, final Player player) {
        String webClientId = SdkManager.getInstance().getGoogleWebClientId();
        Logger.i("SFSDK", "Google Games SignIn web client id:" + webClientId);
        // false leaves forceRefreshToken off, so no new refresh token is forced; the returned
        // string is the server auth code handed to sendUserInfo.
        signInClient.requestServerSideAccess(webClientId, false).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // A failure at this last step still goes through handleError, so the user gets a
                // failure even though authentication itself succeeded.
                if (task.isSuccessful()) {
                    String serverAuthToken = task.getResult();
                    Logger.i("SFSDK", "Google Games SignIn result. playerId: " + player.getPlayerId() + "; displayName" + player.getDisplayName());
                    sendUserInfo(player, serverAuthToken);
                } else {
                    Logger.e("SFSDK", "Google Games request server side access failed." + task.getException());
                    handleError(activity, task.getException());
                }
            }
        });
    }

    /**
     * Payload for notifySuccess. The player id goes into openId, the display name into name, the
     * server auth code into channelToken and the icon image URL into picture.
     */
    private void sendUserInfo(Player player, String tag) {
        ListItem user = new ListItem();
        user.setLoginType(loginType);
        user.setOpenId(player.getPlayerId());
        user.setName(player.getDisplayName());
        user.setChannelToken(tag);
        user.setPicture(player.getIconImageUrl());
        notifySuccess(user);
    }

    private void handleError(Activity activity, Exception ex) {
        // The code stays 1006 on every path, with no cancellation code; only the message and the
        // analytics report depend on the exception.
        int errorCode = 1006;
        String errorMessage = activity.getString(R.string.sf_error_1006);
        // Non-ApiException failures, null included, keep the localized generic message and send no
        // analytics event.
        if (ex instanceof ApiException) {
            int statusCode = ((ApiException) ex).getStatusCode();
            errorMessage = ErrorMessages.getMessage(statusCode);
            Map<String, Serializable> extra = null;
            // Developer errors attach the configured web client id, which is the value
            // requestServerAuth sent.
            if (ErrorMessages.isDeveloperError(statusCode)) {
                extra = new HashMap<>();
                extra.put("web_client_id", SdkManager.getInstance().getGoogleWebClientId());
            }
            // notify authorization failed event
            AnalyticsManager.getInstance().notifyAuthorizationFailed(LoginChannels.PLAY_GAMES, statusCode, errorMessage, extra);
        }
        notifyFailed(errorCode, errorMessage);
    }

    @Override
    public void cancel() {

    }

    /**
     * Availability is reported unconditionally, without probing the classpath the way GoogleLogin
     * does.
     */
    @Override
    public boolean isInstalled() {
        return true;
    }
}
