/*
 * Routes each login request to the handler registered for its type and relays the outcome to one
 * pending listener. beginLogin and startLogin share identical logic: an unknown type is rejected
 * with code -1, and a new request is dropped while one started under 3 s ago is still in progress.
 * Otherwise they record the type, listener and start time before delegating. Handlers report back
 * through onLoginSuccess or onLoginFailed, which call the listener on the main thread, clear it
 * and end the in-progress state.
 */
package com.sf.sdk.login;

import android.os.SystemClock;

import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.channel.LoginChannels;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.core.R;
import com.sf.sdk.plugin.PluginInfo;
import com.sf.sdk.plugin.PluginManager;
import com.sf.sdk.lifecycle.LoginRequest;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.session2.ListItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginManager2 {

    /**
     * Keyed by the handler's login type; a later handler with the same type replaces the earlier
     * one.
     */
    private final Map handlers = new ConcurrentHashMap();
    /**
     * The type of the last accepted request, which cancelLogin uses.
     */
    private volatile int currentType;
    private volatile boolean loginInProgress;
    private SFRequestResultListener listener;
    /**
     * An SystemClock.elapsedRealtime value in milliseconds, compared against the 3 s window.
     */
    private long lastStartTime = 0;

    /**
     * The instance comes from PluginManager rather than from a static field here.
     */
    public static LoginManager2 getInstance() {
        return PluginManager.getInstance().getLoginManager();
    }

    /**
     * Plugins that are not LoginHandler instances are ignored.
     */
    public void registerHandler(PluginInfo info) {
        if (info.getPlugin() instanceof LoginHandler) {
            LoginHandler handler = (LoginHandler) info.getPlugin();
            int type = handler.getLoginType();
            handlers.put(type, handler);
        }
    }

    /**
     * When the handler is missing, request.getActivity() is used to build the message, so the
     * request must have an activity.
     */
    public void beginLogin(LoginRequest request, int loginType, SFRequestResultListener listener) {
        final LoginHandler handler = (LoginHandler) this.handlers.get(loginType);
        if (handler == null) {
            String msg = request.getActivity().getString(R.string.sf_login_type_not_support);
            Logger.e("SFSDK", LoginChannels.getChannelName(loginType) + " link failed." + msg);
            if (listener != null) {
                listener.onFailed(-1, msg);
            }
            return;
        }

        // 抛弃3秒内的请求
        if (loginInProgress && (SystemClock.elapsedRealtime() - lastStartTime < 3000)) {
            Logger.w("SFSDK", "Already has a login task. just ignore.");
            return;
        }

        loginInProgress = true;
        currentType = loginType;
        this.listener = listener;
        lastStartTime = SystemClock.elapsedRealtime();
        handler.startLogin(request);
    }

    public void startLogin(LoginRequest request, int loginType, SFRequestResultListener listener) {
        final LoginHandler handler = (LoginHandler) this.handlers.get(loginType);
        if (handler == null) {
            String msg = request.getActivity().getString(R.string.sf_login_type_not_support);
            Logger.e("SFSDK", LoginChannels.getChannelName(loginType) + " link failed." + msg);
            if (listener != null) {
                listener.onFailed(-1, msg);
            }
            return;
        }

        // 抛弃3秒内的请求
        if (loginInProgress && (SystemClock.elapsedRealtime() - lastStartTime < 3000)) {
            Logger.w("SFSDK", "Already has a login task. just ignore.");
            return;
        }

        loginInProgress = true;
        currentType = loginType;
        this.listener = listener;
        lastStartTime = SystemClock.elapsedRealtime();
        handler.startLogin(request);
    }

    /**
     * Cancels the last accepted type only; the listener and the in-progress flag are left for the
     * handler's result callbacks to reset.
     */
    public void cancelLogin() {
        final LoginHandler handler = (LoginHandler) this.handlers.get(currentType);
        if (handler != null) {
            handler.cancel();
        }
    }

    /**
     * loginType is not used. The listener is cleared after the call, so a second result for the
     * same login reaches no one.
     */
    public void onLoginSuccess(int loginType, final ListItem item) {
        AppExecutors.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(item);
                }
                listener = null;
                loginInProgress = false;
            }
        });
    }

    /**
     * Same reset as onLoginSuccess, so the next request is accepted immediately without waiting
     * for the 3 s window.
     */
    public void onLoginFailed(int loginType, final int resultCode, final String msg) {
        AppExecutors.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed(resultCode, msg);
                }
                listener = null;
                loginInProgress = false;
            }
        });
    }
}
