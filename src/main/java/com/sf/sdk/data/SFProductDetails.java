/*
 * Mutable holder filled through setters. productType, title, name and description have setters but
 * no getters here, so only the id, the currency and the two prices can be read back.
 */
package com.sf.sdk.data;

/**
 * A store product with its price in the player's local currency.
 */
public class SFProductDetails {
    /**
     * Every field stays null, or 0.0 for price, until its setter runs.
     */
    private String productId;
    private String productType;
    private String title;
    private String name;
    private String description;
    private String currency;
    /**
     * price holds the number and formattedPrice the display string; nothing here keeps the two in
     * step.
     */
    private double price;
    private String formattedPrice;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }
}
