package com.pelsavio.service;

import com.pelsavio.util.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Lets only one of the jobs that carry it run at a time. The sign-in jobs (GetAuthKeyRequest,
 * GetAuthKeyForDeviceTrialRequest) add one each, because both write the same account, auth key
 * and license state. The lock is shared by all instances; each instance releases only what it
 * took, since excute() calls afterExcution for every delegate even when an earlier
 * beforeExcution threw.
 */
public class ExclusiveJobDelegate implements HTTPPostJob.ExcutionDelegate {
    public static final String TAG = ServiceConfig.makeLogTag(ExclusiveJobDelegate.class);

    private static final ReentrantLock sLock = new ReentrantLock();

    private boolean mLocked = false;

    @Override
    public void beforeExcution() {
        sLock.lock();
        mLocked = true;
        Log.d(TAG, "exclusive job starts");
    }

    @Override
    public void afterExcution() {
        if (mLocked) {
            mLocked = false;
            sLock.unlock();
            Log.d(TAG, "exclusive job ends");
        }
    }
}
