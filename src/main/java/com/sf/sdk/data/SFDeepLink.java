/*
 * Mutable container pairing a deep link's JSON payload with its Uri; both stay null until their
 * setters run.
 */
package com.sf.sdk.data;

import android.net.Uri;

import org.json.JSONObject;

public class SFDeepLink {
    private JSONObject deepLink;
    private Uri uri;
    public SFDeepLink() {
    }
    public void setDeepLink(JSONObject deepLink) {
        this.deepLink = deepLink;
    }
    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
