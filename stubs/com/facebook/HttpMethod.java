// Stand-in for the Facebook SDK (com.facebook): its login and Graph API need the Facebook app and servers, which can't be had here.
package com.facebook;

/**
 * The HTTP method of a GraphRequest.
 */
public enum HttpMethod {
    /**
     * The SDK also has POST and DELETE.
     */
    GET
}
