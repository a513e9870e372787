/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key and IV built
 * in by Base64-decoding fixed strings. encrypt turns UTF-8 text into ciphertext and emits Base64
 * with no line breaks. decrypt reverses this through decryptBase64, which also accepts a key and
 * IV from the caller. Both directions share cipherWithMode, so a cipher failure comes back as null
 * rather than as an exception.
 */
package com.sf.sdk.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    private static final Charset charset = StandardCharsets.UTF_8;


    /**
     * 解密
     */
    public static String decrypt(String secret) {
        byte[] keyBytes = getDefaultKey();
        byte[] ivBytes = getDefaultIv();
        return decryptBase64(keyBytes, ivBytes, secret);
    }

    /**
     * 加密: the result is one line of Base64, the input decrypt takes.
     */
    public static String encrypt(String plain) {
        byte[] result = cipherWithMode(getDefaultKey(), getDefaultIv(), plain.getBytes(charset), Cipher.ENCRYPT_MODE);
        return result == null ? null : Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * Decoded on every call, so each caller gets a new array.
     */
    private static byte[] getDefaultKey() {
        String base64 = "U09GSVNIMTIzNDU2Nzg5MFNPRklTSDEyMzQ1Njc4OTA=";
        return Base64.decode(base64.getBytes(charset), Base64.DEFAULT);
    }


    private static byte[] getDefaultIv() {
        String base64 = "U09GSVNIMTIzNDU2Nzg5MA==";
        return Base64.decode(base64.getBytes(charset), Base64.DEFAULT);
    }

    /**
     * 解密
     */
    public static String decryptBase64(byte[] secretKeyByte, byte[] iv, String content) {
        // Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException here.
        // That happens outside the try in cipherWithMode, so it reaches the caller instead of
        // becoming null.
        byte[] contentByte = Base64.decode(content.getBytes(charset), Base64.DEFAULT);
        byte[] result = cipherWithMode(secretKeyByte, iv, contentByte, Cipher.DECRYPT_MODE);
        return result == null ? null : new String(result, charset);
    }

    /**
     * 加解密
     */
    private static byte[] cipherWithMode(byte[] secretKeyByte, byte[] iv, byte[] data, int mode) {
        try {
            SecretKeySpec secret = new SecretKeySpec(secretKeyByte, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // init rejects AES keys that are not 16, 24 or 32 bytes long, and IVs that are not 16
            // bytes. Those errors, and wrong padding when decrypting, are caught below and turn
            // into null.
            cipher.init(mode, secret, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
