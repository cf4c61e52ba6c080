/*
 * Stand-in for com.pelsavio.proxy.nginx.Nginx, the JNI wrapper of the native nginx the VPN
 * module runs as its local proxy (libnginx is not served and no JVM can load it). This device
 * stand-in moves no traffic: start and reload ask the listener for the configuration
 * (onRequestConfig), as the native side does before it reads it, and report onSuccess when
 * nginx.conf is there to read, else onFailed; stop ends the process. getRootCA makes a new
 * self-signed root CA (PEM certificate and key) with the JDK's keytool, as the native side makes
 * one (the app keeps it under conf/certs); the trusted-CA converter has no engine here:
 * convertCACert converts nothing.
 */
package com.pelsavio.proxy.nginx;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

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

    /** A new root CA into the buffers as PEM, with their lengths; 0 on success, else -1. */
    public static int getRootCA(byte[] cert, int[] certLen, byte[] key, int[] keyLen) {
        File p12 = null;
        try {
            p12 = File.createTempFile("rootca", ".p12");
            p12.delete();
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=PelsaVio Trust CA", "-ext", "bc:c", "-storetype", "PKCS12", "-storepass", "rootca",
                    "-keystore", p12.getPath()).redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                return -1;
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(p12)) {
                store.load(in, "rootca".toCharArray());
            }
            certLen[0] = pem("CERTIFICATE", store.getCertificate("ca").getEncoded(), cert);
            keyLen[0] = pem("PRIVATE KEY", store.getKey("ca", "rootca".toCharArray()).getEncoded(), key);
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "getRootCA: " + e);
            return -1;
        } finally {
            if (p12 != null) {
                p12.delete();
            }
        }
    }

    private static int pem(String type, byte[] der, byte[] buffer) {
        byte[] pem = ("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n").getBytes();
        System.arraycopy(pem, 0, buffer, 0, pem.length);
        return pem.length;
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
