/*
 * Stores one boolean "Enabled" flag per package, in a SharedPreferences file named after that
 * package and opened with MODE_MULTI_PROCESS. The getter returns false until a value is set, and
 * the setter writes with commit, which is synchronous.
 */
package com.pelsavio.vpn.dryamato.test;

import android.content.Context;
import android.content.SharedPreferences;

public class TestAppPreference {
  public static boolean getFeatureEnabled(Context ctx, String pkgName) {
		int mode = Context.MODE_MULTI_PROCESS;
		final SharedPreferences preferences = ctx.getSharedPreferences(pkgName, mode);
		boolean enabled = preferences.getBoolean("Enabled", false);
		return enabled;
	}

	public static void setFeatureEnabled(Context ctx, String pkgName, boolean enabled) {
		int mode = Context.MODE_MULTI_PROCESS;
		SharedPreferences preferences = ctx.getSharedPreferences(pkgName, mode);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putBoolean("Enabled", enabled);
		ed.commit();
	}
  
}
