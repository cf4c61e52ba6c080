package com.pelsavio.vpn.utils;

import android.content.Context;

/**
 * Reports of the VPN module for its makers: a device on which the VPN can not be set up, and a
 * site the local proxy had to let pass. They go to the app's log (Log, through Timber into the log
 * file), which the user sends with the app's feedback.
 */
public class FeedbackUtils {
    private static final String TAG = "VpnFeedback";

    private final Context mContext;

    public FeedbackUtils(Context context) {
        mContext = context;
    }

    public void feedbackBlockDevice(String deviceInfo) {
        Log.w(TAG, "[feedback] VPN not supported on device: " + deviceInfo + ", app: " + mContext.getPackageName());
    }

    public void feedbackByPassDomain(String errorType, String host, String serverIp, int serverPort) {
        Log.w(TAG, "[feedback] bypassed site " + host + " (" + serverIp + ":" + serverPort + "), " + errorType);
    }
}
