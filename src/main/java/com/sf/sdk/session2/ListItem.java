package com.sf.sdk.session2;

import com.sf.sdk.data.SFSize;

/**
 * The account a login channel signed in, as the SDK's server takes it (loginType, openID,
 * channelToken, name, email, picture). Setters store values as given, with no check on the login
 * type, and the picture is kept as its URL text.
 */
public class ListItem {
    /**
     * 渠道账号 ID
     */
    private String openId;
    /**
     * 登录类型
     */
    private int loginType;
    /**
     * 邮箱
     */
    private String email;
    /**
     * 渠道令牌
     */
    private String channelToken;
    /**
     * 名称
     */
    private String name;
    /**
     * 头像地址
     */
    private String picture;
    /**
     * Stays null until setPictureSize is called.
     */
    private SFSize pictureSize;

    public String getOpenId() {
        return openId;
    }

    public void setPictureSize(SFSize pictureSize) {
        this.pictureSize = pictureSize;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setChannelToken(String channelToken) {
        this.channelToken = channelToken;
    }

    public String getChannelToken() {
        return channelToken;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPicture() {
        return picture;
    }

    public SFSize getPictureSize() {
        return pictureSize;
    }
}
