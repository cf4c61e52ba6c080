package com.pelsavio.util;

/**
 * The app's logger. It is the VPN module's logger under the app's package: every call goes to
 * android.util.Log and to Timber (and so to FileLoggingTree's log files) with the same tags.
 * Extending keeps the static methods in com.pelsavio.vpn.utils.Log, whose caller lookup skips
 * only frames of that class, so the reported caller stays the code that logged.
 */
public class Log extends com.pelsavio.vpn.utils.Log {
}
