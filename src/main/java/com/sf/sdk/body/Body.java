/*
 * Request body that reports its content type and text and writes its bytes.
 */
package com.sf.sdk.body;

import java.io.OutputStream;

public interface Body {

    String getContentType();

    void writeTo(OutputStream outputStream);

    String getContent();

}
