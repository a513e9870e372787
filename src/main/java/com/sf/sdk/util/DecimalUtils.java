/*
 * Divides two doubles as BigDecimal, rounding half up to two places: 10 / 3 gives 3.33, and a
 * divisor of 0 throws ArithmeticException.
 */
package com.sf.sdk.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalUtils {

    /**
     * 高精度除法，四舍五入，保留2位小数
     *
     * @param dividend 被除数
     * @param divisor  除数
     * @return 结果
     */
    public static BigDecimal divide2(double dividend, double divisor) {
        return BigDecimal.valueOf(dividend).divide(BigDecimal.valueOf(divisor), 2, RoundingMode.HALF_UP);
    }
}
