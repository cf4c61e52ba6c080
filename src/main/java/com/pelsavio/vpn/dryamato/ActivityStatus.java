/*
 * Reports which activity or app is in the foreground by querying ActivityManager, logging what it
 * finds under the charon_ui tag. Each lookup runs inside a try that prints any exception and
 * returns null, so callers must handle a null name.
 */
package com.pelsavio.vpn.dryamato;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class ActivityStatus  {

	/**
	 * Takes the single most recent task from getRunningTasks(1) and returns the class name of its
	 * top activity; if that list is empty, get(0) throws, the exception is caught and null is
	 * returned.
	 */
	public static String getCurrentForegroundActivity(Context ctx) {
		String currentActivityName = null;
		try {
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			 List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1); 
			 Log.v("charon_ui", "Current activity: "+ taskInfo.get(0).topActivity.getClassName());
			 
			ComponentName componentInfo= taskInfo.get(0).topActivity;
			currentActivityName = taskInfo.get(0).topActivity.getClassName();
			String currentApplicationName = componentInfo.getPackageName();
			Log.v("charon_ui", "Current top application:"+ currentApplicationName);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentActivityName;
	}
	
	public static String getCurrentForegroundApp(Context ctx) {
		String currentApplicationName = null;
		try {
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			 List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1); 
			 // The isEmpty guard keeps this log line from throwing; the lookups below index the
			 // lists on their own.
			 if (!taskInfo.isEmpty()) Log.v("charon_ui", "Current activity: "+ taskInfo.get(0).topActivity.getClassName());
			 
			// From API 21 on, the first entry of getRunningAppProcesses supplies the process name;
			// earlier versions use the package of the top task's base activity. An empty list on
			// either path throws inside the try and yields null.
			if(Build.VERSION.SDK_INT > 20){
				List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
				ActivityManager.RunningAppProcessInfo topProc = procInfos.get(0);
				currentApplicationName = topProc.processName;
			}else{
				taskInfo = am.getRunningTasks(1); 
				ComponentName componentInfo= taskInfo.get(0).baseActivity;
				currentApplicationName = componentInfo.getPackageName();
			}
			
			Log.v("charon_ui", "Current top application:"+ currentApplicationName);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentApplicationName;
	}
	
	
	public static String getCurrentTopAppPkg(Context ctx){
		String currentApplicationName = null;
		Log.e("DEBUG", "getCurrentTopAppPkg SDK ver:"+Build.VERSION.SDK_INT);
		
		return currentApplicationName;
	}
	
}
