package com.pelsavio.util;

import android.util.Base64DataException;

/**
 * Standard Base64 (RFC 4648, no line breaks) for the PMAC popup tokens and messages.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Throws Base64DataException when the text is not valid Base64.
     */
    public static byte[] decode(String text) throws Base64DataException {
        try {
            return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DataException("bad Base64: " + e.getMessage());
        }
    }
}
