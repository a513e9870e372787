/*
 * Holds per-token user values, such as the account ID, a generated identify ID and three flags, in
 * a PreferenceStore of its own. Unset flags read as not opted out, not paused and enabled.
 */
package com.sf.sdk.storage;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

public class UserSettings {

    private final PreferenceStore prefs;

    public UserSettings(Context context, String token) {
        prefs = new PreferenceStore(context, token);
    }

    public String getAccountId() {
        return prefs.getString("account_id");
    }

    public void setIdentifyId(String identifyId) {
        prefs.putString("identify_id", identifyId);
    }

    public String getOrCreateIdentifyId() {
        String identifyId = prefs.getString("identify_id");

        // A missing or empty identify ID is replaced by a random UUID that is saved, so later
        // calls return the same value until setIdentifyId changes it.
        if(TextUtils.isEmpty(identifyId)){
            identifyId = UUID.randomUUID().toString();

            setIdentifyId(identifyId);
        }

        return identifyId;
    }

    public boolean isOptOut(){
        return this.prefs.getBoolean("opt_out", false);
    }

    public boolean isPausePost(){
        return this.prefs.getBoolean("pause_post", false);
    }

    public void setAccountId(String accountId){
        this.prefs.putString("account_id", accountId);
    }

    public boolean isEnabled(){
        return this.prefs.getBoolean("enable_flag", true);
    }
}
