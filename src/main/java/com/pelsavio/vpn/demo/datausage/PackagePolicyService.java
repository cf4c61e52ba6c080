/*
 * Keeps a receiver for ACTION_PACKAGE_POLICY registered for the service's lifetime, from onCreate
 * until onDestroy. It also reads per-package settings from the DATA shared preferences. onBind
 * returns null, so the service can be started but not bound.
 */
package com.pelsavio.vpn.demo.datausage;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pelsavio.util.BroadcastReceiverHelper;

public class PackagePolicyService extends Service {
	private PackagePolicyReceiver policyReceiver;
	private SharedPreferences settings;
	private static final String data = "DATA";
	Handler mHandler = null;
	final static int START = 0;
	final static int LOOPER = 1;

	@Override
	public void onCreate() {
		Log.d("MAPPER", "start PackagePolicyService");
		super.onCreate();
		policyReceiver = new PackagePolicyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(PackageDataUsageInfo.ACTION_PACKAGE_POLICY);
		BroadcastReceiverHelper.registerReceiverCompat(this, policyReceiver, filter, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the field must still hold that same receiver
		// instance.
		this.unregisterReceiver(policyReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class PackagePolicyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reads the key pkgName plus "_type", defaulting to 0. readQuota uses the bare package name as
	 * its key, also defaulting to 0, so both values share the DATA file.
	 */
	public int readType(String pkgName){
		settings = getSharedPreferences(data, MODE_PRIVATE);
		int type = settings.getInt(pkgName+"_type",0);
		return type;
	}

	public long readQuota(String pkgName){
		settings = getSharedPreferences(data, MODE_PRIVATE);
		long quota = settings.getLong(pkgName, 0L);
		return quota;
	}
}
