// Stand-in for Google Play Billing 7.x (com.android.billingclient): the Play Store service can't be had here.
package com.android.billingclient.api;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Details of one product as queryProductDetailsAsync answers them. Every product has the price of
 * the System property "stub.billing.price" (default "0.99") in the currency of
 * "stub.billing.currency" (default "USD"); a one-time product carries it as its offer, a
 * subscription as the single pricing phase of its single offer.
 */
public class ProductDetails {

    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        String currency = System.getProperty("stub.billing.currency", "USD");
        BigDecimal price = new BigDecimal(System.getProperty("stub.billing.price", "0.99"));
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        String formattedPrice = format.format(price);
        long micros = price.movePointRight(6).longValue();
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            oneTimePurchaseOfferDetails = null;
            PricingPhase phase = new PricingPhase(formattedPrice, micros, currency);
            subscriptionOfferDetails = Collections.singletonList(new SubscriptionOfferDetails(Collections.singletonList(phase)));
        } else {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice, micros, currency);
            subscriptionOfferDetails = null;
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * The product's name; this stand-in knows no other name than its id.
     */
    public String getName() {
        return productId;
    }

    /**
     * Play Billing's title also carries the app's name in parentheses after the product name; here
     * it is the bare product id.
     */
    public String getTitle() {
        return getName();
    }

    /**
     * Always empty here, whereas Play Billing gives the description set for the product in the
     * Play Console.
     */
    public String getDescription() {
        return "";
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    /**
     * A price as Play gives it: formatted, in micros and with its ISO 4217 currency.
     */
    abstract static class Price {

        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        Price(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            super(formattedPrice, priceAmountMicros, priceCurrencyCode);
        }
    }

    /**
     * No billing period, recurrence mode or billing cycle count here, unlike Play Billing's
     * PricingPhase.
     */
    public static final class PricingPhase extends Price {

        PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            super(formattedPrice, priceAmountMicros, priceCurrencyCode);
        }
    }

    public static final class PricingPhases {

        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /**
     * Here an offer carries only its pricing phases; Play Billing's also has a base plan id, an
     * offer id and the offer token that a subscription purchase needs.
     */
    public static final class SubscriptionOfferDetails {

        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(List<PricingPhase> pricingPhaseList) {
            this.pricingPhases = new PricingPhases(pricingPhaseList);
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }
}
