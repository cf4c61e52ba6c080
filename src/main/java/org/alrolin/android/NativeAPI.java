/*
 * Native methods backed by the nativeapi library, which the static block loads when the class is
 * first initialised.
 */
package org.alrolin.android;

public class NativeAPI {
    public static native String[] ifconfig() throws IllegalArgumentException;

    public static native String getTargetArchABI();

    static native void close(int socket);

    static {
        System.loadLibrary("nativeapi");
    }
}
