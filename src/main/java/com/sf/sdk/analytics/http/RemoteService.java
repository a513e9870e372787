/*
 * Declares posting analytics parameters to a remote endpoint and the checked exception used for an
 * unsuccessful reply.
 */
package com.sf.sdk.analytics.http;

import com.sf.sdk.analytics.AnalyticsClock;

import java.io.IOException;
import java.util.Map;

public interface RemoteService {

    String post(AnalyticsClock clock, Map<String, String> params) throws IOException, ServiceUnavailableException;

    /**
     * The package-private constructor means only code in this package, such as HttpRemoteService,
     * creates it.
     */
    class ServiceUnavailableException extends Exception {
        ServiceUnavailableException(String message){
            super(message);
        }
    }
}
