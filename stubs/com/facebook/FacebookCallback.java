// Stand-in for the Facebook SDK (com.facebook): its login and Graph API need the Facebook app and servers, which can't be had here.
package com.facebook;

/**
 * Hears how a Facebook operation such as login ends.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
