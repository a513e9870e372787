/*
 * Reads only accountType from the listing object. optInt gives 0 when the key is missing or is not
 * a number.
 */
package com.sf.sdk.data;

import org.json.JSONObject;

/**
 * One login channel linked to the current uid, as listed by the account backend.
 */
public class SFAccount {
    private final int accountType;

    public SFAccount(JSONObject obj) {
        this.accountType = obj.optInt("accountType");
    }

    public int getAccountType() {
        return accountType;
    }
}
