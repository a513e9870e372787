package com.sf.sdk.request;

import java.util.Map;

/**
 * Implemented by the async and sync senders, and every verb takes the same arguments.
 */
public interface RequestSender {

    void get(String url, Map body, RequestCallback callback);

    void post(String url, Map body, RequestCallback callback);

    /**
     * A GET in BaseRequest's mode 2: no request log, and a failure is reported as a domain failure.
     */
    void getWithoutLog(String url, Map body, RequestCallback callback);

    /**
     * A GET in BaseRequest's mode 3: no failure event.
     */
    void getWithoutReport(String url, Map body, RequestCallback callback);

}
