/*
 * Builds one ApiRequest per backend call, posts it, and turns the JSON answer into an SDK object
 * inside a DataCallback lambda. Purchase verification and completion share two helpers:
 * purchaseRequest maps a store purchase onto form fields, and state wraps the answer's state code
 * in a Counter. Answers that carry a list turn a missing "data" into an empty list, while
 * single-object answers turn it into null.
 */
package com.sf.sdk.order;

import com.sf.sdk.api.ApiRequest;
import com.sf.sdk.api.Callback;
import com.sf.sdk.api.DataCallback;
import com.sf.sdk.data.SFOrder;
import com.sf.sdk.data.SFOrderRecord;
import com.sf.sdk.data.SFOrderResult;
import com.sf.sdk.data.SFRefund;
import com.sf.sdk.session2.BaseOrder;
import com.sf.sdk.session2.Counter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signed calls of the order backend: products, orders, purchase checks and refunds. Results come
 * on the request thread; failures carry ApiRequest's codes.
 */
public class OrderApi {

    public static final String PATH_PRODUCTS = "/order/products";
    public static final String PATH_CREATE = "/order/create";
    public static final String PATH_CHECK = "/order/check";
    public static final String PATH_COMPLETE = "/order/complete";
    public static final String PATH_UPDATE = "/order/update";
    public static final String PATH_QUERY = "/order/query";
    public static final String PATH_REFUND_CHECK = "/order/refund/check";
    public static final String PATH_REFUND_LIST = "/order/refund/list";

    /**
     * Answers with the store product ids on sale.
     */
    public static void requestProducts(Callback<List<String>> callback) {
        new ApiRequest.Builder(PATH_PRODUCTS).build().post(new DataCallback<>(callback, response -> strings(response)));
    }

    /**
     * Sends the order's fields (as SFOrder.toJSONObject names them) and uid; the answer holds the
     * SDK order id and the store product to buy.
     */
    public static void createOrder(SFOrder order, String uid, Callback<SFOrderResult> callback) {
        // uid goes in first, and the order's own fields follow in the order toJSONObject's keys
        // return them.
        ApiRequest.Builder builder = new ApiRequest.Builder(PATH_CREATE).addParam("uid", uid);
        JSONObject fields = order.toJSONObject();
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = fields.opt(key);
            // Nested objects are left out because a flat form cannot carry them; arrays and
            // numbers are sent as their JSON text, and JSONObject.NULL as "null".
            if (!(value instanceof JSONObject)) {
                builder.addParam(key, String.valueOf(value));
            }
        }
        builder.build().post(new DataCallback<>(callback, response -> {
            JSONObject data = response.getJSONObject("data");
            SFOrderResult result = new SFOrderResult();
            // orderID is required, so getString throws when it is missing, while the other fields
            // fall back to "" through optString.
            result.setOrderID(data.getString("orderID"));
            result.setProductID(data.optString("productID"));
            result.setRealProductID(data.optString("realProductID"));
            result.setOrderResult(data.optString("orderResult"));
            return result;
        }));
    }

    /**
     * Has the server verify a store purchase of the SDK order accountId; the answer's state is 1
     * (credited), 2 (failed) or 3 (unknown).
     */
    public static void checkOrder(String uid, String accountId, BaseOrder purchase, Callback<Counter> callback) {
        // The Counter's count holds the raw state code, e.g. 1 for a credited purchase.
        purchaseRequest(PATH_CHECK, uid, accountId, purchase).post(new DataCallback<>(callback, response -> state(response)));
    }

    /**
     * Reports a consumed purchase; the answer's state has the meaning of checkOrder's.
     */
    public static void completeOrder(String uid, String accountId, BaseOrder purchase, Callback<Counter> callback) {
        // Sends the same fields as checkOrder; only the path differs, so the endpoint alone tells
        // verifying apart from reporting consumption.
        purchaseRequest(PATH_COMPLETE, uid, accountId, purchase).post(new DataCallback<>(callback, response -> state(response)));
    }

    /**
     * Sends the store's price, currency and ids of an order.
     */
    public static void updateOrderInfo(SFOrderResult result, Callback<Void> callback) {
        // The answer body is ignored; on success the callback receives null.
        new ApiRequest.Builder(PATH_UPDATE)
                .addParam("orderID", result.getOrderID())
                .addParam("platformPrice", result.getPlatformPrice())
                .addParam("platformCurrency", result.getPlatformCurrency())
                .addParam("platformOrderId", result.getPlatformOrderId())
                .addParam("platformProductId", result.getPlatformProductId())
                .build()
                .post(new DataCallback<>(callback, response -> null));
    }

    /**
     * Answers with the order as SFOrder.toJSONObject writes it (with its orderResult), or null.
     */
    public static void queryOrder(String uid, String orderId, Callback<SFOrder> callback) {
        new ApiRequest.Builder(PATH_QUERY).addParam("uid", uid).addParam("orderID", orderId).build()
                .post(new DataCallback<>(callback, response -> {
                    // optJSONObject gives null when "data" is absent or is not an object, and the
                    // callback then receives a null order.
                    JSONObject data = response.optJSONObject("data");
                    return data == null ? null : new SFOrder(data);
                }));
    }

    /**
     * Answers with the refund the account owes ({amount, message}), or null when there is none.
     */
    public static void checkRefund(int accountType, String uid, String name, String token, Callback<SFRefund> callback) {
        new ApiRequest.Builder(PATH_REFUND_CHECK)
                .addParam("accountType", String.valueOf(accountType))
                .addParam("uid", uid)
                .addParam("name", name)
                .addParam("token", token)
                .build()
                .post(new DataCallback<>(callback, response -> {
                    JSONObject data = response.optJSONObject("data");
                    return data == null ? null : new SFRefund(data);
                }));
    }

    /**
     * Answers with the user's refunded orders.
     */
    public static void queryRefundOrders(String uid, Callback<List<SFOrderRecord>> callback) {
        new ApiRequest.Builder(PATH_REFUND_LIST).addParam("uid", uid).build()
                .post(new DataCallback<>(callback, response -> {
                    // A missing or non-array "data" gives an empty list, not null; each element
                    // must be an object, or getJSONObject throws.
                    JSONArray array = response.optJSONArray("data");
                    List<SFOrderRecord> records = new ArrayList<>();
                    for (int i = 0; array != null && i < array.length(); i++) {
                        records.add(new SFOrderRecord(array.getJSONObject(i)));
                    }
                    return records;
                }));
    }

    /**
     * Field mapping shared by check and complete: the SDK order id accountId is sent as orderID,
     * the store's own order id as platformOrderId, and purchaseTime as decimal text.
     */
    private static ApiRequest purchaseRequest(String path, String uid, String accountId, BaseOrder purchase) {
        return new ApiRequest.Builder(path)
                .addParam("uid", uid)
                .addParam("orderID", accountId)
                .addParam("platformOrderId", purchase.getOrderId())
                .addParam("productID", purchase.getProductId())
                .addParam("purchaseToken", purchase.getPurchaseToken())
                .addParam("purchaseTime", String.valueOf(purchase.getPurchaseTime()))
                .build();
    }

    /**
     * getJSONObject and getInt throw when "data" or its state is missing, instead of returning a
     * default.
     */
    private static Counter state(JSONObject response) throws Exception {
        Counter counter = new Counter();
        counter.setCount(response.getJSONObject("data").getInt("state"));
        return counter;
    }

    /**
     * Same empty-list rule as queryRefundOrders; e.g. {"data":["gems_100","gems_500"]} gives both
     * ids in server order.
     */
    private static List<String> strings(JSONObject response) throws Exception {
        JSONArray array = response.optJSONArray("data");
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
