/*
 * Builds a "TWTMP."-prefixed log tag from the class's simple name, cut to 23 characters.
 */
package com.pelsavio.util;

public class LogInformation {
    public static String makeLogTag(Class<?> cls) {
        String s = "TWTMP." + cls.getSimpleName();

        return s.length() > 23?s.substring(0, 23):s;
    }
}
