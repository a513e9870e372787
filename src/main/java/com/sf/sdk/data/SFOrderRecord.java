/*
 * Holds one order entry, built once from a JSON object and kept in private fields.
 */
package com.sf.sdk.data;

import org.json.JSONObject;

public class SFOrderRecord {
    private String orderID;
    private String productID;
    private String productName;
    private String productDesc;
    private String price;
    private int status;
    private String roleID;
    private String roleName;
    private String serverID;
    private String serverName;

    /**
     * The order id comes from the "id" key, not "orderID". Missing strings become "" and a missing
     * status becomes 0 through the opt readers.
     */
    public SFOrderRecord(JSONObject obj) {
        this.orderID = obj.optString("id");
        this.productID = obj.optString("productID");
        this.productName = obj.optString("productName");
        this.productDesc = obj.optString("productDesc");
        this.price = obj.optString("price");
        this.status = obj.optInt("status");
        this.roleID = obj.optString("roleID");
        this.roleName = obj.optString("roleName");
        this.serverID = obj.optString("serverID");
        this.serverName = obj.optString("serverName");
    }
}
