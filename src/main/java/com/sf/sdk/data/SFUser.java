/*
 * Plain mutable record of an account's login details, filled through setters and read through
 * getters. Its only conversion is the new-account flag, which is stored as a boolean but set from
 * an int.
 */
package com.sf.sdk.data;

public class SFUser {
    private int accountType;
    private String countryCode;
    private int displayType;
    private long expiredTime;
    private String loginName;
    private long loginTime;
    private String name;
    /**
     * Written only by setNewAccount(int), so its value comes from an int flag rather than a
     * boolean passed in by the caller.
     */
    private boolean newAccount;
    private long registerTime;
    private String token;
    private String uid;

    public int getAccountType() {
        return accountType;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getDisplayType() {
        return displayType;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public String getLoginName() {
        return loginName;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public String getName() {
        return name;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public boolean isNewAccount() {
        return newAccount;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Only exactly 1 gives true. For example, 0, 2 and -1 all store false, so any flag value other
     * than 1 reads back as not new.
     */
    public void setNewAccount(int newAccount) {
        this.newAccount = newAccount == 1;
    }

    public void setRegisterTime(long registerTime) {
        this.registerTime = registerTime;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
