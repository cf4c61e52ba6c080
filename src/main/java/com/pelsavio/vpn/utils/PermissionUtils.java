/*
 * Static permission helpers. One reports whether external storage is in a usable state. Others
 * test the WRITE_EXTERNAL_STORAGE grant and, from API 23 on, treat its absence as a revocation by
 * policy. Another turns an implicit service intent into an explicit one when exactly one service
 * matches it.
 */
package com.pelsavio.vpn.utils;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.util.List;

public class PermissionUtils {

	private static final String TAG = "PermissionUtils";



	/**
	 * The result comes from the external storage state alone: it is true unless the state is
	 * unknown, unmountable or unmounted, so states such as mounted_ro or shared count as granted.
	 */
	public static boolean checkPermission(Context context, String permission) {
		String state = Environment.getExternalStorageState();
		boolean granted= (!"unknown".equals(state)&&!"unmountable".equals(state)
				&&!"unmounted".equals(state));
		android.util.Log.d(TAG,"PERMISSION sd card state:"+state+" granted:"+granted);
		return granted;
	}
	
	/**
	 *
	 * @param context
	 * @return true if all vpn related permissions granted
     */
	public static boolean isGrantedVpnRelatedPermissions(final Context context) {
		context.getPackageManager();
		        boolean b=ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE)
			== PackageManager.PERMISSION_GRANTED;
		        android.util.Log.d(TAG,"isGrantedVpnRelatedPermissions:"+b);
		        return b;
	}

	public static boolean isRevokeByPolicy(final Context context) {
		context.getPackageManager();
		// Runtime permission grants exist only from API 23 on; below that, permissions are granted
		// at install time, so false is returned.
		if (Build.VERSION.SDK_INT >= 23)
			return !isGrantedVpnRelatedPermissions(context);
		else
			return false;
	}

	public static boolean checkSelfPermission(final Context context,
			final String permission) {
		// checkCallingOrSelfPermission also succeeds when, during an incoming IPC, the calling
		// process holds the permission.
		int checkSelfPermission=context.checkCallingOrSelfPermission(permission);
		android.util.Log.d(TAG,"checkSelfPermission:"+checkSelfPermission);
		// 0 is PackageManager.PERMISSION_GRANTED; a denied permission yields -1, which gives
		// false.
		return checkSelfPermission==0;
	}

	public static boolean isPermissionInstalled(String permissionPackage, String service){
		return false;
	}


	public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
		// Returns null when no service or more than one service resolves, since the target would
		// then be unknown or ambiguous.
		if (resolveInfo == null || resolveInfo.size() != 1) {
			return null;
		}
		ResolveInfo serviceInfo = resolveInfo.get(0);
		String packageName = serviceInfo.serviceInfo.packageName;
		String className = serviceInfo.serviceInfo.name;
		ComponentName component = new ComponentName(packageName, className);
		// The copy keeps the implicit intent's action, data and extras; only the resolved
		// component is added.
		Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setComponent(component);
		return explicitIntent;
	}

}
