/*
 * Thin pass-through: encrypt and decrypt delegate to AesUtils, and encode URL-encodes with a
 * charset the caller names.
 */
package com.sf.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Cipher of the data the SDK stores (cached configs, the login user, saved purchases): AesUtils'
 * AES with its built-in key, written as one line of Base64. encode makes a text safe to append to
 * a URL as a parameter value.
 */
public class CipherUtil {

    public static String encrypt(String text) {
        return AesUtils.encrypt(text);
    }

    public static String decrypt(String text) {
        return AesUtils.decrypt(text);
    }

    public static String encode(String text, String charset) {
        try {
            return URLEncoder.encode(text, charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name is a caller error, so the checked exception becomes an
            // unchecked one.
            throw new IllegalArgumentException(e);
        }
    }
}
