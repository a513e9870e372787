/*
 * Built from the backend JSON. amount is fixed at construction, while message can be replaced
 * later through setMessage.
 */
package com.sf.sdk.data;

import org.json.JSONObject;

/**
 * Refund the account owes. A missing amount gives 0 and a missing message gives "".
 */
public class SFRefund {
    private final double amount;
    private String message;

    public SFRefund(JSONObject obj) {
        // optDouble also gives 0 when amount holds a string that is not a number.
        this.amount = obj.optDouble("amount", 0);
        this.message = obj.optString("message");
    }

    public double getAmount() {
        return amount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
