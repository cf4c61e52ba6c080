/*
 * Hashes strings with a named MessageDigest algorithm and renders byte arrays as hex, in lower
 * case through bytes2Hex and in upper case through toHexString.
 */
package com.pelsavio.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 *
 * This use the android API to get the hash value of a string.
 *
 */
public class HashUtil {
    public static final String TAG = "HashUtil";

    private static final byte[] HEX = "0123456789ABCDEF".getBytes();

    public static final String HASH_SPEC_MD5 = "MD5";

    public static final String HASH_SPEC_SHA1 = "SHA-1";

    public static final String HASH_SPEC_SHA256 = "SHA-256";

    /**
     * Each digest byte takes two hex characters, so MD5's 16 bytes give 32 and SHA-256's 32 bytes
     * give 64.
     */
    public static final int HEX_LEN_MD5 = 32;

    public static final int HEX_LEN_SHA1 = 40;

    public static final int HEX_LEN_SHA256 = 64;

    public static final int HEX_LEN_SHA384 = 96;

    public static final int HEX_LEN_SHA512 = 128;

    /**
     * Returns null when src is null, when encName is null or empty, or when MessageDigest does not
     * know the algorithm; otherwise it returns the lower-case hex digest.
     */
    public static String Encrypt(String src, String encName) {
        if (src == null) {
            Log.e(TAG, "src is null");
            return null;
        }
        // getBytes() uses the platform default charset, so non-ASCII input hashes differently
        // under a different default charset.
        byte dataBytes[] = src.getBytes();
        try {
            if (encName == null || encName.equals("")) {
                Log.e(TAG, "encName is null");
                return null;
            }

            MessageDigest md = MessageDigest.getInstance(encName);
            md.update(dataBytes);
            String result = bytes2Hex(md.digest());
            if (result == null || result.length() == 0) {
                Log.e(TAG, "result is null");
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "" + e);
        }
        return null;
    }

    public static String bytes2Hex(byte[] bts) {
        String des = "";
        for (int i = 0; i < bts.length; i++) {
            // Masking with 0xFF turns a negative byte into 0 to 255, so -1 becomes "ff", and a
            // one-digit result such as "a" is padded to "0a".
            String tmp = (Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }

    /**
     * convert byte array to hex string
     */
    public static String toHexString(byte[] input) {
        byte[] output = new byte[input.length * 2];
        for (int i = 0; i < input.length; ++i) {
            // The high nibble is written first. For -1 the shift keeps the sign bits, but & 0xF
            // leaves 15, so the pair is "FF".
            output[i * 2] = HEX[(input[i] >> 4) & 0xF];
            output[i * 2 + 1] = HEX[input[i] & 0xF];
        }
        return new String(output);
    }
}
