package com.sf.sdk;

import java.util.List;

/**
 * Receives a raw, untyped List, so the receiver must cast each entry.
 */
public interface SFLocaleCurrencyListener {

    /**
     * 返回本地化的商品价格信息
     */
    void onLocaleCurrency(List result);
}
