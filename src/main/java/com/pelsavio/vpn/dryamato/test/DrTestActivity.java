/*
 * Test screen that drives the VPN through a DrYamatoVpnFragment, toggles a per-package feature
 * flag and collects debug logs. onCreate registers two broadcast receivers, adds the fragment with
 * no view and registers this activity as its state callback. tmVpnServiceReady must deliver the
 * remote service before the start-VPN menu item does anything. updateMenu reads the chosen
 * server's gateway key into currentGateway, and setupVPNProfile later looks the profile up by that
 * key. The enable button writes the flag through TestAppPreference and sends a numeric command to
 * AppMonitorService, and sendDebug dumps logcat, zips it and opens a share chooser.
 */
package com.pelsavio.vpn.dryamato.test;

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
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVpnServiceStateCallback;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.vpn.demo.AppMonitorService;
import com.pelsavio.vpn.demo.activity.SelectVpnServerActivity;
import com.pelsavio.vpn.dryamato.DrYamatoVpnFragment;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfileManager;
import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.global.YamatoVPN;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.strongswan.android.logic.VpnStateService;

public class DrTestActivity extends Activity implements
        TmVpnServiceStateCallback {
    private static final String TAG = "DrTestActivity";
    private TextView txtviewVersion;
    private CommandReceiver receiver;
    /**
     * Static, so the value outlives this instance; it is written only by updateMenu and read by
     * setupVPNProfile.
     */
    private static String currentGateway = "";
    /**
     * The checkProxy runnable is the only thing posted to this handler, so its empty switch never
     * has a message to handle.
     */
    private final static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            }
        }
    };
    private boolean isKeepOn;
    private YamatoVPNProfile vpnProfile;
    private int vpn_mode = 2;
    protected IRemoteTmVPNService mRemoteVpnService = null;
    private DrYamatoVpnFragment tmDryamatoFrag;
    private boolean comp;
    private boolean wifi;
    private boolean ad;
    private boolean app;
    private boolean isVpnConnected = false;
    /**
     * Stays null until tmVpnServiceReady runs, and menuVPNStart returns early while it is null.
     */
    IRemoteTmVPNService mTmVpnService;
    private TextView txtviewSaving;
    ErrorEventReceiver errRecev;
    private Button btnEnabledYamato;
    /**
     * Holds the menu from onCreateOptionsMenu so that onResume can refresh the title later, and
     * stays null until that method has run.
     */
    private Menu menu_2;
    private Switch swAdBlock;
    private Switch swApp;
    private Switch swComp;
    private Switch swKeepOn;
    private Switch swWifi;

    /**
     * Registered for both PROXY_USED and HOTSPOT_USED, but only PROXY_USED is acted on, and then
     * only by logging the package extra.
     */
    private final class ErrorEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action;
            if (intent != null) {
                action = intent.getAction();
                if (action == null)
                    return;

                if (action.equals("com.pelsavio.vpn.PROXY_USED")) {
                    Log.e(TAG, "proxy is set");
                    String pkg = intent.getStringExtra("KEY_PRODUCT_PKG");
                    Log.e(TAG, "pkg: (" + pkg + ") need to handle proxy enabled UI");
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are registered unconditionally in onCreate, so each one is registered
        // when it is unregistered here.
        unregisterReceiver(errRecev);
        unregisterReceiver(receiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dr_test_layout);
        findViews();
        receiver = new CommandReceiver();
        IntentFilter iF = new IntentFilter();
        iF.addAction("ACTION_IMAGE_COMPRESS_RESULT");
        BroadcastReceiverHelper.registerReceiverCompat(this, receiver, iF, false);
        txtviewSaving = (TextView) findViewById(R.id.txtviewSavingRatio);
        // The fragment is added with a tag and no container, so it has no view and serves only as
        // the VPN controller.
        tmDryamatoFrag = new DrYamatoVpnFragment();
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.add(tmDryamatoFrag, "TmVPNFrag");
        trans.commit();
        // State changes arrive through vpnServiceStateChange, tmVpnServiceReady and the other
        // callback methods of this activity.
        tmDryamatoFrag.registerVPNStateCallback(this);

        errRecev = new ErrorEventReceiver();
        IntentFilter errFilter = new IntentFilter();
        errFilter.addAction("com.pelsavio.vpn.PROXY_USED");
        errFilter.addAction("com.pelsavio.vpn.HOTSPOT_USED");
        BroadcastReceiverHelper.registerReceiverCompat(this, errRecev, errFilter, false);

        // Turns off HTTP keep-alive for HttpURLConnection across the whole process, not just this
        // screen.
        System.setProperty("http.keepAlive", "false");
        // Only schedules three log lines to be written 10 seconds later on the static handler.
        checkProxy();
    }

    private void findViews() {
        txtviewVersion = (TextView) findViewById(R.id.txtviewVersion);
        btnEnabledYamato = (Button) findViewById(R.id.btnYamato);

    }

    protected void onPasue() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        updateMenu();
        updateAppViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onStopVpn(View v) {
        Log.e(TAG, "onStopVpn");
        tmDryamatoFrag.stopCharonVPNService();
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e(TAG, "onActivity, : req:" + requestCode);

        // A cancel result disables the product VPN whatever the request code was.
        if (resultCode == RESULT_CANCELED) {

            Log.e(TAG, "result canceled, request code:" + requestCode);

            // Disable the product VPN
            tmDryamatoFrag.enableProductVPN(false);
        } else if (resultCode == RESULT_OK) {
            // With RESULT_OK, code 3 also stores the CA_STORE flag as true before starting the
            // cloud VPN, code 2 starts it without the flag, code 1 starts the local VPN, and any
            // other code does nothing.
            if (requestCode == 3) {
                PreferenceUtils.saveCAPreferences(getApplicationContext(), "CA_STORE", true);
                tmDryamatoFrag.startCloudVPN();
            } else if (requestCode == 2) {
                tmDryamatoFrag.startCloudVPN();
            } else if (requestCode == 1) {
                tmDryamatoFrag.startLocalVPN();
            }
        }
    }

    @Override
    public void vpnServiceStateChange(int state) {

        Log.e(TAG, "vpnServiceStateChange !!!");

        // 4 is the error state
        if (state == 4) {
            Log.e(TAG, "vpn status : error, can not establish vpn");
            // The toast is posted through runOnUiThread, so it is shown on the UI thread whichever
            // thread delivers the callback.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(DrTestActivity.this, "Can not established VPN !!!", Toast.LENGTH_LONG).show();
                }
            });
        }
        try {
            // The status query only logs its result, and any exception it throws is printed and
            // swallowed.
            YamatoVPN.getStatus(getApplicationContext(), new YamatoVPN.VPNCallback() {

                @Override
                public void result(boolean vpnConnected, boolean productEnabled) {
                    Log.d(TAG, "current status --- callback product enable : " + productEnabled + " , vpn : " + vpnConnected + ", module : " + VersionInfo.getFullVerString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void vpnServiceStateReady(VpnStateService mService) {

    }

    @Override
    public void tmVpnServiceReady(IRemoteTmVPNService mTmVpnService) {
        // Keeping the reference enables menuVPNStart, which refuses to start while this field is
        // null.
        this.mTmVpnService = mTmVpnService;
        try {
            Log.e(TAG,
                    "tmVpnService connected:"
                            + String.valueOf(mTmVpnService.isVpnConnected()));
            if (mTmVpnService.isVpnConnected()) {
                Log.e(TAG, "VPN connected");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void tmVpnServiceError(int state) {

    }

    private void updateSwitchViews() {
        swApp.setChecked(app);
        swWifi.setChecked(wifi);
        swAdBlock.setChecked(ad);
        swComp.setChecked(comp);
        swKeepOn.setChecked(isKeepOn);
    }

    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            String action = intent.getAction();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu_2 = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.option_menu, menu);
        // onResume may run before the menu exists, where updateMenu returns early, so the title is
        // also set here once the menu is inflated.
        updateMenu();
        return true;
    }

    public void updateMenu() {
        Menu menu = menu_2;
        if (menu == null) {
            return;
        }
        MenuItem menuItem = menu.findItem(R.id.menu_start_vpn);
        int vpnServer = PreferenceUtils.getVpnServer(getApplicationContext());
        // The selected server index is turned into its gateway key; the title then reads "START
        // VPN (" followed by that key and ")".
        currentGateway = PreferenceUtils.getVpnServerKey(getApplicationContext(), vpnServer);
        menuItem.setTitle("START VPN (" + currentGateway + ")");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.menu_start_vpn) {
            menuVPNStart();
            Toast.makeText(getApplicationContext(), "VPN Start", Toast.LENGTH_LONG).show();
            return true;
        }
        if (itemId == R.id.menu_switch_vpn_server) {
            // When the user returns from the server list, onResume calls updateMenu, which
            // refreshes currentGateway and the title.
            startActivity(new Intent(this, SelectVpnServerActivity.class));
            return true;
        }
        if (itemId == R.id.menu_send_log) {
            sendDebug();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupVPNProfile() {
        // The lookup uses whatever gateway updateMenu last stored, and a null result is treated as
        // no gateway being selected.
        vpnProfile = YamatoVPNProfileManager.getVPNProfile(currentGateway);
        if (vpnProfile != null) {
            Log.d(TAG, "vpn profile gateway: " + vpnProfile.getGateway());
        } else {
            Log.e(TAG, "vpn profile is NULL !! ");
        }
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
            // The token and product type are set on the profile just before it is handed to the
            // fragment to start the cloud VPN.
            vpnProfile.token = "";
            vpnProfile.productType = 4;
            tmDryamatoFrag.startCloudVpnService(vpnProfile, 0, 0);
        }
    }

    private void checkProxy() {
        Runnable runnable = new Runnable() {
            public void run() {
                Log.d(TAG, "features DrYamatoConstant.DRYAMATO_COMMAND_WIFI_PROTECT:1");
                Log.d(TAG, "features DrYamatoConstant.DRYAMATO_COMMAND_COMPRESS:2");
                Log.d(TAG, "features DrYamatoConstant.DRYAMATO_COMMAND_UKNOWN:255");
            }
        };

        handler.postDelayed(runnable, 10000);
    }

    private void sendDebug() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(DrTestActivity.this, "collecting debug log...", Toast.LENGTH_LONG).show();
            }
        });
        // A Handler built here uses the calling thread's looper; from the menu or a view click
        // that is the main thread, so the collection runs there 100 ms later.
        Handler mHandle = new Handler();
        mHandle.postDelayed(new Runnable() {

            @Override
            public void run() {
                File file;
                try {
                    String rootDir = DrTestActivity.this.getCacheDir().getAbsolutePath();
                    Process process = null;
                    // "logcat -d" dumps the current log buffer and exits, so the read loop below
                    // reaches end of stream and stops.
                    process = Runtime.getRuntime().exec("logcat -d -v long");

                    file = new File(rootDir, "YAMAYO_1.5_DebugLog.txt");
                    Log.d(TAG, "Preparing debug log collection. file: " + file.getAbsolutePath());
                    // The old file is deleted and a new one created, so each collection starts
                    // with an empty file.
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                    FileOutputStream fOut;
                    fOut = new FileOutputStream(file);

                    PrintStream pStream = new PrintStream(fOut);
                    InputStreamReader iReader = new InputStreamReader(process.getInputStream());
                    BufferedReader bReader = new BufferedReader(iReader);
                    String string;

                    while ((string = bReader.readLine()) != null) {
                        pStream.println(string);
                    }
                    bReader.close();
                    iReader.close();
                    pStream.close();
                    fOut.close();
                    // The zip goes to external storage and the share intent attaches it by a file
                    // Uri built from the same name, so both paths must change together.
                    compressFile(file.getAbsolutePath(), Environment.getExternalStorageDirectory() + "/YAMATO_1.5_DebugLog.zip");
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    // The recipients, the subject with the module version and an empty body are
                    // preset; the user picks the sending app in the chooser.
                    intent.putExtra(Intent.EXTRA_EMAIL,
                            new String[]{"developer1@company.example", "developer2@company.example", "developer3@company.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "YAMATO" + " DebugLog " + "Version :" + VersionInfo.getFullVerString());
                    intent.putExtra(Intent.EXTRA_TEXT, "");

                    intent.putExtra(Intent.EXTRA_STREAM,
                            Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "YAMATO_1.5_DebugLog.zip")));

                    startActivity(Intent.createChooser(intent, "send email"));

                    Log.d(TAG, "Email debug log finished");

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }, 100);
    }

    /**
     * Writes a zip with a single entry named after the last path segment of the source, so
     * "/a/b/log.txt" is stored as "log.txt".
     */
    private void compressFile(String srcFilePath, String desFilePath) {
        try {
            BufferedInputStream mInStream = null;
            ZipOutputStream mOutStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(desFilePath)));
            byte data[] = new byte[2048];
            FileInputStream fi = new FileInputStream(srcFilePath);
            mInStream = new BufferedInputStream(fi, 2048);
            try {
                ZipEntry entry = new ZipEntry(srcFilePath.substring(srcFilePath.lastIndexOf("/") + 1));
                mOutStream.putNextEntry(entry);

                int count;
                // Reads up to 2048 bytes at a time and writes exactly the count read, so a final
                // partial block of 300 bytes is written as 300 bytes.
                while ((count = mInStream.read(data, 0, 2048)) != -1) {
                    mOutStream.write(data, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the ZipOutputStream also finishes the archive, which is not complete
                // until this close.
                mInStream.close();
                mOutStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onSendDebug(View view) {
        sendDebug();
    }

    public void onEnableClick(View v) {
        Intent intent = new Intent(getApplicationContext(), AppMonitorService.class);
        int type = -1;
        // The current flag picks between the disable codes (4, 6, 11) and the enable codes (3, 5,
        // 10), chosen by package-name substrings.
        if (isEnabled()) {
            // The checks are not exclusive, so the last matching substring wins: a name containing
            // both "safety" and "dryamatotest" gets 11 on this branch, and a name with no match
            // sends -1.
            if(getApplicationContext().getPackageName().contains("safety")){
                type = 4;
            }
            if(getApplicationContext().getPackageName().contains("cleaner")){
                type = 6;
            }
            if(getApplicationContext().getPackageName().contains("dryamatotest")){
                type = 11;
            }
            featureEnabled(false);
        } else {
            if(getApplicationContext().getPackageName().contains("safety")){
                type = 3;
            }
            if(getApplicationContext().getPackageName().contains("cleaner")){
                type = 5;
            }
            if(getApplicationContext().getPackageName().contains("dryamatotest")){
                type = 10;
            }
            // The flag is flipped before the service is started, so updateAppViews below already
            // shows the new state.
            featureEnabled(true);
        }
        intent.putExtra("APP_COMMAND", type);
        startService(intent);
        updateAppViews();
    }

    private void featureEnabled(boolean enabled) {
        TestAppPreference.setFeatureEnabled(getApplicationContext(), getApplicationContext().getPackageName(), enabled);
    }

    private boolean isEnabled() {
        Log.d(TAG, "isEnabled");
        // The flag lives in a preferences file named after this app's package, so each test app
        // variant keeps its own value.
        return TestAppPreference.getFeatureEnabled(getApplicationContext(), getApplicationContext().getPackageName());
    }

    private void updateAppViews() {
        Log.d(TAG, "updateAppViews");
        // Called from onResume and after each toggle, so the version text and button label are
        // rewritten each time from the stored flag.
        txtviewVersion.setText("Version:" + VersionInfo.getFullVerString());
        if (isEnabled()) {
            btnEnabledYamato.setText("Enabled");
        } else {
            btnEnabledYamato.setText("Disabled");
        }
    }
}
