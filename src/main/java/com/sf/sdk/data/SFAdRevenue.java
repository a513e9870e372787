/*
 * Immutable ad revenue record assembled through the nested Builder and turned into a JSON payload
 * by get(). The builder collects values through chained setters, and build() hands the builder to
 * the private constructor, which copies each field once; the getters then expose those values.
 * get() writes a fixed set of snake_case keys plus a constant true adrevenue_tag flag. country is
 * held and readable through getCountry but is not part of that payload.
 */
package com.sf.sdk.data;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class SFAdRevenue {
    private final String platform;
    private final String country;
    private final String adUnitId;
    private final String adFormat;
    private final String placement;
    private final String networkName;
    private final String currency;
    private final double revenue;

    @SneakyThrows
    public JSONObject get() {
        JSONObject json = new JSONObject();
        json.putOpt("ad_platform", platform);
        json.putOpt("ad_unit_id", adUnitId);
        json.putOpt("ad_format", adFormat);
        json.putOpt("ad_network", networkName);
        json.putOpt("ad_placement", placement);
        json.putOpt("ad_revenue", revenue);
        json.putOpt("currency", currency);
        json.putOpt("adrevenue_tag", true);
        return json;
    }

    /**
     * Copies the builder's current values, so later setter calls on the same builder do not change
     * a record that is already built.
     */
    private SFAdRevenue(Builder builder) {
        this.platform = builder.platform;
        this.country = builder.country;
        this.adUnitId = builder.adUnitId;
        this.adFormat = builder.adFormat;
        this.placement = builder.placement;
        this.networkName = builder.networkName;
        this.currency = builder.currency;
        this.revenue = builder.revenue;
    }

    public String getAdFormat() {
        return adFormat;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getCountry() {
        return country;
    }

    public String getCurrency() {
        return currency;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getPlacement() {
        return placement;
    }

    public String getPlatform() {
        return platform;
    }

    public double getRevenue() {
        return revenue;
    }

    /**
     * Mutable and reusable: each build() call creates a new record from whatever has been set so
     * far.
     */
    public static class Builder {
        private String platform;
        private String country;
        private String adUnitId;
        private String adFormat;
        private String placement;
        private String networkName;
        private String currency;
        private double revenue;

        public SFAdRevenue build() {
            return new SFAdRevenue(this);
        }

        public Builder setAdFormat(String adFormat) {
            this.adFormat = adFormat;
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public Builder setNetworkName(String networkName) {
            this.networkName = networkName;
            return this;
        }

        public Builder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        public Builder setPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        public Builder setRevenue(double revenue) {
            this.revenue = revenue;
            return this;
        }
    }
}
