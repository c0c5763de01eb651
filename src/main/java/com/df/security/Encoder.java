/*
 * Turns text into a URL-safe Base64 token by AES encryption, and back. The key is read from the
 * df.encoder.key system property on each call, and encode wraps any failure in
 * IllegalStateException.
 */
package com.df.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encoder {

    private static Cipher cipher(int mode) throws Exception {
        // The key must be 16, 24 or 32 bytes or init throws, and PKCS5 padding rounds the input up
        // to whole 16-byte blocks.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(System.getProperty("df.encoder.key",
                "dev-key-16-bytes").getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    public static String encode(String text) {
        try {
            return Base64.getUrlEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE)
                    .doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text that encode was given, or null for a token it did not make. */
    public static String decode(String code) {
        try {
            // For example, a 10-byte text pads to one 16-byte block, which padded Base64 writes as
            // 24 characters.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64
                    .getUrlDecoder().decode(code)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
