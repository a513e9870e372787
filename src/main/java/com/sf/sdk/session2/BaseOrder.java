/*
 * Abstract base for a purchase order record. Subclasses fill the protected fields, either from a
 * source object or from JSON, and supply toJson and the two account identifier getters.
 * toJsonString serializes through the subclass's toJson. putValue is the shared helper subclasses
 * use to build that JSON: it skips null keys, null values and numbers equal to Integer.MIN_VALUE.
 * setOrderState is the only public setter.
 */
package com.sf.sdk.session2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础订单信息实体 Bean
 */
public abstract class BaseOrder {


    /**
     * 订单状态
     */
    protected int orderState;

    public abstract String getObfuscatedAccountId();

    public abstract String getObfuscatedProfileId();

    /**
     * 订单号
     */
    protected String orderId;
    /**
     * 商品ID
     */
    protected String productId;
    /**
     * 商品包名
     */
    protected String packageName;
    /**
     * 表示购买订单时间的时间戳。
     */
    protected long purchaseTime;
    /**
     * 购买令牌
     */
    protected String purchaseToken;
    /**
     * 购买数量。
     */
    protected int quantity;
    /**
     * JSON 数据
     */
    protected String purchaseData;

    /**
     * 转 JsonObject
     *
     * @return JsonObject
     */
    public abstract JSONObject toJson();

    /**
     * 转 Json String
     *
     * @return Json String
     */
    public String toJsonString() {
        // The text depends entirely on which keys the subclass's toJson chose to write.
        return toJson().toString();
    }


    /**
     * 以 Json 创建订单，字段由子类解析
     *
     * @param json Json Object
     */
    public BaseOrder(JSONObject json) {
    }

    public BaseOrder() {
    }

    /**
     * Any Number is compared as a long, so an int, long or Integer equal to -2147483648 is
     * dropped: quantity = Integer.MIN_VALUE writes no quantity key. Booleans are not Numbers, so
     * they are always written. A JSONException from put is printed and the key is left out, so the
     * caller never sees an error.
     */
    protected void putValue(JSONObject json, String key, Object value) {
        if (key != null && value != null) {
            try {
                // Integer.MIN_VALUE 视为未设置的值，不写入
                if (value instanceof Number) {
                    if (((Number) value).longValue()
                            == Integer.MIN_VALUE) {
                        return;
                    }
                }
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public String getOrderId() {
        return orderId;
    }

    /**
     * 设置订单状态
     */
    public void setOrderState(int orderState) {
        this.orderState = orderState;
    }

    public int getOrderState() {
        return orderState;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

}
