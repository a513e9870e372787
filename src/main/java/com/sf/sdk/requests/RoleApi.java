/*
 * Posts one role event to the role endpoint, sending every role field as a param and mapping the
 * response to no value.
 */
package com.sf.sdk.requests;

import com.sf.sdk.api.ApiRequest;
import com.sf.sdk.api.Callback;
import com.sf.sdk.api.DataCallback;
import com.sf.sdk.data.SFRoleData;

/**
 * Sends the game role (type 1-4: create, enter, level up, exit) to the backend.
 */
public class RoleApi {

    public static final String PATH_ROLE_SUBMIT = "/role/submit";

    /**
     * type, roleLevel and channelID go through text; the other fields are passed as they are.
     */
    public static void submit(SFRoleData role, Callback<Void> callback) {
        new ApiRequest.Builder(PATH_ROLE_SUBMIT)
                .addParam("uid", role.getUid())
                .addParam("type", text(role.getType()))
                .addParam("roleID", role.getRoleID())
                .addParam("roleName", role.getRoleName())
                .addParam("roleLevel", text(role.getRoleLevel()))
                .addParam("serverID", role.getServerID())
                .addParam("serverName", role.getServerName())
                .addParam("channelID", text(role.getChannelID()))
                .build()
                .post(new DataCallback<>(callback, response -> null));
    }

    /**
     * Keeps null as null instead of String.valueOf's text "null", so an unset value is not sent as
     * the word null.
     */
    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
