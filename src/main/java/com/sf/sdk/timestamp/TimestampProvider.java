/*
 * Creates timestamps for the current instant in the zone reported by the analytics clock.
 */
package com.sf.sdk.timestamp;

import com.sf.sdk.analytics.AnalyticsClock;

import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TimestampProvider {

    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final AnalyticsClock clock;

    public TimestampProvider(AnalyticsClock analyticsClock) {
        clock = analyticsClock;
    }

    public Timestamp snapshot() {
        // The lock is static, so all providers share it, and readers don't block each other.
        lock.readLock().lock();
        Timestamp timestamp = new TimestampImpl(new Date(), clock.timeZone());
        lock.readLock().unlock();
        return timestamp;
    }
}
