/*
 * Decides how HTTP requests run and forwards get, post and getWithoutLog to the chosen
 * RequestSender. configure(true) creates a thread pool and an AsyncRequestSender over it, while
 * configure(false) makes calls run on the caller's thread. A separate synchronous sender is
 * available through getSyncSender, whatever configure chose.
 */
package com.sf.sdk.request;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton. get, post and getWithoutLog do nothing until configure has set a sender.
 */
public class RequestManager {

    private static RequestManager instance;
    private ExecutorService executor;

    private RequestSender sender;
    private RequestSender syncSender;

    private RequestManager() {
    }

    public void configure(boolean async) {
        if (async) {
            ThreadFactory threadFactory = new NamedThreadFactory("http");
            RejectedExecutionHandler policy = new ThreadPoolExecutor.DiscardOldestPolicy();
            // Six core threads, no practical maximum and a SynchronousQueue. Each task goes
            // straight to an idle or new thread, and threads above six exit after 60 s idle. Tasks
            // are rejected mainly after shutdown, when the discard policy drops them silently.
            executor = new ThreadPoolExecutor(/*corePoolSize*/ 6,
                    /*maximumPoolSize*/ Integer.MAX_VALUE,
                    /*keepAliveTime*/ 60L, TimeUnit.SECONDS,
                    /*workQueue*/new SynchronousQueue<Runnable>(),
                    /*ThreadFactory*/ threadFactory,
                    /*RejectedExecutionHandler*/ policy);
            sender = new AsyncRequestSender(executor);
        } else {
            sender = new SyncRequestSender();
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /**
     * Created lazily on first use and separate from the sender chosen by configure.
     */
    public RequestSender getSyncSender() {
        if (syncSender == null) {
            syncSender = new SyncRequestSender();
        }
        return syncSender;
    }

    public void get(String url, Map params, RequestCallback callback) {
        if (sender != null) {
            sender.get(url, params, callback);
        }
    }

    public void post(String url, Map params, RequestCallback callback) {
        if (sender != null) {
            sender.post(url, params, callback);
        }
    }

    public void getWithoutLog(String url, Map params, RequestCallback callback) {
        if (sender != null) {
            sender.getWithoutLog(url, params, callback);
        }
    }

    /**
     * Interrupts running request threads and refuses new tasks, which are then dropped without a
     * callback. It does nothing in synchronous mode or before configure.
     */
    public void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

}
