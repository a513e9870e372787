// Stand-in for the Facebook SDK (com.facebook): its login and Graph API need the Facebook app and servers, which can't be had here.
package com.facebook;

/**
 * An error of the Facebook SDK.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
