/*
 * Mutable bean that the game fills in. type and channelID are boxed Integers, so an unset value is
 * null rather than 0, and code that unboxes them must check for null first. roleLevel is kept as a
 * string, not a number.
 */
package com.sf.sdk.data;

/**
 * The game's role as submitted with SFPlatform.submit. type: 1 create, 2 enter the game, 3 level
 * up, 4 exit. uid and channelID are stamped by the SDK on submit.
 */
public class SFRoleData {
    /**
     * Values 1 to 4 are the role-data types. Type 4 is the one that leads the SDK to call
     * onExitGame.
     */
    private Integer type;
    private String roleID;
    private String roleName;
    private String roleLevel;
    private String serverID;
    private String serverName;
    private String uid;
    private Integer channelID;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getRoleID() {
        return roleID;
    }

    public void setRoleID(String roleID) {
        this.roleID = roleID;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Integer getChannelID() {
        return channelID;
    }

    public void setChannelID(Integer channelID) {
        this.channelID = channelID;
    }
}
