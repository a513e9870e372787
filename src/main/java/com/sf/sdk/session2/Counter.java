/*
 * Mutable holder for one int count, 0 until setCount is called.
 */
package com.sf.sdk.session2;

public class Counter {
    /**
     * 数量
     */
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
