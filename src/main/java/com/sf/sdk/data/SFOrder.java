/*
 * Serializable purchase order holding product, price, player role, server and payment notify URL
 * details, plus an optional SFOrderResult. toJSONObject and the JSONObject constructor convert
 * between the order and a flat JSON object. Both sides use the same key names and nest the result
 * under "orderResult". formatPrice turns the stored price string into a two-decimal value through
 * DecimalUtils. Everything else is plain getters and setters over the fields.
 */
package com.sf.sdk.data;

import com.sf.sdk.util.DecimalUtils;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SFOrder implements Serializable {
    private String productID;
    private String productName;
    private String productDesc;
    private String price;
    /**
     * Defaults to 1. The JSON constructor keeps that default through optInt when "quantity" is
     * missing or not a number.
     */
    private int quantity = 1;
    private String currency;
    private String roleID;
    private String roleName;
    private String roleLevel;
    private String serverID;
    private String serverName;
    private String vipLevel;
    /**
     * payType and orderType start at 1 and have getters only. toJSONObject does not write them, so
     * an order rebuilt from JSON holds 1 for both.
     */
    private int payType = 1;
    private int orderType = 1;
    private String cpOrderID;
    private String payNotifyUrl;
    private String extra;
    private String language;
    private SFOrderResult orderResult;
    /**
     * Stored as a long; when it is read from JSON, a missing value becomes 0 through optLong.
     */
    private long orderTime;
    public SFOrder() {
    }
    /**
     * Parses price as a double, passes it with 100.0 to DecimalUtils.divide2 and formats the
     * result with two decimals. Locale.US forces a dot as the separator in every device locale, so
     * a result of 6.5 prints "6.50" and never "6,50". A null price throws NullPointerException
     * from parseDouble, and a non-numeric one throws NumberFormatException.
     */
    public String formatPrice() {
        double digit = Double.parseDouble(price);
        digit = DecimalUtils.divide2(digit, 100.0).doubleValue();
        return String.format(Locale.US, "%.2f", digit);
    }
    /**
     * putOpt skips null values, so unset string fields are simply missing, while quantity and
     * orderTime are primitives and always written. The nested result block is added only when
     * orderResult is set, and it uses the same keys the JSON constructor reads.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.putOpt("productID", productID);
            jsonObj.putOpt("productName", productName);
            jsonObj.putOpt("productDesc", productDesc);
            jsonObj.putOpt("quantity", quantity);
            jsonObj.putOpt("price", price);
            jsonObj.putOpt("currency", currency);
            jsonObj.putOpt("roleID", roleID);
            jsonObj.putOpt("roleName", roleName);
            jsonObj.putOpt("roleLevel", roleLevel);
            jsonObj.putOpt("serverID", serverID);
            jsonObj.putOpt("serverName", serverName);
            jsonObj.putOpt("vipLevel", vipLevel);
            jsonObj.putOpt("cpOrderID", cpOrderID);
            jsonObj.putOpt("payNotifyUrl", payNotifyUrl);
            jsonObj.putOpt("extra", extra);
            jsonObj.putOpt("language", language);
            jsonObj.putOpt("orderTime", orderTime);
            if (orderResult != null) {
                JSONObject object = new JSONObject();
                object.putOpt("orderID", orderResult.getOrderID());
                object.putOpt("productID", orderResult.getProductID());
                object.putOpt("realProductID", orderResult.getRealProductID());
                object.putOpt("orderResult", orderResult.getOrderResult());
                object.putOpt("platformPrice", orderResult.getPlatformPrice());
                object.putOpt("platformCurrency", orderResult.getPlatformCurrency());
                object.putOpt("platformOrderId", orderResult.getPlatformOrderId());
                object.putOpt("platformProductId", orderResult.getPlatformProductId());
                jsonObj.putOpt("orderResult", object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
    /**
     * Reads every field that toJSONObject writes. optString turns a missing key into an empty
     * string, so a round trip changes unset fields from null to "". Example: JSON holding only
     * productID "p1" gives productID "p1", quantity 1, orderTime 0 and "" for every other string.
     */
    public SFOrder(JSONObject obj) {
        productID = obj.optString("productID");
        productName = obj.optString("productName");
        productDesc = obj.optString("productDesc");
        quantity = obj.optInt("quantity", 1);
        price = obj.optString("price");
        currency = obj.optString("currency");
        roleID = obj.optString("roleID");
        roleName = obj.optString("roleName");
        roleLevel = obj.optString("roleLevel");
        serverID = obj.optString("serverID");
        serverName = obj.optString("serverName");
        vipLevel = obj.optString("vipLevel");
        cpOrderID = obj.optString("cpOrderID");
        payNotifyUrl = obj.optString("payNotifyUrl");
        extra = obj.optString("extra");
        language = obj.optString("language");
        orderTime = obj.optLong("orderTime");
        // optJSONObject returns null when the key is missing or holds a non-object. In both cases
        // orderResult stays null, and no partial result is created.
        JSONObject resultObj = obj.optJSONObject("orderResult");
        if (resultObj != null) {
            orderResult = new SFOrderResult();
            orderResult.setOrderID(resultObj.optString("orderID"));
            orderResult.setProductID(resultObj.optString("productID"));
            orderResult.setRealProductID(resultObj.optString("realProductID"));
            orderResult.setOrderResult(resultObj.optString("orderResult"));
            orderResult.setPlatformPrice(resultObj.optString("platformPrice"));
            orderResult.setPlatformCurrency(resultObj.optString("platformCurrency"));
            orderResult.setPlatformOrderId(resultObj.optString("platformOrderId"));
            orderResult.setPlatformProductId(resultObj.optString("platformProductId"));
        }
    }
    public String getCpOrderID() {
        return cpOrderID;
    }
    public String getCurrency() {
        return currency;
    }
    public String getExtra() {
        return extra;
    }
    /**
     * May be null when no result was set or the source JSON had none.
     */
    public SFOrderResult getOrderResult() {
        return orderResult;
    }
    public long getOrderTime() {
        return orderTime;
    }
    public int getOrderType() {
        return orderType;
    }
    public String getPayNotifyUrl() {
        return payNotifyUrl;
    }
    public int getPayType() {
        return payType;
    }
    public String getPrice() {
        return price;
    }
    public String getProductDesc() {
        return productDesc;
    }
    public String getProductID() {
        return productID;
    }
    public String getProductName() {
        return productName;
    }
    public int getQuantity() {
        return quantity;
    }
    public String getRoleID() {
        return roleID;
    }
    public String getRoleLevel() {
        return roleLevel;
    }
    public String getRoleName() {
        return roleName;
    }
    public String getServerID() {
        return serverID;
    }
    public String getServerName() {
        return serverName;
    }
    public String getVipLevel() {
        return vipLevel;
    }
    public void setCpOrderID(String cpOrderID) {
        this.cpOrderID = cpOrderID;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    public void setExtra(String extra) {
        this.extra = extra;
    }
    public void setOrderResult(SFOrderResult orderResult) {
        this.orderResult = orderResult;
    }
    public void setOrderTime(long orderTime) {
        this.orderTime = orderTime;
    }
    public void setPayNotifyUrl(String payNotifyUrl) {
        this.payNotifyUrl = payNotifyUrl;
    }
    public void setPrice(String price) {
        this.price = price;
    }
    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }
    public void setProductID(String productID) {
        this.productID = productID;
    }
    public void setProductName(String productName) {
        this.productName = productName;
    }
    public void setRoleID(String roleID) {
        this.roleID = roleID;
    }
    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }
    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
    public void setServerID(String serverID) {
        this.serverID = serverID;
    }
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }
}
