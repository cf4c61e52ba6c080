/*
 * Stand-in for com.google.android.gms.analytics.Logger (play-services-analytics, not served).
 */
package com.google.android.gms.analytics;

public class Logger {
    private int mLogLevel;

    public void setLogLevel(int level) {
        mLogLevel = level;
    }
}
