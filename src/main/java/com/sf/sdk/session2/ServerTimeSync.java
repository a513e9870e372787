package com.sf.sdk.session2;

import android.os.SystemClock;

/**
 * 服务端时间同步工具。
 *
 * <p>通过服务端返回时间和本地 {@link SystemClock#elapsedRealtime()} 估算服务端当前时间，
 * 并在新同步结果的请求耗时更短时刷新基准。</p>
 */
public class ServerTimeSync {
    /**
     * 当前采用的最小网络往返耗时。
     */
    private long bestDelay = Long.MAX_VALUE;
    /**
     * 最近一次收到的服务端时间。
     */
    private long lastServerTime = 0;
    /**
     * 与 {@link #elapsedBase} 对应的服务端时间基准。
     */
    private long serverTimeBase = 0;
    /**
     * 与 {@link #serverTimeBase} 对应的本地单调时钟基准。
     */
    private long elapsedBase = 0;

    private ServerTimeSync(long serverTime, long delay) {
        sync(serverTime, delay);
    }

    /**
     * 获取当前服务端时间。
     *
     * @return 服务端当前时间戳，单位毫秒
     */
    public long currentServerTime() {
        // A zero base means no sync was accepted, so local wall-clock time is returned instead.
        if (serverTimeBase == 0) return System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime() - elapsedBase;
        return serverTimeBase + elapsed;
    }

    /**
     * 使用一次服务端时间同步刷新基准。
     *
     * @param serverTime    服务端返回的时间戳，单位毫秒
     * @param requestDelay 客户端接口请求耗时，单位毫秒
     */
    public void sync(long serverTime, long requestDelay) {
        // A sync is accepted only when its round trip is shorter than the best one so far.
        if (bestDelay > 0 && bestDelay <= requestDelay) return;

        long refTime = SystemClock.elapsedRealtime();

        // A non-positive serverTime is ignored and the best delay is kept.
        if (serverTime > 0) {
            bestDelay = requestDelay;
            // Assumes the server stamped its time halfway through the request. Example: a delay of
            // 200 ms at refTime 5,000 gives elapsedBase 4,900. With serverTime 1,000,000, an
            // elapsedRealtime of 5,400 then reads 1,000,500.
            elapsedBase = refTime - (requestDelay / 2);
            serverTimeBase = serverTime;
        }
    }

    /**
     * 使用当前系统时间创建同步器。
     *
     * @return 服务端时间同步器
     */
    public static ServerTimeSync create() {
        return new ServerTimeSync(System.currentTimeMillis(), Long.MAX_VALUE);
    }

    /**
     * 设置最近一次收到的服务端时间。
     *
     * @param serverTime 服务端时间戳，单位毫秒
     */
    public void setLastServerTime(long serverTime) {
        this.lastServerTime = serverTime;
    }

    /**
     * 获取最近一次收到的服务端时间。
     *
     * @return 服务端时间戳，单位毫秒
     */
    public long getLastServerTime() {
        return lastServerTime;
    }

    public long getCurrentTime() { return currentServerTime(); }

    /**
     * The last server time received: ApiRequest stores it through setLastServerTime. 0 before the
     * first response.
     */
    public long getServerTime() { return lastServerTime; }
}
