/*
 * Each operation pairs a success callback with a failure callback that carries an int code and a
 * message. Logout, deletion and exit have only one outcome. On link success the user is the
 * account as it is after linking.
 */
package com.sf.sdk;

import com.sf.sdk.data.SFOrder;
import com.sf.sdk.data.SFUser;

/**
 * The game's result channel for the whole SDK: init, login, linking, payment, logout, account
 * deletion and exit. Callbacks arrive on the main thread.
 */
public interface SFSDKListener {

    void onInitSuccess();

    void onInitFailed(int code, String message);

    void onLoginSuccess(SFUser user);

    void onLoginFailed(int code, String message);

    void onLinkSuccess(SFUser user);

    void onLinkFailed(int code, String message);

    void onPaymentSuccess(SFOrder order);

    void onPaymentFailed(int code, String message);

    void onLogout();

    /**
     * The account was deleted and the session cleared.
     */
    void onDeleted();

    /**
     * Role data of type 4 (exit) was submitted.
     */
    void onExitGame();
}
