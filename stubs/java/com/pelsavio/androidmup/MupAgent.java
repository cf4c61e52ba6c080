/*
 * Stand-in for com.pelsavio.androidmup.MupAgent, the client library of the maker's separate
 * sign-in agent app (MUP), which answers through that app's service. That app is not installed
 * here, so every call throws MupNotInstalledException, as the library does on a device without it.
 */
package com.pelsavio.androidmup;

public class MupAgent {
    public static void getAccountInfo(ResultListener listener) throws MupNotInstalledException {
        throw new MupNotInstalledException();
    }
}
