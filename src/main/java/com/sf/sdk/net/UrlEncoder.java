/*
 * Converts between parameter maps and application/x-www-form-urlencoded text, and drains response
 * streams into strings. encode and parseParams undo each other for UTF-8, except that entries with
 * null keys or values are dropped on the way out.
 */
package com.sf.sdk.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form encoding of request parameters and reading of response streams.
 */
public class UrlEncoder {

    /**
     * Gives "k1=v1&k2=v2" with keys and values URL-encoded in charset (null means UTF-8). Entries
     * with a null key or value are left out; an empty or null map gives "".
     */
    public static String encode(Map params, String charset) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        String enc = charset == null ? "UTF-8" : charset;
        try {
            for (Object item : params.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                // The separator goes in only before a kept entry, so skipped nulls leave no stray
                // '&'; e.g. {a:"x y", b:null, c:"1&2"} gives "a=x+y&c=1%262".
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(String.valueOf(entry.getKey()), enc))
                        .append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), enc));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        return sb.toString();
    }

    /**
     * Inverse of encode for UTF-8 content; a pair without "=" gets an empty value.
     */
    public static Map<String, String> parseParams(String content) {
        Map<String, String> params = new LinkedHashMap<>();
        if (content == null || content.isEmpty()) {
            return params;
        }
        try {
            // Only the first '=' splits a pair, and a later duplicate key overwrites the earlier
            // value; e.g. "a=1&b&&c=x=y" gives {a:"1", b:"", c:"x=y"}.
            for (String pair : content.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int index = pair.indexOf('=');
                String key = index < 0 ? pair : pair.substring(0, index);
                String value = index < 0 ? "" : pair.substring(index + 1);
                // URLDecoder turns '+' into a space and throws IllegalArgumentException on a
                // malformed % escape.
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        return params;
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it; a null stream gives "".
     */
    public static String readStream(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding only after all bytes are read keeps intact a multi-byte character that
            // spans two reads.
            return out.toString("UTF-8");
        } finally {
            // Closed in finally, so the stream is released even when a read throws.
            in.close();
        }
    }
}
