/*
 * Mutable pair of start and end times in milliseconds, both 0 until set. Nothing checks that the
 * end comes after the start.
 */
package com.sf.sdk.session2;

public class TimeSpan {
    /**
     * 事件开始时间，毫秒为单位
     */
    private long startTime;
    /**
     * 事件结束时间，毫秒为单位
     */
    private long endTime;

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

}
