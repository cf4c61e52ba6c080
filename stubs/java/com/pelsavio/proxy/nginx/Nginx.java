/*
 * Stand-in for com.pelsavio.proxy.nginx.Nginx, the JNI wrapper of the native nginx the VPN
 * module runs as its local proxy (libnginx is not served and no JVM can load it). This device
 * stand-in moves no traffic: start and reload ask the listener for the configuration
 * (onRequestConfig), as the native side does before it reads it, and report onSuccess when
 * nginx.conf is there to read, else onFailed; stop ends the process. The native root CA
 * generator and the trusted-CA converter have no engine here: getRootCA reports failure (-1), so
 * no CA is made, and convertCACert converts nothing.
 */
package com.pelsavio.proxy.nginx;

import android.util.Log;

import java.io.File;

public class Nginx {
    private static final String TAG = "Nginx";

    private NginxEventListener mListener;
    private File mConf;
    private File mPrefix;
    private volatile boolean mTerminated = true;

    public static Nginx create() {
        return new Nginx();
    }

    /** The prefix folder of the running process; null before it starts. */
    public File getPrefix() {
        return mPrefix;
    }

    public void registerListener(NginxEventListener listener) {
        mListener = listener;
    }

    public void start(File conf, File prefix) {
        mConf = conf;
        mPrefix = prefix;
        mTerminated = false;
        loadConfig("start");
    }

    public void reload() {
        loadConfig("reload");
    }

    public void stop(int signal) {
        Log.d(TAG, "stop, signal " + signal);
        mTerminated = true;
    }

    public boolean isTerminated() {
        return mTerminated;
    }

    public static int getRootCA(byte[] cert, int[] certLen, byte[] key, int[] keyLen) {
        return -1;
    }

    public static void convertCACert(byte[] pem, String trustedDirectory) {
    }

    private void loadConfig(String what) {
        if (mListener != null) {
            mListener.onRequestConfig();
        }
        boolean ok = mConf != null && mConf.isFile();
        Log.d(TAG, what + " with " + mConf + ": " + (ok ? "running" : "no configuration"));
        if (!ok) {
            mTerminated = true;
        }
        if (mListener != null) {
            if (ok) {
                mListener.onSuccess();
            } else {
                mListener.onFailed();
            }
        }
    }
}
