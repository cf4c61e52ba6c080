/*
 * Shows two fixed apps with on/off switches and keeps their protection setting in step with
 * AppMonitorService. The switches start from flags in the default SharedPreferences, and each
 * toggle writes its flag and starts the service with the app's key and new state. On creation the
 * activity also broadcasts a query, and CommandReceiver applies the reply's flags to the switches
 * through updateCheckBoxView. The receiver is registered in onCreate and released in onDestroy.
 */
package com.pelsavio.vpn.demo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.vpn.demo.AppMonitorService;
import com.pelsavio.vpn.dryamatotest.R;

public class ProtectedAppsActivity extends Activity {

	private final static String TAG = "ProtectedAppsActivity";

	private ImageView img_google_play, img_cathay_bank;
	private CommandReceiver receiver;
	/**
	 * Last state reported by the service's reply, read by updateCheckBoxView; both start false
	 * until a reply arrives.
	 */
	private boolean google, bank;
	private Switch switch_google_play, switch_cathay_bank;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.protected_apps_layout);

		findViews();
		receiver = new CommandReceiver();
		IntentFilter filters = new IntentFilter();
		filters.addAction("ACTION_SECURE_APP_RESULT");
		// Registered before the query below is sent, so a reply that arrives right away is not
		// missed.
		BroadcastReceiverHelper.registerReceiverCompat(this, receiver, filters, false);

		Intent i = new Intent();
		i.setAction("ACTION_QUERY_SECURE_APP");
		sendBroadcast(i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private void findViews() {

		img_google_play = (ImageView) findViewById(R.id.img_google_play);
		img_cathay_bank = (ImageView) findViewById(R.id.img_cathay_bank);

		// Both icons share one try, so if the first package is not installed the second icon is
		// not set either.
		try {
			img_google_play.setImageDrawable(getPackageManager().getApplicationIcon("com.android.vending"));
			img_cathay_bank.setImageDrawable(getPackageManager().getApplicationIcon("com.cathaybk.mymobibank.android"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		switch_google_play = (Switch) findViewById(R.id.switch_google_play);
		switch_cathay_bank = (Switch) findViewById(R.id.switch_cathay_bank);

		// Declared final so the two listeners below can use the same preferences instance.
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Boolean is_protect_google_play = sharedPreferences.getBoolean("IS_PROTECT_GOOGLE_PLAY_KEY", false);
		Boolean is_protect_cathay_bank = sharedPreferences.getBoolean("IS_PROTECT_CATHAY_BANK_KEY", false);
		switch_google_play.setChecked(is_protect_google_play);
		switch_cathay_bank.setChecked(is_protect_cathay_bank);

		switch_google_play.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if(isChecked){
					editor.putBoolean("IS_PROTECT_GOOGLE_PLAY_KEY", true);
				}else{
					editor.putBoolean("IS_PROTECT_GOOGLE_PLAY_KEY", false);
				}
				editor.apply();
				// The key strings "google" and "bank" match the extra names the reply carries in
				// CommandReceiver.
				enableSecureApp("google", isChecked);
			}
		});
		switch_cathay_bank.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if(isChecked){
					editor.putBoolean("IS_PROTECT_CATHAY_BANK_KEY", true);
				}else{
					editor.putBoolean("IS_PROTECT_CATHAY_BANK_KEY", false);
				}
				editor.apply();
				enableSecureApp("bank", isChecked);
			}
		});
	}

	public void onClickBack(View v){
		finish();
	}

	private void enableSecureApp(String pkgKey, boolean enable) {
		Intent i = new Intent(this, AppMonitorService.class);
		i.putExtra("APP_COMMAND", 9);
		i.putExtra("pkgKey", pkgKey);
		i.putExtra("enable", enable);
		startService(i);
	}

	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "onReceive");
			// A null intent keeps the previous flags but still refreshes the switches; a missing
			// extra counts as false and unchecks its switch.
			if (intent != null) {
				google = intent.getBooleanExtra("google", false);
				bank = intent.getBooleanExtra("bank", false);
			}
			updateCheckBoxView();
		}
	}

	/**
	 * setChecked fires the listeners set in findViews only when the state changes, so a reply that
	 * differs from a switch also rewrites its preference and sends the command to the service
	 * again.
	 */
	private void updateCheckBoxView() {
		if (google) {
			switch_google_play.setChecked(true);
		} else {
			switch_google_play.setChecked(false);
		}

		if (bank) {
			switch_cathay_bank.setChecked(true);
		} else {
			switch_cathay_bank.setChecked(false);
		}
	}
}
