/*
 * Screen that drives a VPN through a headless DrYamatoVpnFragment. Feature switches send on/off
 * commands to AppMonitorService or to the fragment, and menu items start a cloud VPN for the
 * gateway chosen in preferences. onCreate registers two broadcast receivers and the fragment's
 * state callback; onResume pulls switch and menu state back from the fragment and PreferenceUtils;
 * onDestroy unregisters the receivers and cancels the auto-restart loop. A static Handler runs
 * delayed work, including a ten-minute, self-reposting restart command to CharonVpnService. A
 * debug action dumps logcat on a worker thread, zips it to external storage and offers it through
 * a share chooser.
 */
package com.pelsavio.vpn.demo.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVpnServiceStateCallback;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.vpn.demo.AppMonitorService;
import com.pelsavio.vpn.dryamato.DrYamatoVpnFragment;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfileManager;
import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.global.YamatoVPN;
import com.pelsavio.vpn.service.TmVpnWatchdogService;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

public class MWCDemoYamatoActivity extends Activity implements TmVpnServiceStateCallback {

	private static final String TAG = "MWC";

	protected IRemoteTmVPNService mRemoteVpnService = null;

	/**
	 * Static, so a single Handler is shared by every instance of this activity; runnables posted
	 * to it are removed by identity, which is why onDestroy passes the same autoRestartRunnable
	 * instance that was posted.
	 */
	private static final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			}

		}
	};

	private YamatoVPNProfile vpnProfile;

	private DrYamatoVpnFragment tmDryamatoFrag;

	private CommandReceiver receiver;
	private TextView txtviewSaving;
	ErrorEventReceiver errRecev;
	private boolean isVpnConnected = false;

	private Switch swApp;
	private Switch swWifi;
	private Switch swComp;
	private Switch swAdBlock;
	private Switch swKeepOn;
	private Switch swAlwaysCompression;
	private Switch swAutoRestart;

	private boolean app;
	private boolean wifi;
	private boolean comp;
	private boolean ad;
	private boolean isKeepOn;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the pending restart chain; without this the static handler would keep reposting a
		// runnable that refers to this activity after it is destroyed.
		handler.removeCallbacks(autoRestartRunnable);
		// Each receiver registered in onCreate is unregistered here once; unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		unregisterReceiver(errRecev);
		unregisterReceiver(receiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dryamato_layout);
		
		Log.d(TAG, "testing app launch");

		receiver = new CommandReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_IMAGE_COMPRESS_RESULT");
		// Only this action reaches CommandReceiver, which turns the reported amount into the
		// savings label.
		BroadcastReceiverHelper.registerReceiverCompat(this, receiver, intentFilter, false);

		txtviewSaving = (TextView) findViewById(R.id.txtviewSavingRatio);

		tmDryamatoFrag = new DrYamatoVpnFragment();
		// The fragment is added by tag with no container, so it has no view of its own; commit()
		// only schedules the transaction, and the state callback is registered on the same
		// instance right after.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(tmDryamatoFrag, "TmVPNFrag");
		ft.commit();
		tmDryamatoFrag.registerVPNStateCallback(this);

		errRecev = new ErrorEventReceiver();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.pelsavio.vpn.PROXY_USED");
		iFilter.addAction("com.pelsavio.vpn.HOTSPOT_USED");
		BroadcastReceiverHelper.registerReceiverCompat(this, errRecev, iFilter, false);

		findViews();

		// Sets a JVM-wide system property, so every HttpURLConnection in this process stops
		// reusing persistent connections, not just those made from this screen.
		System.setProperty("http.keepAlive", "false");

		checkProxy();

	}

	private void findViews() {
		swApp = (Switch) findViewById(R.id.switchApp);
		swWifi = (Switch) findViewById(R.id.switchWifi);
		swComp = (Switch) findViewById(R.id.switch3g);
		swAdBlock = (Switch) findViewById(R.id.switchAd);
		swKeepOn = (Switch) findViewById(R.id.switchKeepOn);

		swAlwaysCompression = (Switch) findViewById(R.id.switchCompression);
		swAutoRestart = (Switch) findViewById(R.id.switchAutoRestart);

		// Each feature switch below sends AppMonitorService one APP_COMMAND code for on and
		// another for off (1/2 here, then 3/4, 5/6, 7/8 and 10/11); every toggle is delivered as
		// its own startService command.
		swApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Intent intent;
				intent = new Intent(getApplicationContext(),
						AppMonitorService.class);
				if (isChecked) {
					intent.putExtra("APP_COMMAND", 1);
				} else {
					intent.putExtra("APP_COMMAND", 2);
				}
				startService(intent);
			}
		});

		swWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Intent intent;
				intent = new Intent(getApplicationContext(),
						AppMonitorService.class);
				if (isChecked) {
					intent.putExtra("APP_COMMAND", 3);
				} else {
					intent.putExtra("APP_COMMAND", 4);
				}
				startService(intent);
			}
		});

		swComp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Intent intent;
				intent = new Intent(getApplicationContext(),
						AppMonitorService.class);
				if (isChecked) {
					// The savings label is visible only while compression is on; CommandReceiver
					// keeps updating its text either way.
					txtviewSaving.setVisibility(View.VISIBLE);
					intent.putExtra("APP_COMMAND", 5);
				} else {
					txtviewSaving.setVisibility(View.GONE);
					intent.putExtra("APP_COMMAND", 6);
				}
				startService(intent);
			}
		});

		swAdBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Intent intent;
				intent = new Intent(getApplicationContext(),
						AppMonitorService.class);
				if (isChecked) {
					intent.putExtra("APP_COMMAND", 7);
				} else {
					intent.putExtra("APP_COMMAND", 8);
				}
				startService(intent);
			}
		});

		swKeepOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Intent intent;
				intent = new Intent(getApplicationContext(),
						AppMonitorService.class);
				if (isChecked) {
					intent.putExtra("APP_COMMAND", 10);
				} else {
					intent.putExtra("APP_COMMAND", 11);
				}
				startService(intent);
			}
		});

		swAlwaysCompression
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// This switch persists its state in preferences and tells the fragment
							// directly, passing 2 when on and 0 when off with 4 as the second
							// argument; onResume reads the same preference back to restore the
							// switch.
							PreferenceUtils.setCompression(getApplicationContext(), true);
							tmDryamatoFrag.updateFeatures(2, 4);
						} else {
							PreferenceUtils.setCompression(getApplicationContext(), false);
							tmDryamatoFrag.updateFeatures(0, 4);
						}
					}
				});
		
		swAutoRestart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The preference is written before scheduling because autoRestartRunnable rechecks
				// it on every tick; switching off only clears the flag, so the pending run still
				// fires once, sees false and ends the chain.
				PreferenceUtils.setAutoRestart(getApplicationContext(),isChecked);
				if (isChecked) {
					setAutoRestartAlarm();
				}
			}
		});
	}

	protected void onPasue() {
		super.onPause();

		Log.e(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.e(TAG, "onResume");

		// UI resume
		updateMenu();
		// setChecked fires the listeners above whenever the state actually changes, so restoring
		// the switches here can resend AppMonitorService commands, call updateFeatures and start
		// the restart timer; for example, if swAutoRestart is unchecked and the preference is
		// true, it flips to checked and schedules the first restart ten minutes out.
		updateSwitchViews();
		if (PreferenceUtils.getCompress(getApplicationContext())) {
			swAlwaysCompression.setChecked(true);
		} else {
			swAlwaysCompression.setChecked(false);
		}
		
		if (PreferenceUtils.isAutoRestart(getApplicationContext())) {
			swAutoRestart.setChecked(true);
		} else {
			swAutoRestart.setChecked(false);
		}
			

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	public void onClickSelectVpnServer(View view) {

		Intent i = new Intent(this, SelectVpnServerActivity.class);
		startActivity(i);

	}

	public void onOpenProtectedAppList(View view) {
		Intent i = new Intent(this, ProtectedAppsActivity.class);
		startActivity(i);
	}

	public void onStopVpn(View view) {
		Log.e(TAG, "onStopVpn");
		tmDryamatoFrag.stopCharonVPNService();
	}

	public void OnStartWatchDog(View view) {
		Log.e(TAG, "OnStartWatchDog");

		Intent i = new Intent(this, TmVpnWatchdogService.class);
		this.startService(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.e(TAG, "onActivity, : req:" + requestCode);
		// 0 equals RESULT_CANCELED, so a cancel for any request code turns the product VPN off in
		// the fragment. A RESULT_OK is routed by request code: 3 records the CA_STORE preference
		// and then starts the cloud VPN, 2 starts the cloud VPN, 1 starts the local one, and other
		// codes are ignored.
		if (resultCode == 0) { // cancelled
			Log.e(TAG, "result canceled, request code:" + requestCode);
			// ui turn off
			tmDryamatoFrag.enableProductVPN(false);
		} else if (resultCode == RESULT_OK) {
			if (requestCode == 3) {
				PreferenceUtils.saveCAPreferences(getApplicationContext(),
						"CA_STORE", true);
				tmDryamatoFrag.startCloudVPN();

			} else if (requestCode == 2) {
				tmDryamatoFrag.startCloudVPN();
			} else if (requestCode == 1) {
				tmDryamatoFrag.startLocalVPN();
			}
		}
	}

	@Override
	public void tmVpnServiceReady(IRemoteTmVPNService tmVpn) {

	}

	@Override
	public void vpnServiceStateChange(int state) {

		Log.e(TAG, "vpnServiceStateChange !!!, vpnState: " + state);
		// state 4: the VPN could not be established
		if (state == 4) {

			Log.e(TAG, "vpn status : error, can not establish vpn");
			// The toast goes through runOnUiThread so it works on whatever thread delivers the
			// state change; every state, 4 included, then goes on to the status query below.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MWCDemoYamatoActivity.this,
							"Can not established VPN !!!", Toast.LENGTH_LONG)
							.show();
				}
			});

		}

		try {
			// The callback receives the VPN and product-VPN flags and only logs them with the
			// module version; any exception from the query is printed, and the state change has no
			// further effect.
			YamatoVPN.getStatus(getApplicationContext(),
					new YamatoVPN.VPNCallback() {
						@Override
						public void result(boolean vpnStatus,
								boolean productVPNStatus) {
							Log.d(TAG,
									"current status --- callback product enable : "
											+ productVPNStatus + " , vpn : "
											+ vpnStatus + ", module : "
											+ VersionInfo.getFullVerString());
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void tmVpnServiceError(int errorCode) {

	}

	@Override
	public void vpnServiceStateReady(VpnStateService controlService) {

	}

	private final class ErrorEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Null intents or actions are dropped before matching, since there is nothing to route
			// on.
			if (intent == null) {
				return;
			}

			final String action = intent.getAction();
			if (action == null) {
				return;
			}

			if (action.equals("com.pelsavio.vpn.PROXY_USED")) {
				Log.e(TAG, "proxy is set");
				// The KEY_PRODUCT_PKG extra is read with getStringExtra and logged as is, so a
				// broadcast without it logs "null".
				Log.e(TAG,
						"pkg: ("
								+ intent.getStringExtra("KEY_PRODUCT_PKG")
								+ ") need to handle proxy enabled UI");
			}
		}
	}

	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null)
				return;
			String action = intent.getAction();

			if (action == null)
				return;

			if (action.equals("ACTION_IMAGE_COMPRESS_RESULT")) {
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(2);

				// The ratio extra (0 when missing) is treated as bytes and divided twice by 1024
				// to get megabytes; above 800 MB it is shown in gigabytes. So 1073741824 gives
				// 1024 MB and prints "1GB", and 524288000 gives 500 MB and prints "500MB".
				// NumberFormat uses the default locale and at most two fraction digits.
				float savingBytes = (float) intent.getFloatExtra("ratio", 0) / 1024 / 1024;
				
				if (savingBytes > 800f) {
					txtviewSaving.setText(nf.format(savingBytes / 1024)+ "GB");
				} else {
					txtviewSaving.setText(nf.format(savingBytes)+ "MB");
				}
					

			}
		}
	}

	private void updateSwitchViews() {
		// Each switch mirrors the fragment's current feature flag; the listener side effects
		// described in onResume apply here too.
		swApp.setChecked(tmDryamatoFrag.isSecureAppEnabled());
		swWifi.setChecked(tmDryamatoFrag.isProtectInsecureWifiEnabled());
		swAdBlock.setChecked(tmDryamatoFrag.isAdBlockEnabled());
		swComp.setChecked(tmDryamatoFrag.isDataCompressionEnabled());
		swKeepOn.setChecked(tmDryamatoFrag.isKeepVpnOnEnabled());

	}

	private int vpn_mode = 2;
	private Menu optionsMenu;

	/**
	 * Static and set only by updateMenu, then read by setupVPNProfile, so a VPN start uses the
	 * gateway key shown in the start item's title at the last menu refresh.
	 */
	private static String currentGateway = "";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.optionsMenu = menu;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);

		updateMenu();

		return true;
	}

	public void updateMenu() {
		// Returns early when the options menu has not been created yet, as on the first onResume;
		// onCreateOptionsMenu calls this again once the menu exists.
		if (optionsMenu == null)
			return;

		MenuItem mi = optionsMenu.findItem(R.id.menu_start_vpn);

		// The stored server index is mapped to its key through PreferenceUtils, and that key goes
		// into the title, for example "START VPN (key)".
		int index = PreferenceUtils.getVpnServer(getApplicationContext());
		currentGateway = PreferenceUtils.getVpnServerKey(
				getApplicationContext(), index);

		mi.setTitle("START VPN" + " (" + currentGateway + ")");

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		switch (mi.getItemId()) {
		case R.id.menu_start_vpn:
			menuVPNStart();
			Toast.makeText(getApplicationContext(), "VPN Start",
					Toast.LENGTH_LONG).show();
			return true;
		case R.id.menu_switch_vpn_server: {
			Intent i = new Intent(this, SelectVpnServerActivity.class);
			startActivity(i);

			return true;
		}
		
		case R.id.menu_send_log:
			sendDebug();
			return true;
		}

		return super.onOptionsItemSelected(mi);
	}

	private void setupVPNProfile() {
		// Looks the profile up by the current gateway key; a null result makes menuVPNStart stop
		// with a prompt to pick a gateway.
		vpnProfile = YamatoVPNProfileManager.getVPNProfile(currentGateway);

		if (vpnProfile != null) {
			Log.d(TAG, "vpn profile gateway: " + vpnProfile.getGateway());
		} else {
			Log.e(TAG, "vpn profile is NULL !! ");
		}
	}

	private void menuVPNStart() {
		Log.e(TAG, "menuVPNStart");

		setupVPNProfile();

		if (vpnProfile == null) {
			Toast.makeText(getApplicationContext(), "PLEASE select vpn gateway",
					Toast.LENGTH_LONG).show();
			return;
		}

		// The profile is filled with an empty token, product type 4 and a fixed account, then
		// handed to the fragment with both extra arguments set to 0.
		vpnProfile.token = "";
		vpnProfile.productType = 4;
		vpnProfile.account = "demo-user@mail.example";

		// use vpn profile to start vpn service
		tmDryamatoFrag.startCloudVpnService(vpnProfile, 0, 0);

	}
	
	/**
	 * Posts a one-shot runnable that logs three feature command values ten seconds (10000 ms)
	 * after onCreate; onDestroy does not remove it.
	 */
	private void checkProxy() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				
				Log.d(TAG, "features DrYamatoConstant.DRYAMATO_COMMAND_WIFI_PROTECT:1");
				Log.d(TAG, "features DrYamatoConstant.DRYAMATO_COMMAND_COMPRESS:2");
				Log.d(TAG, "features DrYamatoConstant.DRYAMATO_COMMAND_UKNOWN:255");				
				
			}
		};
		
		handler.postDelayed(r, 10000);
	
	}
	
	
	/**
	 * Each run rereads the auto-restart preference, sends CharonVpnService the CHARON_VPN_COMMAND
	 * extra 153, and reposts itself 600000 ms (ten minutes) later. It repeats until the preference
	 * turns false or onDestroy removes it.
	 */
	Runnable autoRestartRunnable = new Runnable() {
		@Override
		public void run() {
			
			if (!PreferenceUtils.isAutoRestart(getApplicationContext())) {
				Log.d(TAG, "[setAutoRestartAlarm] isAutoRestart: false");
				return;
			}
			Log.d(TAG, "[setAutoRestartAlarm]");
			Intent i = new Intent(getApplicationContext(), CharonVpnService.class);
			i.putExtra("CHARON_VPN_COMMAND", 153);
			startService(i);

			handler.postDelayed(autoRestartRunnable, 600000);
		}
	};

	private void setAutoRestartAlarm() {
		// Removing first keeps at most one chain pending, so switching auto-restart on repeatedly
		// does not multiply the restart rate.
		handler.removeCallbacks(autoRestartRunnable);
		handler.postDelayed(autoRestartRunnable, 600000);

	}
	
	
	private void sendDebug() {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
	
				Toast.makeText(MWCDemoYamatoActivity.this,	"collecting debug log...", Toast.LENGTH_LONG).show();
	
			}
		});
	
		// The log dump runs on a worker thread so the calling thread is not blocked. The
		// toast is posted before the blocking read starts.
		Runnable r = new Runnable() {
	
			@Override
			public void run() {
				// "-d" makes logcat dump the current buffer and exit, so the readLine loop below
				// ends at end of stream instead of waiting for new lines; "-v long" selects the
				// output format.
				String cmd = "logcat -d -v long";
				BufferedReader reader = null;
				FileOutputStream fileOutStream = null;
				PrintStream debugLog = null;
				InputStreamReader inStream = null;
				Process process = null;
	
				try {
					String path = getCacheDir().getAbsolutePath();
					process = Runtime.getRuntime().exec(cmd);
	
					// The plain-text dump goes to the app's cache directory and is recreated on
					// every run, so only the latest dump is kept there.
					File ff = new File(path, "YAMAYO_1.5_DebugLog.txt");
					Log.d(TAG, "Preparing debug log collection. file: "	+ ff.getAbsolutePath());
					if (ff.exists()) {
						ff.delete();
					}
					ff.createNewFile();
	
					fileOutStream = new FileOutputStream(ff);
					debugLog = new PrintStream(fileOutStream);
					inStream = new InputStreamReader(process.getInputStream());
					reader = new BufferedReader(inStream);
	
					String line;
					while ((line = reader.readLine()) != null) {
						debugLog.println(line);
					}
					reader.close();
					inStream.close();
					debugLog.close();
					fileOutStream.close();
	
					File zipFile = new File(Environment.getExternalStorageDirectory(), "YAMATO_1.5_DebugLog.zip");
					// The old zip is deleted first so the existence check reflects this run;
					// compressFile reports failure only by deleting its output, so a missing file
					// is turned into an IOException here and the user sees the failure toast.
					zipFile.delete();
					compressFile(ff.getAbsolutePath(), Environment.getExternalStorageDirectory() + "/YAMATO_1.5_DebugLog.zip");
					if (!zipFile.exists()) {
						throw new IOException("debug log zip not created");
					}
	
					// The zip is attached as EXTRA_STREAM to an ACTION_SEND intent with two preset
					// recipients and the full version string in the subject; the chooser lets the
					// user pick the sending app.
					Intent email = new Intent(android.content.Intent.ACTION_SEND);
					email.setType("text/plain");
	
					String[] addr = { "debug-one@mail.example",
							"debug-two@mail.example" };
					email.putExtra(android.content.Intent.EXTRA_EMAIL, addr);
					/* Fill it with Data */
					String subject = "YAMATO DebugLog Version :"	+ VersionInfo.getFullVerString();
					email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					email.putExtra(android.content.Intent.EXTRA_TEXT, "");

					Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"YAMATO_1.5_DebugLog.zip"));
		
					email.putExtra(android.content.Intent.EXTRA_STREAM, uri);
	
					startActivity(Intent.createChooser(email, "send email"));
	
					Log.d(TAG, "Email debug log finished");
	
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MWCDemoYamatoActivity.this, "failed to collect debug log", Toast.LENGTH_LONG).show();
						}
					});
				} finally {
					// On every path this block closes the streams again and destroys the logcat
					// process; closing streams that the try block already closed has no further
					// effect.
					if (debugLog != null) {
						debugLog.close();
					}
					try {
						if (reader != null) {
							reader.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if (fileOutStream != null) {
							fileOutStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (process != null) {
						process.destroy();
					}
				}
			}
		};
	
		new Thread(r).start();
	
	}
	
	/**
	 * Writes one zip entry, named after the part of the first argument after its last '/', copying
	 * in 2048-byte chunks; for example ".../cache/x.txt" becomes entry "x.txt". Any IOException is
	 * printed and the output deleted, so callers detect failure by checking that the output
	 * exists.
	 */
	private void compressFile(String zipFileName, String outputName) {
		try {
			BufferedInputStream origin = null;
			ZipOutputStream out = new ZipOutputStream(
					new BufferedOutputStream(new FileOutputStream(outputName)));

			byte data[] = new byte[2048];
			int count;
			FileInputStream fi = new FileInputStream(zipFileName);
			origin = new BufferedInputStream(fi, 2048);

			try {
				String targetName = zipFileName.substring(zipFileName
						.lastIndexOf("/") + 1);
				ZipEntry entry = new ZipEntry(targetName);
				out.putNextEntry(entry);
				while ((count = origin.read(data, 0, 2048)) != -1) {
					out.write(data, 0, count);
				}
			} catch (IOException e) {
				e.printStackTrace();
				new File(outputName).delete();
			} finally {
				origin.close();
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			new File(outputName).delete();
		}
	}

	/**
	 * View click entry point that runs the same log collection as the send-log menu item.
	 */
	public void onSendDebug(View v) {
		sendDebug();
	}
}
