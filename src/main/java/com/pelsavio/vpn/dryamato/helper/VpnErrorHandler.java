package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;

import com.pelsavio.vpn.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the error codes of the VPN's certificate download (553648134 token, 553648135
 * certificate key, 553648136 certificate, 553648137 profile template) for this process, and logs
 * each one.
 */
public class VpnErrorHandler {
    private static final String TAG = "VpnErrorHandler";
    private static VpnErrorHandler sInstance;

    private final List<Integer> mErrorCodes = new ArrayList<>();

    public static synchronized VpnErrorHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VpnErrorHandler();
        }
        return sInstance;
    }

    public synchronized void sendError(int errorCode) {
        mErrorCodes.add(errorCode);
        Log.e(TAG, "error code: " + errorCode);
    }

    public synchronized void printAllErrorCodes() {
        Log.d(TAG, "error codes: " + mErrorCodes);
    }
}
