package com.sf.sdk.analytics.http;

import com.sf.sdk.analytics.AnalyticsClock;

import java.util.Map;

public interface RemoteService {

    /**
     * Package-private constructor, so only classes in this package can create this exception.
     */
    String post(AnalyticsClock clock, Map<String, String> params);

    class ServiceUnavailableException extends Exception {
        ServiceUnavailableException(String message){
            super(message);
        }
    }
}
