package com.pelsavio.vpn.utils;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The enable state of a product row as VpnSqliteAdapter stores it: a SHA-256 digest of the
 * package name and the state, so a row's state reads back only for the package it was written
 * for, and anything else reads as disabled.
 */
public class DBUtils {

    public DBUtils(Context context) {
    }

    public String getEncryptStatusString(String pkgName, boolean isEnabled) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((pkgName + ":" + isEnabled).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean getDecryptStatusString(String pkgName, String status) {
        return status != null && status.equals(getEncryptStatusString(pkgName, true));
    }
}
