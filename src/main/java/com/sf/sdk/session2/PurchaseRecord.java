/*
 * Concrete order record built either from a Play Billing Purchase or from JSON it wrote earlier.
 * toJson serializes it using the base class's putValue helper. Both constructors fill the same
 * fields, so a toJson result read back by the JSON constructor carries the same values. The
 * exception is values that putValue skips (nulls and Integer.MIN_VALUE): they come back as an
 * empty string or 0. equals and hashCode cover the same twelve fields, which exclude orderState
 * and purchaseData.
 */
package com.sf.sdk.session2;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;

import java.util.Objects;

import org.json.JSONObject;

/**
 * 订单信息实体 Bean
 */
public class PurchaseRecord extends BaseOrder {
    /**
     * 购买的状态。支持的值为：{@link Purchase.PurchaseState#PURCHASED}，{@link Purchase.PurchaseState#PENDING} 或 {@link Purchase.PurchaseState#UNSPECIFIED_STATE}。
     */
    private int purchaseState;
    /**
     * 与此购买关联的账户标识符。
     */
    private String obfuscatedAccountId;
    /**
     * 与此购买关联的账户配置文件标识符。
     */
    private String obfuscatedProfileId;
    /**
     * 开发者负载。
     */
    private String developerPayload;
    /**
     * 订单是否已确认。
     */
    private boolean acknowledged;
    /**
     * 是否自动续订该购买。
     */
    private boolean autoRenewing;

    /**
     * orderState is not set here, so it stays 0 until setOrderState is called. purchaseData is not
     * filled by this class.
     */
    public PurchaseRecord(Purchase source) {
        orderId = source.getOrderId();
        // A purchase may list several products, but only the first is kept. With an empty list
        // productId stays null, and toJson then leaves its key out.
        if (!source.getProducts().isEmpty()) {
            productId = source.getProducts().get(0);//只取第一个item的productId
        }
        packageName = source.getPackageName();
        purchaseTime = source.getPurchaseTime();
        purchaseState = source.getPurchaseState();
        purchaseToken = source.getPurchaseToken();
        AccountIdentifiers accountIdentifiers = source.getAccountIdentifiers();
        // Without account identifiers, both ID fields stay null and are left out of the JSON.
        if (accountIdentifiers != null) {
            obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
            obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
        }
        developerPayload = source.getDeveloperPayload();
        quantity = source.getQuantity();
        acknowledged = source.isAcknowledged();
        autoRenewing = source.isAutoRenewing();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, an instance of a subclass never equals a plain
        // PurchaseRecord.
        if (o == null || getClass() != o.getClass()) return false;
        PurchaseRecord that = (PurchaseRecord) o;
        return purchaseTime == that.purchaseTime &&
                purchaseState == that.purchaseState &&
                quantity == that.quantity &&
                acknowledged == that.acknowledged &&
                autoRenewing == that.autoRenewing &&
                orderId.equals(that.orderId) &&
                productId.equals(that.productId) &&
                packageName.equals(that.packageName) &&
                purchaseToken.equals(that.purchaseToken) &&
                obfuscatedAccountId.equals(that.obfuscatedAccountId) &&
                obfuscatedProfileId.equals(that.obfuscatedProfileId) &&
                developerPayload.equals(that.developerPayload);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orderId, productId, packageName, purchaseTime, purchaseState, purchaseToken, obfuscatedAccountId, obfuscatedProfileId, developerPayload, quantity, acknowledged, autoRenewing);
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        putValue(jsonObject, "orderId", orderId);
        // orderState is written even though the Purchase constructor never sets it, so the value
        // given to setOrderState survives a JSON round trip.
        putValue(jsonObject, "orderState", orderState);
        putValue(jsonObject, "productId", productId);
        putValue(jsonObject, "packageName", packageName);
        // purchaseTime is a long; putValue drops it only when it equals Integer.MIN_VALUE exactly.
        putValue(jsonObject, "purchaseTime", purchaseTime);
        putValue(jsonObject, "purchaseState", purchaseState);
        putValue(jsonObject, "purchaseToken", purchaseToken);
        putValue(jsonObject, "obfuscatedAccountId", obfuscatedAccountId);
        putValue(jsonObject, "obfuscatedProfileId", obfuscatedProfileId);
        putValue(jsonObject, "developerPayload", developerPayload);
        putValue(jsonObject, "quantity", quantity);
        // acknowledged and autoRenewing are Booleans, not Numbers, so they are always written,
        // false included.
        putValue(jsonObject, "acknowledged", acknowledged);
        putValue(jsonObject, "autoRenewing", autoRenewing);
        return jsonObject;
    }

    public PurchaseRecord(JSONObject jsonObject) {
        // super ignores the JSON. Every field here is read with an opt getter, so no key is
        // required and a missing key yields an empty string, 0 or false.
        super(jsonObject);
        orderId = jsonObject.optString("orderId");
        orderState = jsonObject.optInt("orderState");
        productId = jsonObject.optString("productId");
        packageName = jsonObject.optString("packageName");
        purchaseTime = jsonObject.optLong("purchaseTime");
        purchaseState = jsonObject.optInt("purchaseState");
        purchaseToken = jsonObject.optString("purchaseToken");
        obfuscatedAccountId = jsonObject.optString("obfuscatedAccountId");
        obfuscatedProfileId = jsonObject.optString("obfuscatedProfileId");
        developerPayload = jsonObject.optString("developerPayload");
        quantity = jsonObject.optInt("quantity");
        acknowledged = jsonObject.optBoolean("acknowledged");
        autoRenewing = jsonObject.optBoolean("autoRenewing");
    }

    @Override
    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    @Override
    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
