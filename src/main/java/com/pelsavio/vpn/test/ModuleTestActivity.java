/*
 * A manual test screen for a VPN module, driven through a TmVpnFragment declared in the layout.
 * Buttons start and stop the local VPN, flip per-package enable flags stored through
 * VpnSqliteAdapter, and toggle the product VPN and the whitelist; text views show the results. The
 * fragment reports back through TmVpnServiceStateCallback: tmVpnServiceReady supplies the remote
 * service that the start and query handlers need, and vpnServiceStateChange asks YamatoVPN for the
 * current status and feeds updateVpnStatus, whose flag gates the whitelist toggle. VpnTestThread
 * runs a suite of start/stop scenarios on a worker thread by calling the same click handlers, and
 * a debug-log action dumps logcat, zips it to external storage and opens an email chooser.
 */
package com.pelsavio.vpn.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVpnFragment;
import com.pelsavio.vpn.common.TmVpnServiceStateCallback;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.common.VpnSqliteHelper;
import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.error.PackageChecker;
import com.pelsavio.vpn.global.YamatoVPN;
import com.pelsavio.vpn.providers.policy.PolicyPersistanceHelper;
import com.pelsavio.vpn.service.TmVpnWatchdogService;
import com.pelsavio.vpn.utils.FeedbackUtils;
import com.pelsavio.vpn.utils.PermissionUtils;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.vpn.utils.ProxyUtils;
import com.pelsavio.vpn.utils.TMHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.strongswan.android.logic.VpnStateService;

public class ModuleTestActivity extends Activity implements TmVpnServiceStateCallback {

    private static final String TAG = "QA_ModuleTest";
    /**
     * Package names used as keys into the product-enable table; OnToggleDP, OnToggleTMMS and
     * updateViews all look up these two rows.
     */
    String mDPPkgName = "com.trend.vpn.directpass";
    String mTMMSPkgName = "com.trend.vpn.tmms";

    /**
     * Last answer read from the remote service; onStartLocalVpn and OnIsVpnConnected write it, and
     * OnIsVpnConnected's toast reads it when the posted Runnable runs.
     */
    boolean mVpnConnResult = false;
    private TextView textViewSystemBrowserPackageName;
    private TextView textViewDeviceInfo;
    private TextView txtViewToggleDP;
    private TextView txtViewToggleTMMS;
    private TextView textviewVPNState;
    private TextView textviewTestProductEnableState;
    private TextView textviewEnableWhiteList;
    private Button btnToggleDP;
    private Button btnToggleTMMS;
    private Button btnToggleTest;
    private Button btnToggleUnitTest;
    private Button btnGenerateTraffic;
    private VpnTestThread mTestThread;
    private GenerateTrafficThread mGenerateThread;
    /**
     * The no-argument constructor binds this handler to the looper of the thread running class
     * initialisation. handleMessage ignores every message; VpnTestThread only uses post() to get
     * view updates and toggles off its worker thread.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            switch(type) {
                default:
                    break;
            }
        }
    };

    protected IRemoteTmVPNService mRemoteVpnService = null;
    private TmVpnFragment tmFrag;
    /**
     * Stays null until tmVpnServiceReady; every handler that calls it checks for null first and
     * returns early.
     */
    IRemoteTmVPNService mTmVpnService;
    ErrorEventReceiver errRecev;

    /**
     * Only raises the unit-test stop flag without joining, so a running suite exits after its
     * current case finishes; then drops the receiver registered in onCreate.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();

        mTestThread.mStopTest = true;
        unregisterReceiver(errRecev);

    }


    /**
     * Order matters here: views must be bound before any update* call, the fragment must be looked
     * up before registering the callback, and mGenerateThread must exist before its flag is read.
     * The results of the permission checks at the end are discarded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ut_layout);


        Log.d(TAG,"testing app launch" );
        textViewSystemBrowserPackageName = (TextView) findViewById(R.id.textviewSystemBrowserPackageName);
        textViewDeviceInfo = (TextView) findViewById(R.id.textviewDeviceInfo);
        txtViewToggleDP = (TextView) findViewById(R.id.textviewToggleDP);
        txtViewToggleTMMS = (TextView) findViewById(R.id.textviewToggleTMMS);
        textviewVPNState = (TextView) findViewById(R.id.textviewIsVpnConnected);
        textviewTestProductEnableState = (TextView) findViewById(R.id.textviewIsTestProductVPNEnable);
        textviewEnableWhiteList = (TextView) findViewById(R.id.textviewIsWhiteListEnable);
        btnToggleDP = (Button) findViewById(R.id.btnToggleDP);
        btnToggleTMMS = (Button) findViewById(R.id.btnToggleTMMS);
        btnToggleTest = (Button) findViewById(R.id.btnToggleTestProduct);
        btnToggleUnitTest = (Button) findViewById(R.id.btnToggleUnitTest);
        btnGenerateTraffic = (Button) findViewById(R.id.btnToggleGenerateTraffic);

        // The fragment is declared in ut_layout, so it exists as soon as setContentView returns.
        tmFrag = (TmVpnFragment) getFragmentManager().findFragmentById(R.id.tmfragment);

        // Registers this activity so the fragment delivers tmVpnServiceReady and the state-change
        // callbacks below.
        tmFrag.registerVPNStateCallback(this);

        errRecev = new ErrorEventReceiver();
        // Only these two actions reach ErrorEventReceiver, and it acts on PROXY_USED alone.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.vpn.PROXY_USED");
        filter.addAction("com.pelsavio.vpn.HOTSPOT_USED");



        BroadcastReceiverHelper.registerReceiverCompat(this, errRecev, filter, false);

        mTestThread = new VpnTestThread();
        mGenerateThread = new GenerateTrafficThread();

        // The flag is false on a fresh object, so the button starts with the "Start" label.
        updateGenerateTrafficTestView(mGenerateThread.isRunning);


        textViewSystemBrowserPackageName.setText(getSystemBrowserPackageName());

        updateCurrentDeviceInfo();

        PermissionUtils.isGrantedVpnRelatedPermissions(getApplicationContext());

        PermissionUtils.checkPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
        PermissionUtils.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE");

    }

    /**
     * Builds a new task on every call because an AsyncTask instance can be executed only once; the
     * response is only logged in onPostExecute.
     */
    private void sendRequest () {

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask();
        httpAsyncTask.setURL("https://tw.yahoo.com/");
        httpAsyncTask.execute();

    }

    /**
     * Builds a four-line summary: module version, device info, whether the VPN components exist
     * and whether the Wi-Fi access point is on.
     */
    private void updateCurrentDeviceInfo() {

        String myInfo = "yamato vpn module :"+VersionInfo.getFullVerString()+"\n" + " device info :" + PackageChecker.getMyDeviceInfo(true) + "\n" +" is device support ? "+PackageChecker.isVPNComponentsExist(getApplicationContext())+"\n" + " is wifi ap enable ? "+ ProxyUtils.isWifiAPEnable(getApplicationContext());

        textViewDeviceInfo.setText(myInfo);

    }

    protected void onPasue(){
        super.onPause();
        Log.e(TAG, "onPause");
    }

    /**
     * Refreshes every view from persisted state each time the activity comes back to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");

        updateViews();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * First inverts the product-VPN flag through OnToggleTestProduct, so each call flips it even
     * when the start is abandoned below. It then returns if the OS lacks VPN support, shows the CA
     * dialog instead of starting when no trusted cert exists, and returns if the service has not
     * arrived yet. onActivityResult and the test thread pass a null view, so v must stay unused.
     */
    public void onStartLocalVpn(View v) throws RemoteException {

        OnToggleTestProduct(v);

        Log.e(TAG, "onStartLocalVpn");

        if (tmFrag.isOSSupportVPN() == false) {
            return;
        }

        if (tmFrag.isTrustedCertExist() == false) {
            tmFrag.showCAInstallationDialog();
        } else {

            if (mTmVpnService == null) {
                Log.e(TAG, "mTmVpnService == null ");
                return;
            }

            // Stored only so the next line can log it.
            mVpnConnResult = mTmVpnService.isVpnConnected();

            Log.e(TAG, " VPN is Conn: " + String.valueOf(mVpnConnResult));

            if (mTmVpnService != null) {

                tmFrag.startLocalVpnService();
            }
        }
    }


    /**
     * Gated by the CA_STORE preference rather than the fragment's certificate check; once the
     * service is present it only queries isVpnConnected twice and starts nothing.
     */
    public void onStartCloudVpn(View v) throws RemoteException{
        Log.e(TAG, "onStartCloudVpn");


        if (!PreferenceUtils.isAddCAInPreferences(getApplicationContext(), "CA_STORE")) {
            tmFrag.showCAInstallationDialog();
        } else {
            if (mTmVpnService == null) {
                Log.e(TAG, "mTmVpnService == null ");
                return;
            }
            Log.e(TAG, " VPN is Conn: " + String.valueOf(mTmVpnService.isVpnConnected()));
            if (mTmVpnService != null) {

                mTmVpnService.isVpnConnected();
            }
        }
    }

    /**
     * Called with a null view by VpnTestThread on its worker thread as well as from the UI.
     */
    public void onStopVpn(View v){

        Log.e(TAG, "onStopVpn");

        tmFrag.stopCharonVPNService();
    }

    /**
     * If the remote call throws, mVpnConnResult keeps its previous value, so the toast can show a
     * stale answer.
     */
    public void OnIsVpnConnected(View v){
        Log.e(TAG, "OnIsVpnConnected");

        if (mTmVpnService == null) {
            Log.e(TAG, "mTmVpnService is null");
            return;
        }

        try {
            mVpnConnResult = mTmVpnService.isVpnConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ModuleTestActivity.this, "IsVPNConnected:" + String.valueOf(mVpnConnResult), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Reads the flag once, writes its inverse and shows that same captured inverse: true gives
     * enableProductVPN(false) and "Test Product Disabled". runOnUiThread lets the test thread call
     * this too.
     */
    public void OnToggleTestProduct(View v){
        Log.e(TAG, "OnToggleTestProduct");
        final boolean test_isProductVPNEnable = tmFrag.isProductVPNEnable();
        tmFrag.enableProductVPN(!test_isProductVPNEnable);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTestProductView(!test_isProductVPNEnable);
            }
        });


    }

    /**
     * Flips the stored TMMS flag and shows the new value; the test thread reaches this through
     * handler.post.
     */
    public void OnToggleTMMS(View v){
        Log.e(TAG, "OnToggleTMMS");

        updateTMMSView(switchPackageStatus(mTMMSPkgName));

    }

    /**
     * Same as OnToggleTMMS, for the DP package row.
     */
    public void OnToggleDP(View v){
        Log.e(TAG, "OnToggleDP");

        updateDPView(switchPackageStatus(mDPPkgName));
    }

    /**
     * The button shows the action it will take next, the opposite of the current state, while the
     * text view shows the state itself.
     */
    private void updateDPView(boolean enable) {
        if (enable) {
            Log.e(TAG, "isDP on");
            btnToggleDP.setText("Disable DP");
            txtViewToggleDP.setText("DP Enabled");

        } else {
            Log.e(TAG, "isDP off");
            btnToggleDP.setText("Enable DP");
            txtViewToggleDP.setText("DP Disabled");
        }
    }

    private void updateTMMSView(boolean enable) {
        if (enable) {
            Log.e(TAG, "isTMMS on");
            btnToggleTMMS.setText("Disable TMMS");
            txtViewToggleTMMS.setText("TMMS Enabled");
        } else {
            Log.e(TAG, "isTMMS off");
            btnToggleTMMS.setText("Enable TMMS");
            txtViewToggleTMMS.setText("TMMS Disabled");
        }
    }

    private void updateTestProductView(boolean enable){
        if (enable) {
            btnToggleTest.setText("Disable Test Product");
            textviewTestProductEnableState.setText("Test Product Enabled");
        } else {
            btnToggleTest.setText("Enable Test Product");
            textviewTestProductEnableState.setText("Test Product Disabled");
        }
    }

    /**
     * Touches a view, so it must run on the thread that owns it; VpnTestThread reaches it through
     * handler.post.
     */
    private void updateUnitTestView(boolean isRunning) {
        if (isRunning) {
            btnToggleUnitTest.setText("Stop Unit Test");
        } else {
            btnToggleUnitTest.setText("Start Unit Test");
        }
    }

    private void updateGenerateTrafficTestView(boolean isRunning) {
        if (isRunning) {
            btnGenerateTraffic.setText("Stop Generate Traffic");
        } else {
            btnGenerateTraffic.setText("Start Generate Traffic");
        }
    }

    /**
     * Reads the DP and TMMS flags from the database rather than from fields, so the screen matches
     * what is stored even after changes made elsewhere.
     */
    private void updateViews() {
        Log.d(TAG, "update module test views");
            VpnSqliteAdapter db = VpnSqliteAdapter.getInstance(getApplicationContext());
            boolean dpStatus = db.getProductEnableFromDB(mDPPkgName);
            boolean tmmsStatus = db.getProductEnableFromDB(mTMMSPkgName);


            updateDPView(dpStatus);
            updateTMMSView(tmmsStatus);

            updateTestProductView(tmFrag.isProductVPNEnable());
            updateUnitTestView(mTestThread.isRunning());
            updateGenerateTrafficTestView(mGenerateThread.isRunning);


        updateCurrentDeviceInfo();
        updateFeebackUI();
    }

    private void updateFeebackUI() {
    }


    /**
     * Inverts the stored flag, writes it with the current module version string, then asks the
     * fragment to re-check whether its service should stop. Example: DP stored as enabled, so
     * false is written and returned, and updateDPView(false) shows "Enable DP".
     */
    private boolean switchPackageStatus(String pkgName) {
        VpnSqliteAdapter db = VpnSqliteAdapter.getInstance(getApplicationContext());


        boolean dpStatus = !db.getProductEnableFromDB(pkgName);

        db.setEnableProduct2DB(
                pkgName,
                dpStatus,
                VersionInfo.getFullVerString());

        tmFrag.check2StopService();

        return dpStatus;
    }

    /**
     * Requires the trusted certificate. stop() joins the worker on the calling thread, so a stop
     * pressed here waits until the current test case ends.
     */
    public void OnToggleUnitTest(View v){


        if (!tmFrag.isTrustedCertExist()) {
            Toast.makeText(this, "Before start UnitTest function, please install CA", Toast.LENGTH_LONG).show();

        } else {
            if (mTestThread.isRunning() == false) {
                mTestThread.start();
            } else {
                mTestThread.stop();
            }
        }


    }

    public void OnToggleGenerateTraffic(View v) {
    }

    /**
     * Each press sends another start command; if the watchdog service is already running, the same
     * instance receives it again.
     */
    public void OnStartWatchDog(View v){
        Log.e(TAG, "OnStartWatchDog");

        Intent i = new Intent(this, TmVpnWatchdogService.class);

        startService(i);

    }

    /**
     * Broadcasts DISABLE_PRODUCT naming this app's own package under KEY_PRODUCT_PKG.
     */
    public void OnMupSignout(View v){
        Log.e(TAG, "OnMupSignout");

        Intent loggedOut = new Intent();
        loggedOut.setAction("com.pelsavio.vpn.DISABLE_PRODUCT");
        loggedOut.putExtra("KEY_PRODUCT_PKG", getApplication().getPackageName());
        sendBroadcast(loggedOut);
    }

    /**
     * Logs type, group and item for each stored policy entry; a null list logs nothing.
     */
    public void OnTestPolicy(View v) {
        Log.e(TAG, "OnTestPolicy");
        PolicyPersistanceHelper helper = PolicyPersistanceHelper.getInstance(this);
        ArrayList<PolicyItem> list = helper.getPolicy();
        if (list != null) {
            for(PolicyItem temp:list) {
                Log.e(TAG,"[[type:"+temp.getType()+"], [group: "+temp.getGroup()+"] [item:"+temp.getItem()+"]]");
            }
        }
    }

    /**
     * isVpnConnected changes only through vpnServiceStateChange, so the toggle refuses until a
     * state callback has reported a connection. The IS_WHITELIST_ENABLE preference decides the
     * direction, and each branch updates the fragment, the label and the preference together.
     */
    public void OnWhiteListEnable(View v) {
        Log.e(TAG, "OnWhiteListEnable - isVpnConnected : "+isVpnConnected);

        if (!isVpnConnected) {
            Toast.makeText(this, "Before switch WhiteList function, please start VPN", Toast.LENGTH_LONG).show();

        } else {

            if (!PreferenceUtils.isWhiteListEnablePreferences(this, "IS_WHITELIST_ENABLE")) {

                tmFrag.enableWhiteList(true);
                textviewEnableWhiteList.setText("WhiteList Enabled");
                PreferenceUtils.saveWhiteListEnablePreferences(this, "IS_WHITELIST_ENABLE", true);
            } else {
                textviewEnableWhiteList.setText("WhiteList Disabled");
                tmFrag.enableWhiteList(false);
                PreferenceUtils.saveWhiteListEnablePreferences(this, "IS_WHITELIST_ENABLE", false);
            }
        }

    }

    /**
     * A cancel disables the product VPN whatever the request code. On success, code 3 records that
     * the CA is stored and retries onStartLocalVpn, which flips the product flag again; code 1
     * starts the local VPN, and code 2 does nothing.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivity");

        if (resultCode == RESULT_CANCELED) {
            Log.e(TAG, "result canceled");
            tmFrag.enableProductVPN(false);
        } else if (resultCode == RESULT_OK) {

            if (requestCode == 3) {

                PreferenceUtils.saveCAPreferences(getApplicationContext(), "CA_STORE", true);
                try {
                    onStartLocalVpn(null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 2) {

            } else if (requestCode == 1) {
                tmFrag.startLocalVPN();
            }
        }
    }

    /**
     * Written by updateVpnStatus before it posts the label change; read by OnWhiteListEnable.
     */
    private boolean isVpnConnected = false;

    @Override
    public void tmVpnServiceError(int errCode) {

    }

    /**
     * The service is stored before any remote call, so later handlers can use it even if the
     * logging calls below throw.
     */
    @Override
    public void tmVpnServiceReady(IRemoteTmVPNService tmVpnService) {

        mTmVpnService = tmVpnService;

        try {
            Log.e(TAG, "tmVpnService connected:" + String.valueOf(tmVpnService.isVpnConnected()));

            if (tmVpnService.isVpnConnected()) {
                Log.e(TAG, "VPN connected");

            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void vpnServiceStateReady(VpnStateService vpnStateService) {

    }

    /**
     * runOnUiThread lets the toast be shown from whatever thread delivers this callback.
     */
    @Override
    public void vpnServiceStateChange(int status) {

        Log.e(TAG, "vpnServiceStateChange !!!");

        // 4: the VPN could not be established
        if (status == 4) {
            Log.e(TAG,"vpn status : error, can not establish vpn");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ModuleTestActivity.this, "Can not established VPN !!!", Toast.LENGTH_LONG).show();
                }
            });
        }

        try {

            // The three branches reduce to passing isVPNConnected through: (true, true) and (true,
            // false) both give true, and any not-connected result gives false. Exceptions thrown
            // while issuing the query are caught and printed below.
            YamatoVPN.getStatus(getApplicationContext(), new YamatoVPN.VPNCallback () {

                @Override
                public void result(boolean isVPNConnected, boolean isProductEnable) {

                    Log.d(TAG, "current status --- callback product enable : "+isProductEnable+" , vpn : "+isVPNConnected+ ", module : "+VersionInfo.getFullVerString());

                    if (isProductEnable && isVPNConnected) {
                        updateVpnStatus(true);
                    } else if (!isVPNConnected) {
                        updateVpnStatus(false);
                    } else if (isVPNConnected && !isProductEnable) {
                        updateVpnStatus(true);
                    }

                }


            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    public void OnToggleSendDebugLog(View view) {
        Log.d(TAG, "send out debug log");
        collectDebugLog(view);
    }

    /**
     * The new Handler binds to the calling thread's looper, normally the UI thread for a click,
     * and the delayed runnable runs there too after 100 ms, including the full logcat read.
     */
    private void collectDebugLog (View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ModuleTestActivity.this, "collecting debug log...", Toast.LENGTH_LONG).show();
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String logFolder = getCacheDir().getAbsolutePath();

                    // There is one command; each loop pass would rewrite the same text file and
                    // zip and open another chooser.
                    String[] cmds = new String[] {
                            "logcat -d -v long", //for getting current debug log in memory
                    };

                    for (String item:cmds) {
                        // With -d, logcat dumps the current buffer and exits, so readLine reaches
                        // the end of the stream instead of blocking.
                        Process p = Runtime.getRuntime().exec(item);
                        File output = new File(logFolder, "YAMAYODebugLog" + ".txt");
                        Log.d(TAG, "Preparing debug log collection. file: " + output.getAbsolutePath());
                        // Deleted first so createNewFile yields an empty file; the boolean result
                        // is not checked.
                        if (output.exists()) {
                            output.delete();
                        }
                        boolean result = output.createNewFile();

                        FileOutputStream fos = new FileOutputStream(output);
                        PrintStream ps = new PrintStream(fos);
                        String line;
                        InputStreamReader isr = new InputStreamReader(p.getInputStream());
                        BufferedReader br = new BufferedReader(isr);
                        while ((line = br.readLine()) != null) {
                            ps.println(line);
                        }
                        br.close();
                        isr.close();
                        ps.close();
                        fos.close();

                        // The zip is written to the root of external storage; this path and the
                        // File built for EXTRA_STREAM below must name the same file.
                        compressFile(output.getAbsolutePath(), Environment.getExternalStorageDirectory() + "/YAMATO_DebugLog.zip");

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");

                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"qa1@mail.example", "qa2@mail.example","qa3@mail.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "YAMATO DebugLog Version :" + VersionInfo.getFullVerString());
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "YAMATO_DebugLog.zip")));

                        startActivity(Intent.createChooser(intent, "send email"));
                        Log.d(TAG, "Email debug log finished");

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }




    /**
     * Writes a one-entry zip named after the text following the last '/', so
     * ".../cache/YAMAYODebugLog.txt" becomes "YAMAYODebugLog.txt". Data is copied in 2048-byte
     * chunks and only the count read is written, so the last partial chunk is not padded. Errors
     * are printed rather than thrown, so the caller sends the mail either way.
     */
    private void compressFile(String inputFileName, String outputFileName) {
        try {
            ZipOutputStream s = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFileName)));

            int bufferSize = 2048;
            byte data[] = new byte[bufferSize];

            {
                FileInputStream fi = new FileInputStream(inputFileName);
                BufferedInputStream origin = new BufferedInputStream(fi, bufferSize);
                try {
                    ZipEntry entry = new ZipEntry(inputFileName.substring(inputFileName.lastIndexOf("/") + 1));

                    s.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, bufferSize)) != -1) {
                        s.write(data, 0, count);
                    }
                } catch (IOException ie) {
                    ie.printStackTrace();
                } finally {
                    origin.close();
                }
            }

            // Closing the zip stream writes its central directory; without it the archive cannot
            // be read.
            s.close();  //release the zip sources
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * The flag is set immediately on the calling thread, while the label changes later on the UI
     * thread.
     */
    private void updateVpnStatus(final boolean vpnConnected) {

        isVpnConnected = vpnConnected;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                if (vpnConnected) {
                    textviewVPNState.setText("VPN Connected");
                } else {
                    textviewVPNState.setText("VPN Disonnected");
                }



            }
        });

    }


    /**
     * Logs the package named in a PROXY_USED broadcast; HOTSPOT_USED is received but ignored, as
     * is a null intent or action.
     */
    private final class ErrorEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("com.pelsavio.vpn.PROXY_USED")) {
                        Log.e(TAG,"proxy is set");
                        Log.e(TAG, "pkg: ("+ intent.getStringExtra("KEY_PRODUCT_PKG")+") need to handle proxy enabled UI");
                    }
                }

            }

        }

    }

    /**
     * Resolves a VIEW intent for an http URL to list browser-capable activities, then keeps the
     * first system app whose package name contains "browser". With several matches the package
     * manager's list order decides; no match or any exception leaves the empty string.
     */
    private String getSystemBrowserPackageName () {
        String pkgName = "";

        try {

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("http://policy.example/1.0/android.json"));


            List<ResolveInfo> list = getApplicationContext()
                    .getPackageManager()
                    .queryIntentActivities(browserIntent, 0);

            for (int i = 0; i < list.size(); i++) {
                ResolveInfo info = list.get(i);
                ApplicationInfo appInfo = info.activityInfo.applicationInfo;

                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    if (appInfo.packageName.contains("browser")) {
                        pkgName = appInfo.packageName;
                        break;
                    }
                }

            }
        } catch (Exception ex) {
        }



        Log.d(TAG,"get system browser package name "+pkgName);

        return pkgName;

    }

    /**
     * Sends the same device-info string shown on screen through FeedbackUtils.
     */
    public void OnBlockDevice(View view) {

        FeedbackUtils utils = new FeedbackUtils(getApplicationContext());

        utils.feedbackBlockDevice(PackageChecker.getMyDeviceInfo(true));

    }

    /**
     * setURL must be called before execute(); doInBackground runs off the UI thread and
     * onPostExecute runs on it.
     */
    private class HttpAsyncTask extends AsyncTask<Void,Integer,TMHttpClient.ResponseData> {

        private String url;

        public void setURL (String uri) {
            url = uri;
        }

        @Override
        protected void onPostExecute(TMHttpClient.ResponseData s) {
            super.onPostExecute(s);

            Log.d(TAG,"result:"+s.message);


        }

        @Override
        protected TMHttpClient.ResponseData doInBackground(Void... params) {

            HashMap<String, String> headers = new HashMap<>();
            // 30 * 1000 = 30000 ms.
            int timeout = 30*1000;

            return TMHttpClient.httpGet(url, headers, timeout);
        }
    }

    /**
     * Wraps a java.lang.Thread that is rebuilt on every start. mStopTest is volatile because the
     * UI thread sets it and the worker reads it; mRepeat and mStopWhenFail stay true, so the suite
     * loops until a case fails or stop is requested. Test cases call the activity's handlers
     * directly on the worker thread.
     */
    private class VpnTestThread {
        private volatile boolean mStopTest = false;
        private boolean mRepeat = true;
        private boolean mStopWhenFail = true;
        private Thread mThread;

        /**
         * Success here only means nothing threw; the method does not check whether the VPN
         * actually connected.
         */
        private boolean TestOnOffVpn() throws Exception {
            onStartLocalVpn(null);
            sleep(5000);
            onStopVpn(null);
            return true;
        }

        /**
         * The toggles are posted to the handler, so they run on its thread while this thread
         * sleeps on. DP and TMMS are each flipped twice, which leaves both stored flags as they
         * started.
         */
        private boolean TestOnOffVpnWithReload() throws Exception {
            onStartLocalVpn(null);
            sleep(1000);
            toggleTMMS();
            sleep(1000);
            toggleDP();
            onStopVpn(null);
            sleep(1000);
            toggleDP();
            sleep(1000);
            onStartLocalVpn(null);
            sleep(1000);
            toggleTMMS();
            sleep(1000);
            onStopVpn(null);
            return true;
        }

        /**
         * Each random pause lasts between 1001 and 2000 ms.
         */
        private boolean TestOnOffVpnRandomSleep() throws Exception {
            onStartLocalVpn(null);
            randomSleep(1000);
            onStopVpn(null);
            randomSleep(1000);
            onStartLocalVpn(null);
            randomSleep(1000);
            onStopVpn(null);
            return true;
        }


        /**
         * run() turns any exception into false after logging it, so a throwing case counts as a
         * failure and, with mStopWhenFail, ends the suite.
         */
        private class VpnTestCase {
            private String name;
            private Callable<Boolean> run;

            public VpnTestCase(String name, Callable<Boolean> runnable) {
                this.name = name;
                this.run = runnable;
            }

            public String name() {
                return name;
            }

            public Boolean run() {
                Boolean result = false;
                try {
                    if (run.call()) {
                        result = true;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "UnitTest Case: " + name + " got Exception: " + ex.toString());
                    ex.printStackTrace();
                }
                return result;
            }
        }

        /**
         * Cases run in the order the constructor adds them.
         */
        private ArrayList<VpnTestCase> mTestSuite = new ArrayList<VpnTestCase>();

        public VpnTestThread() {
            mTestSuite.add(new VpnTestCase("TestOnOffVpn", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return TestOnOffVpn();
                }
            }));



            mTestSuite.add(new VpnTestCase("TestOnOffVpnWithReload", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return TestOnOffVpnWithReload();
                }
            }));

            mTestSuite.add(new VpnTestCase("TestOnOffVpnRandomSleep", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return TestOnOffVpnRandomSleep();
                }
            }));

        }


        /**
         * Posted through the static handler because the label must change on the handler's thread,
         * not on the worker.
         */
        private void notifyStateChange(final boolean isRunning) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateUnitTestView(isRunning);
                }
            });
        }

        /**
         * A Thread can be started only once, so each start builds a new one and clears the stop
         * flag. The flag is checked only between cases: if the second case throws, its result is
         * false, mStopTest becomes true, the for loop breaks, the do-while exits and the button
         * goes back to "Start".
         */
        private void reset() {
            mStopTest = false;
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean testResult = false;
                    notifyStateChange(true);
                    Log.i(TAG, "UnitTest start");
                    do {
                        for (VpnTestCase testCase: mTestSuite) {
                            Log.i(TAG, "UnitTest Case begin: "+testCase.name());
                            testResult = testCase.run();
                            Log.i(TAG, "UnitTest Case end: "+testCase.name()+" result: "+testResult);
                            if (mStopWhenFail && !testResult) {
                                mStopTest = true;
                            }
                            if (mStopTest) {
                                break;
                            }
                        }
                    } while (!mStopTest && mRepeat);
                    Log.i(TAG, "UnitTest stop");
                    notifyStateChange(false);
                }
            }, "VpnUnitTest");
        }

        /**
         * Interruption is swallowed; stopping relies on mStopTest, not on interrupt().
         */
        private void sleep(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * nextInt(millis) yields 0 to millis-1, so the pause is 1001 to millis+1000 ms; millis
         * must be positive or nextInt throws IllegalArgumentException.
         */
        private void randomSleep(int millis) {
            Random random = new Random();
            int ranMs = random.nextInt(millis)+1001;
            try {
                Thread.sleep(ranMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private void toggleTMMS() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    OnToggleTMMS(null);
                }
            });
        }

        private void toggleDP() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    OnToggleDP(null);
                }
            });
        }

        private void removeDB() {
            File db = new File(VpnSqliteHelper.DATABASE_FILE_PATH, "VPN.db");
            Log.i(TAG, "UnitTest removeDB path:"+db.getAbsolutePath());
            if (db.exists()) {
                boolean result = SQLiteDatabase.deleteDatabase(db);
                Log.i(TAG, "UnitTest removeDB result:" + result);
            }
        }

        /**
         * Does nothing while a suite is already running.
         */
        public void start() {
            if (!isRunning()) {
                reset();
                mThread.start();
            }
        }

        /**
         * join waits for the loop to notice the flag, which happens only after the current case
         * returns. Clearing mThread makes isRunning false afterwards.
         */
        public void stop() {
            if (isRunning()) {
                mStopTest = true;
                try {
                    mThread.join();
                } catch (InterruptedException ex) {
                    Log.i(TAG, "TestThread receive interrupt");
                }
                mThread = null;
            }
        }

        /**
         * False before the first start, after the worker ends, and after stop.
         */
        public boolean isRunning() {
            if (mThread != null) {
                return mThread.isAlive();
            }
            return false;
        }
    }

    /**
     * A plain Runnable, not a Thread: run() sends a request every 2 seconds while isRunning is
     * true and returns at the first check that finds it false, immediately if the flag was never
     * set.
     */
    private class GenerateTrafficThread implements Runnable {

        public boolean isRunning = false;

        @Override
        public void run() {

            while (true) {

                if (isRunning) {
                    try {
                        sendRequest();
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } else {
                    break;
                }
            }
        }
    }
}
