/*
 * Tracks, for each Activity or Fragment, the job ids it has started, so an incoming Intent can be
 * matched to its sender through its "job_id" extra. Managers live in a static map keyed by the
 * owner's hashCode(). init registers activity lifecycle callbacks that create a fresh manager when
 * an activity is created and drop it when the activity is destroyed. Fragments get no manager
 * automatically and need put(fragment) and remove(fragment) called explicitly. Ids added for an
 * owner with no manager are dropped silently.
 */
package com.pelsavio.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.fragment.app.Fragment;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JobIdManager {
    private static final String TAG = "JobIdManager";
    /**
     * Ids stay in this set until the owner's manager is removed or replaced; no method here
     * removes a single id.
     */
    private Set<String> jobs = new HashSet<>();

    public void add(String jobId){
        jobs.add(jobId);
    }

    public static void init(Application application){
        // A recreated activity is a new object, so it gets a new empty manager and ids added
        // before recreation no longer match.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                put(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                remove(activity);
            }
        });
    }

    public static void addJobId(Activity activity, String jobId){
        JobIdManager jobIdManager = get(activity);
        if (jobIdManager != null)
            jobIdManager.add(jobId);
    }

    public static void addJobId(Fragment fragment, String jobId){
        JobIdManager jobIdManager = get(fragment);
        if (jobIdManager != null)
            jobIdManager.add(jobId);
    }

    /**
     * True only if the activity has a manager, the Intent carries a non-empty "job_id" and that id
     * was added; otherwise the method logs which condition failed and returns false.
     */
    public static boolean isResponseFrom(Activity activity, Intent intent){
        JobIdManager jobIdManager = get(activity);
        String jobId = intent.getStringExtra("job_id");
        if (jobIdManager != null && !TextUtils.isEmpty(jobId))
            return jobIdManager.jobs.contains(jobId);

        if (jobIdManager == null)
            Log.d(TAG, activity + " not registered");
        if(TextUtils.isEmpty(jobId))
            Log.d(TAG, "No extra jobId");
        return false;
    }

    public static boolean isResponseFrom(Fragment fragment, Intent intent){
        JobIdManager jobIdManager = get(fragment);
        String jobId = intent.getStringExtra("job_id");
        if (jobIdManager != null && !TextUtils.isEmpty(jobId))
            return jobIdManager.jobs.contains(jobId);

        if (jobIdManager == null)
            Log.d(TAG, fragment + " not registered");
        if(TextUtils.isEmpty(jobId))
            Log.d(TAG, "No extra jobId");
        return false;
    }

    private static final Map<Integer, JobIdManager> jobManagerMap = new ArrayMap<>();
    public static void put(Activity activity){
        // Replaces any existing entry under the same hash code with an empty manager.
        jobManagerMap.put(activity.hashCode(), new JobIdManager());
    }

    public static void put(Fragment fragment){
        jobManagerMap.put(fragment.hashCode(), new JobIdManager());
    }

    public static void remove(Activity activity){
        jobManagerMap.remove(activity.hashCode());
    }

    public static void remove(Fragment fragment){
        jobManagerMap.remove(fragment.hashCode());
    }

    /**
     * Looks up by hashCode() alone, so obj must not be null; an owner with no entry gives null.
     */
    public static JobIdManager get(Object obj){
        return jobManagerMap.get(obj.hashCode());
    }
}
