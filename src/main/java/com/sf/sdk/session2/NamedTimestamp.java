/*
 * Pairs a name with a base time in milliseconds. elapsedSince subtracts that base from a time the
 * caller gives: base 1000 and argument 4500 give 3500. The result is negative when the argument is
 * earlier than the base.
 */
package com.sf.sdk.session2;

public class NamedTimestamp {
    /**
     * 时间戳 名称
     */
    private String name;
    /**
     * 基准时间（毫秒）
     */
    private long baseTime;

    /**
     * 获取基准时间
     */
    public long getBaseTime() {
        return baseTime;
    }

    /**
     * 计算距离指定时间的时间差
     *
     * @param elapsedRealtime 指定的时间点
     * @return 与基准时间的差值（毫秒单位）
     */
    public long elapsedSince(long elapsedRealtime) {
        return elapsedRealtime - baseTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setBaseTime(long baseTime) {
        this.baseTime = baseTime;
    }

}
