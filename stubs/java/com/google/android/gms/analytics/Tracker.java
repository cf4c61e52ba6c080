/*
 * Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics, not served).
 * It sends nothing: each hit is only written to the debug log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4-standin";

    private String mScreenName;
    private String mAppVersion;

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setAppVersion(String version) {
        mAppVersion = version;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.d(TAG, "hit (not sent) screen=" + mScreenName + " version=" + mAppVersion + " " + params);
    }
}
