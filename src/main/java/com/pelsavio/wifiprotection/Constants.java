/*
 * Integer method codes, with NONE set to Integer.MAX_VALUE so that any real method code compares
 * below it.
 */
package com.pelsavio.wifiprotection;

public class Constants {
    public static class Method {
        public final static int NONE = Integer.MAX_VALUE;
        public final static int MANUAL = 1;
        public final static int NOTIFICATION = 2;
    }
}
