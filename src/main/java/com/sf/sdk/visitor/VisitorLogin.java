/*
 * Logs a user in as a visitor identified by the device id, with no server call. startLogin reads
 * the device id through initVisitor, which also sets running so later calls skip it. It then
 * reports success with a ListItem holding the visitor login type and that id. An exception
 * anywhere reports failure code 1006 instead.
 */
package com.sf.sdk.visitor;

import com.sf.sdk.lifecycle.LoginRequest;
import com.sf.sdk.channel.LoginChannels;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.login.BaseLoginHandler;
import com.sf.sdk.session2.ListItem;
import com.sf.sdk.util.DeviceIdUtils;

public class VisitorLogin extends BaseLoginHandler {
    private String visitorId;

    public VisitorLogin() {
        super();
        this.loginType = LoginChannels.VISITOR;
    }

    /**
     * Work happens in startLogin, not here.
     */
    @Override
    public void login() { }

    @Override
    public void startLogin(LoginRequest request) {
        try {
            // Once running is set, the stored id is reused, so repeat logins send the same visitor
            // id.
            if (!this.running) {
                this.initVisitor();
            }

            Logger.i("SFSDK", "Visitor login start...");
            this.sendLoginRequest(visitorId);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("SFSDK", "Visitor login failed with exception:" + e.getMessage());
            this.notifyFailed(1006, "Visitor login failed with exception:" + e.getMessage());
        }
    }

    /**
     * Public, so a caller can reread the device id. It also sets running, which makes startLogin
     * skip it afterwards.
     */
    public void initVisitor() {
        this.visitorId = DeviceIdUtils.getDeviceId();
        Logger.i("SFSDK", "Visitor login initialized.");
        this.running = true;
    }

    /**
     * Visitor sessions are not logged out here; the call only logs a warning.
     */
    @Override
    public void cancel() {
        Logger.w("SFSDK", "Visitor login doesn't support logout.");
    }


    /**
     * No network call. Success is reported at once, with the login type as loginType and the
     * visitor id as openId.
     */
    private void sendLoginRequest(String visitorId) {
        ListItem item = new ListItem();
        item.setLoginType(this.loginType);
        item.setOpenId(visitorId);
        this.notifySuccess(item);

    }

    /**
     * Visitor login needs no installed app, so this always returns true.
     */
    @Override
    public boolean isInstalled() {
        return true;
    }
}
