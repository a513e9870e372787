/*
 * RequestSender that runs each request on the given ExecutorService instead of the calling thread.
 * Every method returns at once after queuing a task. The task builds a GetRequest or PostRequest
 * and executes it with the callback. The two extra GET variants differ from get only in the mode
 * set on the request before execute.
 */
package com.sf.sdk.request;

import com.sf.sdk.common.log.Logger;
import com.sf.sdk.http.GetRequest;
import com.sf.sdk.http.PostRequest;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class AsyncRequestSender implements RequestSender {

    /**
     * Shared by all four methods. With RequestManager's pool, each task starts at once on an idle
     * or new thread.
     */
    private final ExecutorService executor;

    public AsyncRequestSender(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void get(final String url, final Map params, final RequestCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Any exception from building or running the request is only logged with the URL.
                // The callback is not called from here, so it may never learn of the failure.
                try {
                    GetRequest request = new GetRequest(url, params);
                    request.execute(callback);
                } catch (Exception te) {
                    Logger.e("SFSDK", "The request execution failed with exception:" + url, te);
                }
            }
        });
    }

    @Override
    public void post(final String url, final Map params, final RequestCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Same handling as get; only the request class differs.
                try {
                    PostRequest request = new PostRequest(url, params);
                    request.execute(callback);
                } catch (Exception te) {
                    Logger.e("SFSDK", "The request execution failed with exception:" + url, te);
                }
            }
        });
    }

    @Override
    public void getWithoutLog(final String url, final Map params, final RequestCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GetRequest request = new GetRequest(url, params);
                    // Both GET variants reuse GetRequest, and the mode must be set before execute.
                    request.setMode(2);
                    request.execute(callback);
                } catch (Exception te) {
                    Logger.e("SFSDK", "The request execution failed with exception:" + url, te);
                }
            }
        });
    }

    @Override
    public void getWithoutReport(final String url, final Map params, final RequestCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GetRequest request = new GetRequest(url, params);
                    // Same as getWithoutLog, but with mode 3.
                    request.setMode(3);
                    request.execute(callback);
                } catch (Exception te) {
                    Logger.e("SFSDK", "The request execution failed with exception:" + url, te);
                }
            }
        });
    }

}
