/*
 * Plugin contract for one login type, keyed by getLoginType and driven through startLogin and
 * cancel.
 */
package com.sf.sdk.login;

import com.sf.sdk.plugin.SdkPlugin;
import com.sf.sdk.lifecycle.LoginRequest;

public interface LoginHandler extends SdkPlugin {

    int getLoginType();

    void startLogin(LoginRequest request);

    void login();

    void cancel();
}
