/*
 * Exposes the app's version strings as constants, and getFullVerString joins them with a dot to
 * give "1.6.9999".
 */
package com.pelsavio.vpn.common;

public class VersionInfo {

    public static final String VERSION_NO = "1.6";

    public static final String BUILD_NO = "9999";

    public static String getFullVerString() {
        return VERSION_NO + "." + BUILD_NO;
    }

    public static String getVersionNo() {
        return VERSION_NO;
    }
}
