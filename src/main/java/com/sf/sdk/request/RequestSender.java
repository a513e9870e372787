package com.sf.sdk.request;

import java.util.Map;

/**
 * Implemented by the async and sync senders, and every verb takes the same arguments.
 */
public interface RequestSender {

    void get(String url, Map body, RequestCallback callback);

    void post(String url, Map body, RequestCallback callback);

    void put(String url, Map body, RequestCallback callback);

    void delete(String url, Map body, RequestCallback callback);

}
