// Stand-in for Amazon Publisher Services (com.amazon.device.ads): not served by the registry, and its ad service can't be had here.
package com.amazon.device.ads;

/**
 * Why a bid request failed.
 */
public class AdError {

    /**
     * Only one code here; APS also has NO_FILL and NETWORK_ERROR.
     */
    public enum ErrorCode {
        INTERNAL_ERROR
    }

    private final ErrorCode code;
    private final String message;

    AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
