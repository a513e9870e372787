// Stand-in for the Facebook SDK (com.facebook): its login and Graph API need the Facebook app and servers, which can't be had here.
package com.facebook;

/**
 * The response that comes with a Graph result; the callers only receive it.
 */
public class GraphResponse {

    GraphResponse() {
    }
}
