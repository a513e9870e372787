/*
 * RequestSender that builds each GetRequest or PostRequest and executes it on the calling thread.
 * Each call returns only when execute returns, and exceptions reach the caller.
 */
package com.sf.sdk.request;

import com.sf.sdk.http.GetRequest;
import com.sf.sdk.http.PostRequest;

import java.util.Map;

public class SyncRequestSender implements RequestSender {

    @Override
    public void get(String url, Map params, RequestCallback callback) {
        GetRequest request = new GetRequest(url, params);
        request.execute(callback);
    }

    @Override
    public void post(String url, Map params, RequestCallback callback) {
        PostRequest request = new PostRequest(url, params);
        request.execute(callback);
    }

    @Override
    public void getWithoutLog(String url, Map params, RequestCallback callback) {
        // As in the async sender, both are GetRequests with mode 2 or 3 set before
        // execute.
        GetRequest request = new GetRequest(url, params);
        request.setMode(2);
        request.execute(callback);
    }

    @Override
    public void getWithoutReport(String url, Map params, RequestCallback callback) {
        // getWithoutReport is reached only through getSyncSender, since RequestManager forwards
        // just the other three methods.
        GetRequest request = new GetRequest(url, params);
        request.setMode(3);
        request.execute(callback);
    }

}
