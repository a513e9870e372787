/*
 * Request body backed by a fixed string, which is encoded to bytes in its charset when written.
 */
package com.sf.sdk.body;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public abstract class StringBody implements Body {

    private String content;
    private Charset charset;
    private String contentType;

    /**
     * Null content throws, a null charset means UTF-8 and a null mimeType means text/plain.
     * Example: application/x-www-form-urlencoded with utf-8 gives the content type
     * application/x-www-form-urlencoded; charset=UTF-8, using the charset's canonical name. An
     * unknown charset name throws from Charset.forName.
     */
    public StringBody(String content, String mimeType, String charset) {
        if (content == null) {
            throw new IllegalArgumentException("content may not be null");
        }

        this.content = content;
        this.charset = Charset.forName(charset == null ? "UTF-8" : charset);

        StringBuilder sb = new StringBuilder();
        sb.append(mimeType == null ? "text/plain" : mimeType);
        sb.append("; charset=");
        sb.append(this.charset.name());

        contentType = sb.toString();
    }

    @Override
    public void writeTo(OutputStream outStream) {
        try {
            // Encodes on every call and flushes, but leaves the stream open for the caller.
            outStream.write(content.getBytes(charset));
            outStream.flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return content;
    }

    // Rethrows the checked exception unchanged, since the interface declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
