/*
 * Exposes two native string routines from the tmEncrypt library, loaded when the class
 * initializes. A failed load is only logged, so calling either method afterwards throws
 * UnsatisfiedLinkError.
 */
package com.pelsavio.tmmssuite.encrypt;

import android.util.Log;

public class TmEncrypt  {
    static {
        try {
            System.loadLibrary("tmEncrypt");
            Log.e("tmEncrypt", "load tmEncrypt library success");
        } catch (UnsatisfiedLinkError e) {
            Log.e("tmEncrypt", "load tmEncrypt library failed:" + e);
        }
    }

	public static native String encryptStr(String content,int flag);
	public static native String decryptStr(String content);
}
