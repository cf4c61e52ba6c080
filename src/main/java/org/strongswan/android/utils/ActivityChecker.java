/*
 * Finds the app process in the foreground and the activity on top of its task by querying the
 * ActivityManager system service. getForegroundApp picks a foreground process, using
 * isRunningService to skip processes that host a running service; getActivityForApp takes that
 * process info and returns the top activity of the task whose base activity's package matches the
 * process name. The manager is fetched lazily into a shared field, so these methods can be called
 * in any order. getTopActivity works on its own, reading the first entry of the running task list.
 */
package org.strongswan.android.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * this class is for checking the current activity and choose the correct dialog depending on the
 * foreground app and activity
 */

public class ActivityChecker {
    /**
     * Set on first use by getForegroundApp, getActivityForApp and isRunningService; getTopActivity
     * fetches its own manager instead.
     */
    ActivityManager mActivityManager;

    public ActivityManager.RunningAppProcessInfo getForegroundApp(Context c) {

        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        }
        // Processes are checked in list order and the first foreground one that does not host a
        // running service wins, so a foreground service process is passed over; null is returned
        // when none qualifies.
        List<ActivityManager.RunningAppProcessInfo> mList = mActivityManager.getRunningAppProcesses();
        ActivityManager.RunningAppProcessInfo mFG = null;

        for (ActivityManager.RunningAppProcessInfo mAppProcess : mList) {
            if (mAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && !isRunningService(c, mAppProcess.processName)) {
                    mFG = mAppProcess;
                break;
            }
        }

        return mFG;
    }

    /**
     * A null mApp returns null before the manager is touched. Matching compares a package name
     * with a process name, so a process named e.g. "pkg:remote" matches no task and yields null.
     */
    public synchronized ComponentName getActivityForApp(Context c, ActivityManager.RunningAppProcessInfo mApp){
        Log.e("charon_ui", "getActivityForApp");
        ComponentName c1 = null;
        if(mApp == null){
            Log.e("charon_ui", "getActivityForApp return");
            return c1;
        }

        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        }

        // 9999 only caps how many tasks come back; the first matching task supplies its top
        // activity, not its base one.
        List<ActivityManager.RunningTaskInfo> mActivityList = mActivityManager.getRunningTasks(9999);
        for (ActivityManager.RunningTaskInfo info : mActivityList ){
            if(info.baseActivity.getPackageName().equals(mApp.processName)){
                Log.e("charon_ui","pkg name:"+info.baseActivity.getPackageName());
                c1 = info.topActivity;
                break;
            }
        }

        return c1;
    }

    /**
     * helper method: checks whether the given process name belongs to a running service
     */
    private boolean isRunningService(Context c, String serviceName) {

        // Null or empty names count as not a service, and no service list is queried for them.
        if (serviceName == null || serviceName.isEmpty()) {
            return false;
        }

        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        }

        List<ActivityManager.RunningServiceInfo> mService = mActivityManager.getRunningServices(9999);
        for (ActivityManager.RunningServiceInfo mServiceInfo : mService) {
            // Exact string equality, returning on the first service whose process matches.
            if (mServiceInfo.process.equals(serviceName)) return true;
        }

        return false;
    }

    public ComponentName getTopActivity(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Log.e("charon_ui", "test....");
        List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);

        if (!taskInfo.isEmpty()) {
            Log.d("charon_ui", "Current activity: " + taskInfo.get(0).topActivity.getClassName());
            Log.d("charon_ui", "Current top application: " + taskInfo.get(0).topActivity.getPackageName());
        }

        // The first task in the list is taken as the top one; an empty list leaves the result
        // null.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(999);
        ComponentName top = null;

        if (!runningTaskInfos.isEmpty()) {
            top = runningTaskInfos.iterator().next().topActivity;
        }
        return top;
    }
}
