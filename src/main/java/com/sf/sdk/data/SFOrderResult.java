/*
 * Mutable outcome of an order. It holds the order and product ids, a second product id, the result
 * text, and the platform's price, currency, order id and product id, all strings set and read
 * through plain accessors. SFOrder writes and reads these fields under matching JSON keys inside
 * its "orderResult" object.
 */
package com.sf.sdk.data;

public class SFOrderResult {
	private String orderID; // 订单ID
	private String productID;
	/**
	 * Held apart from productID; SFOrder serializes both under their own keys, so neither
	 * overwrites the other.
	 */
	private String realProductID;
	private String orderResult; // 订单结果
	private String platformPrice; // 平台价格
	private String platformCurrency; // 平台货币单位
	private String platformOrderId; // 平台订单ID
	private String platformProductId; // 平台商品ID
	
	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}
	
	public void setOrderResult(String orderResult) {
		this.orderResult = orderResult;
	}
	
	public void setProductID(String productID) {
		this.productID = productID;
	}

	public String getOrderID() {
		return orderID;
	}

	public String getOrderResult() {
		return orderResult;
	}

	public String getProductID() {
		return productID;
	}

	public String getRealProductID() {
		return realProductID;
	}

	public void setRealProductID(String realProductID) {
		this.realProductID = realProductID;
	}

	public String getPlatformPrice() {
		return platformPrice;
	}

	public void setPlatformPrice(String platformPrice) {
		this.platformPrice = platformPrice;
	}

	public String getPlatformCurrency() {
		return platformCurrency;
	}

	public void setPlatformCurrency(String platformCurrency) {
		this.platformCurrency = platformCurrency;
	}

	public String getPlatformOrderId() {
		return platformOrderId;
	}

	public void setPlatformOrderId(String platformOrderId) {
		this.platformOrderId = platformOrderId;
	}

	public String getPlatformProductId() {
		return platformProductId;
	}

	public void setPlatformProductId(String platformProductId) {
		this.platformProductId = platformProductId;
	}
}
