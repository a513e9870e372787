/*
 * Form request body that URL-encodes a map with UrlEncoder, in UTF-8 unless a charset is given.
 */
package com.sf.sdk.body;

import com.sf.sdk.net.UrlEncoder;

import java.util.Map;

public class FormBody extends StringBody {

    public FormBody(Map body) {
        this(body, "UTF-8");
    }

    public FormBody(Map body, String charset) {
        super(UrlEncoder.encode(body, charset), "application/x-www-form-urlencoded", charset);
    }

}
