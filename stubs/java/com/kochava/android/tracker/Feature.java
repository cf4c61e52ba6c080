/*
 * Stand-in for com.kochava.android.tracker.Feature of the legacy Kochava SDK (not served). It
 * sends nothing: each event is only written to the debug log.
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

public class Feature {
    private static final String TAG = "Kochava-standin";
    private static boolean sDebug;

    private final String mAppId;

    public Feature(Context context, String appId) {
        mAppId = appId;
    }

    public static void enableDebug(boolean debug) {
        sDebug = debug;
    }

    public void event(String eventName, String eventData) {
        Log.d(TAG, "event (not sent) app=" + mAppId + " " + eventName + " " + eventData);
    }
}
