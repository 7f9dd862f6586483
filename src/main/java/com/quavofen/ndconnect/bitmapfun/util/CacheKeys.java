/*
 * Maps any cache key to a disk file name made only of hex digits or a decimal number.
 */
package com.quavofen.ndconnect.bitmapfun.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File names for cached images: the MD5 hex of the key (an image URL or path), so any key gives a
 * safe file name.
 */
public final class CacheKeys {

    private CacheKeys() {
    }

    public static String hashKeyForDisk(String key) {
        try {
            // MD5 gives 16 bytes, written as 32 lowercase hex characters. If MD5 is missing, the
            // key's decimal hashCode is used instead, which can collide for different keys.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xFF gives 0 to 255, so negative bytes don't sign-extend. Values
                // below 16 produce one digit and get a leading zero: byte 10 becomes "0a".
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
