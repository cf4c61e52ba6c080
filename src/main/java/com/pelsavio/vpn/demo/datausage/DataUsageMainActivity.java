/*
 * Main screen that hosts a headless VPN fragment, starts the data-usage and app-monitor services,
 * and hands a filtered list of installed packages to an expandable list. onCreate registers two
 * broadcast receivers, adds the fragment and subscribes to its state callbacks, then builds the
 * app list. The fragment reports the remote service through tmVpnServiceReady, which must have run
 * before the start-VPN menu item does anything. The selected gateway flows from preferences into
 * the menu title in updateMenu and from there into the profile lookup in menuVPNStart. Debug logs
 * are dumped from logcat on a worker thread, zipped to external storage and offered through an
 * email chooser.
 */
package com.pelsavio.vpn.demo.datausage;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVpnServiceStateCallback;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.vpn.demo.AppMonitorService;
import com.pelsavio.vpn.demo.activity.ProtectedAppsActivity;
import com.pelsavio.vpn.demo.activity.SelectVpnServerActivity;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.strongswan.android.logic.VpnStateService;

public class DataUsageMainActivity extends Activity implements TmVpnServiceStateCallback{

	private final static String TAG = "DataPOC";
	private DrYamatoVpnFragment tmDryamatoFrag;

	/**
	 * Shared by every instance; checkProxy posts its delayed Runnable here.
	 */
	private static final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}
		}
	};

	private TextView txtviewSaving;

	private boolean isKeepOn;
	private Switch swKeepOn;

	private int vpn_mode = 2;
	private Menu menu_2;

	protected IRemoteTmVPNService mRemoteVpnService = null;
	private boolean isVpnConnected = false;
	/**
	 * Static, so the gateway last read by updateMenu is shared across instances and starts empty;
	 * menuVPNStart looks the profile up by it.
	 */
	private static String currentGateway = "";
	private YamatoVPNProfile vpnProfile;
	/**
	 * Set only by tmVpnServiceReady; menuVPNStart returns early while it is null.
	 */
	IRemoteTmVPNService mTmVpnService;

	ExpandableListView expListView;

	List<String> groupList;
	List<String> childList;
	Map<String, List<String>> laptopCollection;
	PackageManager packageManager;
	private CommandReceiver receiver;
	ErrorEventReceiver errRecev;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Both receivers were registered in onCreate; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(errRecev);
		unregisterReceiver(receiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_usage_poc);
		Log.d(TAG, "testing app launch");

		receiver = new CommandReceiver();
		IntentFilter filters = new IntentFilter();
		filters.addAction("ACTION_IMAGE_COMPRESS_RESULT");
		BroadcastReceiverHelper.registerReceiverCompat(this, receiver, filters, false);

		txtviewSaving = (TextView) findViewById(R.id.txtviewSavingRatio);
		tmDryamatoFrag = new DrYamatoVpnFragment();
		FragmentManager fragMgr = getFragmentManager();
		FragmentTransaction fragTrx = fragMgr.beginTransaction();
		// Added with a tag and no container, so the fragment has no view and acts only as the VPN
		// controller.
		fragTrx.add(tmDryamatoFrag, "TmVPNFrag");
		fragTrx.commit();
		// VPN states and the remote service handle come back through this activity's
		// TmVpnServiceStateCallback methods.
		tmDryamatoFrag.registerVPNStateCallback(this);

		errRecev = new ErrorEventReceiver();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("com.pelsavio.vpn.PROXY_USED");
		filter1.addAction("com.pelsavio.vpn.HOTSPOT_USED");
		BroadcastReceiverHelper.registerReceiverCompat(this, errRecev, filter1, false);

		// start monitor app which mainly works for data usage saving
		startUsageService();

		// switch view
		findViews();

		// Turns off HTTP keep-alive for connections made through the platform URL stack in this
		// process.
		System.setProperty("http.keepAlive", "false");
		checkProxy();

		// get PackageManager
		packageManager = getPackageManager();

		List<PackageInfo> list = packageManager
				.getInstalledPackages(PackageManager.GET_PERMISSIONS);

		List<PackageInfo> laptops = new ArrayList<PackageInfo>();
		String[] packageCategory = {
				"com.google.android.gm",
				"com.android.vending",
				"android.media",
				"com.facebook.katana",
				"com.google.android.youtube",
				};


		// System packages are kept only if their name is one of the five in packageCategory, and
		// every non-system package is kept. For example, a system package named android.media is
		// kept, while any other system package is dropped.
		for (PackageInfo pkgInfo : list) {

			if (isSystemPackage(pkgInfo)) {

				for(String _pkgname:packageCategory){
					if(pkgInfo.packageName.equals(_pkgname)){
						laptops.add(pkgInfo);
					}
				}

			} else {
				laptops.add(pkgInfo);
			}

		}

		expListView = (ExpandableListView) findViewById(R.id.laptop_list);
		ExpandableListAdapter expListAdapter = new ExpandableListAdapter(
				this, laptopCollection, laptops, packageManager);
		expListView.setAdapter(expListAdapter);

		expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				return true;
			}
		});

	}

	private void startUsageService() {
		Intent i = new Intent(this, DataUsageService.class);
		startService(i);
	}

	private boolean isSystemPackage(PackageInfo pkgInfo) {
		// True when the FLAG_SYSTEM bit is set in the package's application flags.
		return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? true
				: false;
	}

	private void createGroupList() {
		groupList = new ArrayList<String>();
		groupList.add("HP");
		groupList.add("Dell");
		groupList.add("Lenovo");
		groupList.add("Sony");
		groupList.add("HCL");
		groupList.add("Samsung");
	}

	private void findViews() {
		swKeepOn = (Switch) findViewById(R.id.switchKeepOn);
		// Each change, including one made by updateSwitchViews, starts AppMonitorService with one
		// command code for on and another for off.
		swKeepOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b) {
				Intent i = new Intent(getApplicationContext(), AppMonitorService.class);
				if(b){
					i.putExtra("APP_COMMAND", 10);
				}else{
					i.putExtra("APP_COMMAND", 11);
				}
				startService(i);
			}
		});
	}

	protected void onPasue() {
		super.onPause();

		Log.e(TAG, "onPause");
	}

	protected void onResume() {
		super.onResume();

		Log.e(TAG, "onResume");
		updateMenu();
		// Refreshed here so that a server chosen in SelectVpnServerActivity, or a keep-on state
		// changed elsewhere, shows on return.
		updateSwitchViews();
	}

	protected void onPause() {
		super.onPause();
	}

	public void onClickSelectVpnServer(View view){
		startActivity(new Intent(this, SelectVpnServerActivity.class));
	}

	public void onOpenProtectedAppList(View view){
		startActivity(new Intent(this, ProtectedAppsActivity.class));
	}

	public void onStopVpn(View view) {
		Log.e(TAG, "onStopVpn");

		tmDryamatoFrag.stopCharonVPNService();
	}

	public void OnStartWatchDog(View view) {
		Log.e(TAG, "OnStartWatchDog");
		startService(new Intent(this, TmVpnWatchdogService.class));
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivity, : req:" + requestCode);
		// A cancelled result turns the product VPN off, whatever its request code.
		if (resultCode == Activity.RESULT_CANCELED) {
			Log.e(TAG, "result canceled, request code:" + requestCode);
			tmDryamatoFrag.enableProductVPN(false);

		} else if (resultCode == RESULT_OK) {
			// Request code 3 also records the CA_STORE preference before starting the cloud VPN, 2
			// starts the cloud VPN, 1 starts the local VPN, and other codes are ignored.
			if (requestCode == 3) {
				PreferenceUtils.saveCAPreferences(getApplicationContext(), "CA_STORE", true);
				tmDryamatoFrag.startCloudVPN();

			} else if (requestCode == 2) {
				tmDryamatoFrag.startCloudVPN();
			}else if (requestCode == 1) {
				tmDryamatoFrag.startLocalVPN();
			}
		}
	}

	// Vpn Connection state callback

	@Override
	public void vpnServiceStateChange(int vpnState) {

		Log.e(TAG, "vpnServiceStateChange !!!, vpnState: " + vpnState);

		// 4 is the error state
		if (vpnState == 4) {
			Log.e(TAG, "vpn status : error, can not establish vpn");
			// Posted through runOnUiThread so the toast shows whichever thread delivered the
			// callback.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(DataUsageMainActivity.this,
							"Can not established VPN !!!", Toast.LENGTH_LONG)
							.show();
				}
			});

		}

		try {

			// Status is queried on every state change, error or not, and the result is only
			// logged.
			YamatoVPN.getStatus(getApplicationContext(), new YamatoVPN.VPNCallback() {
				@Override
				public void result(boolean enable, boolean isCloudYamatoService) {
					Log.d(TAG,"current status --- callback product enable : " + isCloudYamatoService + " , vpn : " + enable + ", module : " + VersionInfo.getFullVerString());
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void vpnServiceStateReady(VpnStateService state) {

	}

	@Override
	public void tmVpnServiceError(int error) {

	}

	// Vpn Service Related methods

	@Override
	public void tmVpnServiceReady(IRemoteTmVPNService tmVpnService) {

		// Stored for menuVPNStart, which does nothing until this has run.
		mTmVpnService = tmVpnService;

		try {
			Log.e(TAG, "tmVpnService connected:"
					+ String.valueOf(tmVpnService.isVpnConnected()));
			if (tmVpnService.isVpnConnected()) {
				Log.e(TAG, "VPN connected");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	private void updateSwitchViews(){
		// setChecked fires the listener from findViews when the state differs, which sends the
		// matching command to AppMonitorService.
		swKeepOn.setChecked(tmDryamatoFrag.isKeepVpnOnEnabled());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu_2 = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		updateMenu();
		return true;
	}

	public void updateMenu() {
		// onResume can call this before the options menu exists; onCreateOptionsMenu calls it
		// again once the menu is inflated.
		if (menu_2 == null)
			return;
		MenuItem item = menu_2.findItem(R.id.menu_start_vpn);
		int vpnServerIdx = PreferenceUtils.getVpnServer(getApplicationContext());
		// The gateway saved by SelectVpnServerActivity for the stored index becomes the menu title
		// and the key that menuVPNStart looks up.
		currentGateway = PreferenceUtils.getVpnServerKey(getApplicationContext(), vpnServerIdx);
		item.setTitle("START VPN (" + currentGateway+ ")");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_start_vpn:
			menuVPNStart();
			Toast.makeText(getApplicationContext(), "VPN Start", Toast.LENGTH_LONG).show();
			return true;
		case R.id.menu_switch_vpn_server:
			startActivity(new Intent(this, SelectVpnServerActivity.class));
			return true;
		case R.id.menu_send_log:
			sendDebug();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	private void setupVPNProfile(){
		// Refer to YamatoVPNProfileManager for profile selection
		vpnProfile = YamatoVPNProfileManager.getVPNProfile(currentGateway);

		// menuVPNStart treats a null profile as no gateway chosen and asks the user to select one.
		if(vpnProfile!=null)
			Log.d(TAG, "vpn profile gateway: " + vpnProfile.getGateway());
		else
			Log.e(TAG, "vpn profile is NULL !! ");

	}

	private void menuVPNStart() {
		Log.e(TAG, "menuVPNStart");

		if (mTmVpnService == null) {
			Log.e(TAG, "mTmVpnService == null ");
			return;
		}

		setupVPNProfile();
		if (vpnProfile == null) {
			Toast.makeText(getApplicationContext(), "PLEASE select vpn gateway", Toast.LENGTH_LONG).show();
			return;
		}

		if (mTmVpnService != null) {
			// The profile's token, product type and account are set right before the start call.
			vpnProfile.token = "";
			vpnProfile.productType = 4;
			vpnProfile.account = "demo-account@example.com";
			tmDryamatoFrag.startCloudVpnService(vpnProfile, 0L, 0);
		}
	}

	private void checkProxy()
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(TAG, "features DrYamatoConstant.DRYAMATO_COMMAND_WIFI_PROTECT:1");
				Log.d(TAG, "features DrYamatoConstant.DRYAMATO_COMMAND_COMPRESS:2");
				Log.d(TAG, "features DrYamatoConstant.DRYAMATO_COMMAND_UKNOWN:255");
			}
		};
		// Runs the logging task once, ten seconds (10*1000 ms) after onCreate.
		handler.postDelayed(r, 10*1000);
	}

	private void sendDebug()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(DataUsageMainActivity.this, "collecting debug log...", Toast.LENGTH_LONG).show();
			}
		});

		// Running logcat and writing the files happens on a separate thread so the UI thread stays
		// free; toasts from it go through runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String cachePath = getCacheDir().getAbsolutePath();
					// The -d flag makes logcat dump the current buffer and exit, so the read loop
					// below ends; -v long selects the long output format.
					Process process = Runtime.getRuntime().exec("logcat -d -v long");

					File file = new File(cachePath, "YAMAYO_1.5_DebugLog.txt");
					Log.d(TAG, "Preparing debug log collection. file: " + file.getAbsolutePath());
					// Any earlier log is deleted so that the new file holds only this dump.
					if (file.exists()) {
						file.delete();
					}
					file.createNewFile();

					FileOutputStream fos = new FileOutputStream(file);
					PrintStream printer = new PrintStream(fos);
					InputStreamReader isr = new InputStreamReader(process.getInputStream());
					BufferedReader br = new BufferedReader(isr);

					String line;
					while ((line = br.readLine()) != null) {
						printer.println(line);
					}

					br.close();
					isr.close();
					printer.close();
					fos.close();

					// Prepare zip file
					File zipFile = new File(Environment.getExternalStorageDirectory(), "YAMATO_1.5_DebugLog.zip");
					// The old zip is removed first so the exists check below passes only if
					// compressFile wrote a new one.
					zipFile.delete();
					compressFile(file.getAbsolutePath(), Environment.getExternalStorageDirectory() + "/YAMATO_1.5_DebugLog.zip");
					// compressFile catches its own errors and deletes the partial zip, so a
					// missing file is the only sign of failure here; it is turned into an
					// IOException to reach the failure toast.
					if (!zipFile.exists()) {
						throw new IOException("debug log zip not created");
					}

					// Prepare debug log attach and recipients' email accounts
					String to[] = {
							"debug-one@example.com",
							"debug-two@example.com" };
					Intent email = new Intent(android.content.Intent.ACTION_SEND);
					email.setType("text/plain");
					email.putExtra(android.content.Intent.EXTRA_EMAIL, to);
					email.putExtra(android.content.Intent.EXTRA_SUBJECT, "YAMATO DebugLog Version :" + VersionInfo.getFullVerString());
					email.putExtra(Intent.EXTRA_TEXT, "");
					email.putExtra(
							Intent.EXTRA_STREAM,
							Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "YAMATO_1.5_DebugLog.zip"))
							);
					startActivity(Intent.createChooser(email, "send email"));
					Log.d(TAG, "Email debug log finished");
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DataUsageMainActivity.this, "failed to collect debug log", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Writes one file into a new zip at compressFileName, naming the entry after the text
	 * following the last '/', so .../cache/log.txt becomes log.txt. Data is copied in chunks of up
	 * to 2048 bytes. On any IOException the zip file is deleted and nothing is thrown, so callers
	 * check whether the file exists.
	 */
	private void compressFile(String addFileName, String compressFileName)
	{
		try {
			ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(compressFileName)));
			byte data[] = new byte[2048];
			FileInputStream fi = new FileInputStream(addFileName);
			BufferedInputStream bi = new BufferedInputStream(fi, 2048);
			try
			{
				ZipEntry entry = new ZipEntry(addFileName.substring(addFileName.lastIndexOf("/") + 1));
				zipOutputStream.putNextEntry(entry);
				int count;
				while((count = bi.read(data, 0, 2048)) != -1)
				{
					zipOutputStream.write(data, 0, count);
				}
			} catch (IOException e) {
				e.printStackTrace();
				new File(compressFileName).delete();
			}
			finally
			{
				bi.close();
				// Closing the zip stream finishes the entry and writes the archive's central
				// directory, without which the zip cannot be read.
				zipOutputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			new File(compressFileName).delete();
		}
	}

	public void onSendDebug(View view)
	{
		sendDebug();
	}

	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (null == action) {
					return;
				}
				else if (action.equals("ACTION_IMAGE_COMPRESS_RESULT")) {
					NumberFormat numberFormat = NumberFormat.getInstance();
					numberFormat.setMaximumFractionDigits(2);
					float ratio = intent.getFloatExtra("ratio", 0);
					// The ratio extra is divided by 1024 twice to get MB, and above 800 it is
					// shown in GB. For example, 524288000 gives 500MB, while 1048576000 gives
					// 1000, which becomes 0.9765625 and shows as 0.98GB. A missing extra shows
					// 0MB.
					ratio = ratio / 1024 / 1024;
					if (ratio > 800){//800MB
						ratio = ratio / 1024;
						txtviewSaving.setText(numberFormat.format(ratio) + "GB");
					}else{
						txtviewSaving.setText(numberFormat.format(ratio) + "MB");
					}
				}
			}
		}
	}

	// it is used to handle error messages of vpn: currently, the especial case is:
	// case 1: when proxy is set.
	private final class ErrorEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();

				// A null action and any other action, including the registered HOTSPOT_USED, are
				// ignored.
				if (null == action) {

				} else if (action.equals("com.pelsavio.vpn.PROXY_USED")) {
					Log.e(TAG, "proxy is set");

					// The product package name is only logged.
					String pkg = intent.getStringExtra("KEY_PRODUCT_PKG");
					Log.e(TAG, "pkg: (" + pkg + ")" + " need to handle proxy enabled UI");
				}

			}
		}
	}
}
