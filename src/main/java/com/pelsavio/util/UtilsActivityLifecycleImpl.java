package com.pelsavio.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Follows the app's activities: which are alive, the most recently shown first, and whether any
 * of them is started (the app is in the foreground). init registers it once with the application.
 */
public enum UtilsActivityLifecycleImpl implements Application.ActivityLifecycleCallbacks {
    INSTANCE;

    private final LinkedList<Activity> mActivityList = new LinkedList<>();
    private int mStartedCount = 0;
    private boolean mRegistered = false;

    public synchronized void init(Application application) {
        if (!mRegistered) {
            application.registerActivityLifecycleCallbacks(this);
            mRegistered = true;
        }
    }

    public synchronized boolean isAppForeground() {
        return mStartedCount > 0;
    }

    /**
     * A copy, top activity first.
     */
    public synchronized List<Activity> getActivityList() {
        return new ArrayList<>(mActivityList);
    }

    private void moveToTop(Activity activity) {
        mActivityList.remove(activity);
        mActivityList.addFirst(activity);
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        moveToTop(activity);
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        mStartedCount++;
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        moveToTop(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // Guards against a stop reported for an activity started before init.
        if (mStartedCount > 0) {
            mStartedCount--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        mActivityList.remove(activity);
    }
}
