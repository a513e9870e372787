package com.sf.sdk;

import com.sf.sdk.data.SFProductDetails;

import java.util.List;

/**
 * Receives the localized product details.
 */
public interface SFLocaleCurrencyListener {

    /**
     * 返回本地化的商品价格信息
     */
    void onLocaleCurrency(List<SFProductDetails> result);
}
