/*
 * Thread factory that keeps the default factory's settings but renames each thread: the prefix
 * http gives http-thread-1, http-thread-2 and so on.
 */
package com.sf.sdk.request;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    /**
     * Starts at 1 and is atomic, so concurrent newThread calls get distinct numbers.
     */
    private final AtomicInteger threadCounter = new AtomicInteger(1);
    private final String namePrefix;
    private final ThreadFactory defaultFactory;

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
        this.defaultFactory = Executors.defaultThreadFactory();
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = defaultFactory.newThread(r);
        t.setName(this.namePrefix + "-thread-" + this.threadCounter.getAndIncrement());
        return t;
    }

}
