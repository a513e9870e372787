/*
 * Plain mutable bean with a getter and a setter per field and no checks. Unset strings stay null,
 * accountType stays 0 and pictureSize stays null.
 */
package com.sf.sdk.data;

/**
 * Profile of the account behind a login channel (type, channel id, name, e-mail and picture).
 */
public class SFProfile {
    private int accountType;
    private String accountId;
    private String name;
    private String email;
    private String picture;
    /**
     * The setter keeps the SFSize object it is given, so changing that object later also changes
     * what this profile returns.
     */
    private SFSize pictureSize;

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public SFSize getPictureSize() {
        return pictureSize;
    }

    public void setPictureSize(SFSize pictureSize) {
        this.pictureSize = pictureSize;
    }
}
