/*
 * Holds process-wide executors: a scheduled pool with one thread for disk work, a fixed pool of
 * six threads for background work, and an executor that posts to a Handler on the main Looper. The
 * static methods hand tasks to these shared instances. The pools are created when the class loads,
 * and mainThread and workerThread expose two of them directly.
 */
package com.sf.sdk.service;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Global executor pools for the whole application.
 */
public class AppExecutors {

    private static final MainThreadExecutor mMainThread = new MainThreadExecutor();
    /**
     * One thread, so disk tasks never run in parallel with each other.
     */
    private static final ScheduledExecutorService mDiskIO = Executors.newScheduledThreadPool(1);
    private static final ExecutorService mWorkerThread = Executors.newFixedThreadPool(6);

    public static ScheduledFuture executeDelayedOnDiskIO(Runnable r, long delay, TimeUnit unit) {
        return mDiskIO.schedule(r, delay, unit);
    }

    public static void executeOnDiskIO(Runnable runnable) {
        mDiskIO.execute(runnable);
    }

    public static void executeOnMainThread(Runnable runnable) {
        // Runs synchronously when already on the main thread, so the task finishes before this
        // returns; otherwise it is queued and runs later.
        if (isMainThread()) {
            runnable.run();
        } else {
            postToMainThread(runnable);
        }
    }

    public static void executeOnWorkerThread(Runnable runnable) {
        mWorkerThread.execute(runnable);
    }

    public static boolean isMainThread() {
        // Compares the current thread with the main Looper's thread by identity.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void postDelayedToMainThread(Runnable runnable, long delayMillis) {
        mMainThread.postDelayed(runnable, delayMillis);
    }

    public static void postToMainThread(final Runnable runnable) {
        mMainThread.execute(runnable);
    }

    public static void removeCallbacks(Runnable r) {
        mMainThread.removeCallbacks(r);
    }

    public static MainThreadExecutor mainThread() {
        return mMainThread;
    }

    public static ExecutorService workerThread() {
        return mWorkerThread;
    }

    /**
     * The private constructor means only AppExecutors creates it; the one instance is mMainThread.
     */
    public static final class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        private MainThreadExecutor() {}

        @Override
        public void execute(Runnable command) {
            // Always posts, even when called on the main thread, so the task runs after the
            // current message has finished.
            handler.post(command);
        }

        public void postDelayed(Runnable runnable, long delayMillis) {
            handler.postDelayed(runnable, delayMillis);
        }

        public void removeCallbacks(Runnable r) {
            // Removes only pending posts of this exact Runnable instance; a task that is already
            // running is not affected.
            handler.removeCallbacks(r);
        }
    }
}
