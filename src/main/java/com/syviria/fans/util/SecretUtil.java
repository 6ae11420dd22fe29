package com.syviria.fans.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way digests for the password protocol: OneHashPassword = SHA-256(plain) and
 * TwoHashPassword = SHA-512(OneHash), both as uppercase hex of the UTF-8 text's digest.
 */
public class SecretUtil {

    public static String getSHA256String(String text) {
        return digest("SHA-256", text);
    }

    // "Sstring" is the spelling every caller uses.
    public static String getSHA512Sstring(String text) {
        return digest("SHA-512", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // The UTF-8 encoding is fixed so the digest does not depend on the device's default
            // charset. The hex text has 64 characters for SHA-256 and 128 for SHA-512.
            return ByteShiftUtil.toHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // every Java platform must provide SHA-256 and SHA-512
            throw new IllegalStateException(e);
        }
    }
}
