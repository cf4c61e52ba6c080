/*
 * Drives a test screen for the VPN product: it hosts the TmVpnFragment, receives its state
 * callbacks, and turns button presses into enable, start and stop requests. onCreate must run
 * first, since it finds the fragment, registers this activity as its callback and sets up the
 * receiver that onDestroy unregisters. Enabling reads the current product and VPN state through
 * YamatoVPN.getStatus and picks one action for each combination, and updateView reads the same
 * state to label the button. Fragment prompts report back through onActivityResult, and a separate
 * path dumps logcat into a zip and offers it by email.
 */
package com.pelsavio.vpn.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVpnFragment;
import com.pelsavio.vpn.common.TmVpnServiceStateCallback;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.global.YamatoVPN;
import com.pelsavio.vpn.utils.FeedbackUtils;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

public class YamatoTest extends Activity implements TmVpnServiceStateCallback {

    private final static String TAG = "YamatoTest";
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it by
     * updateBtnEnableText run on the main looper.
     */
    private Handler handler;

    protected IRemoteTmVPNService mRemoteVpnService = null;
    private Button btnEnableProduct= null;
    private Button btnEnableFeedback= null;
    /**
     * Set only when the fragment reports the remote service ready, and null until then.
     */
    IRemoteTmVPNService mTmVpnService;
    ErrorEventReceiver errRecev;
    private TmVpnFragment tmFrag;

    public YamatoTest() {
        handler=new Handler();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        unregisterReceiver(errRecev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_ut_layout);

        // The title shows the package name without its common prefix, followed by the full module
        // version.
        String productName = getApplication().getPackageName().replace("com.pelsavio.vpn.", "");
        setTitle(productName + " - " + VersionInfo.getFullVerString());

        tmFrag = (TmVpnFragment) getFragmentManager().findFragmentById(R.id.tmfragment);
        // The layout must contain the tmfragment, or tmFrag is null here; registering lets this
        // activity receive the fragment's state, error and ready callbacks.
        tmFrag.registerVPNStateCallback(this);

        errRecev = new ErrorEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelsavio.vpn.PROXY_USED");
        intentFilter.addAction("com.pelsavio.vpn.HOTSPOT_USED");
        intentFilter.addAction("com.pelsavio.vpn.VPN_SWITCH");
        // The filter covers the proxy, hotspot and VPN-switch actions, and onDestroy unregisters
        // this receiver.
        BroadcastReceiverHelper.registerReceiverCompat(this, errRecev, intentFilter, false);

        btnEnableProduct=(Button)findViewById(R.id.btnEnableVPNProduct);
        // Must come after the findViewById above, because updateView's posted runnable writes to
        // btnEnableProduct.
        updateView();

    }

    protected void onPasue(){
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG,"onResume");
    }

    @Override
    protected void onPause(){
        super.onPause();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivity");

        // A cancelled result, whatever the request code, switches the product off in the fragment.
        if(resultCode==RESULT_CANCELED){
            Log.e(TAG,"result canceled");
            tmFrag.enableProductVPN(false);

        }else if(resultCode==RESULT_OK){
            switch(requestCode){
                // Request 3 first stores the CA_STORE flag, so the onStartLocalVpn call that
                // follows passes its certificate check and starts the service instead of showing
                // the dialog again.
                case 3:
                    //start vpn service
                    PreferenceUtils.saveCAPreferences(getApplicationContext(),"CA_STORE",true);
                    try {
                        onStartLocalVpn(null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    break;

                case 2:
                    break;

                // Request 1 has the fragment start the local VPN directly, with no certificate
                // check here.
                case 1:
                    //start vpn service
                    tmFrag.startLocalVPN();
                    break;

                default:
                    break;

            }

        }
    }

    /**
     * Returns quietly when the OS lacks VPN support; otherwise the CA_STORE preference decides
     * between showing the certificate dialog and starting the service.
     */
    public void onStartLocalVpn(View v) throws RemoteException {
        Log.e(TAG,"onStartLocalVpn");

        if(!tmFrag.isOSSupportVPN()) return;
        //check CA, popup
        if(!PreferenceUtils.isAddCAInPreferences(getApplicationContext(),"CA_STORE")) {
            tmFrag.showCAInstallationDialog();
        }else{
            tmFrag.startLocalVpnService();
        }
    }

    @Override
    public void vpnServiceStateChange(final int vpnState){

        Log.e(TAG,"vpnServiceStateChange !!!, vpnState: " + vpnState);
        // State 4 gets a toast posted to the UI thread, because this callback is not assumed to
        // arrive there; updateView then runs for every state.
        if(vpnState == 4) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(YamatoTest.this, "Can not established VPN !!!", Toast.LENGTH_LONG).show();
                }
            });
        }
        updateView();
    }

    @Override
    public void tmVpnServiceError(final int errorCode){

    }

    @Override
    public void tmVpnServiceReady(IRemoteTmVPNService tmVpnService) {
        mTmVpnService = tmVpnService;
    }

    @Override
    public void vpnServiceStateReady(VpnStateService vpnService) {

    }



    public void onEnableVPNProduct(View v){
        if(tmFrag!=null) {
            if (!tmFrag.isOSSupportVPN()) return;
        }

        Log.e(TAG,"onEnableVPNProduct");
        try {
            com.pelsavio.vpn.global.YamatoVPN.getStatus(getApplicationContext(), new com.pelsavio.vpn.global.YamatoVPN.VPNCallback() {
                @Override
                public void result(boolean vpnEnable, boolean prodEnable) {
                    Log.d(TAG, "before enable/disable status --- callback product enable : " + prodEnable + " , vpn : " + vpnEnable);
                    // The status splits three ways: both on means switch the product off, VPN off
                    // means enable the product with a config and then start or prompt, and VPN on
                    // with the product off means only enable the product. VPN off takes the second
                    // branch whatever prodEnable is.
                    if (prodEnable && vpnEnable) {
                        Log.d(TAG, "need to disable product");
                        tmFrag.enableProductVPN(false);

                    } else if (!vpnEnable) {
                        Log.d(TAG, "need to enable product and establish the vpn connection");
                        // The config nests the server URL, locale and GUID under NginxConfig,
                        // giving
                        // {"NginxConfig":{"SERVER_URL":...,"LOCALE":"Locale","GUID":"Guid"}} as
                        // the string handed to enableProductVPN.
                        JSONObject jtas = new JSONObject();
                        JSONObject jtdl = new JSONObject();
                        try {
                            jtas.put("SERVER_URL", "vpn-server.example");
                            jtas.put("LOCALE", "Locale");
                            jtas.put("GUID", "Guid");
                            jtdl.put("NginxConfig", jtas);
                            tmFrag.enableProductVPN(true, jtdl.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs after the enable attempt even if building the JSON threw; with a
                        // trusted certificate the service starts, otherwise the install dialog is
                        // shown.
                        if (tmFrag.isTrustedCertExist()) {
                            tmFrag.startLocalVpnService();
                        } else {
                            tmFrag.showCAInstallationDialog();
                        }
                    } else if (vpnEnable && !prodEnable) {
                        Log.d(TAG, "need to enable product");
                        tmFrag.enableProductVPN(true);
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void onStopVPN(View v){
        Log.e(TAG,"onStopVpn");
        tmFrag.stopCharonVPNService();
    }


    /**
     * Maps the same three status cases as onEnableVPNProduct onto the button label, so the label
     * names what a press would do: "Disable Product" only when both are on.
     */
    private void updateView(){
        try {
            com.pelsavio.vpn.global.YamatoVPN.getStatus(getApplicationContext(), new com.pelsavio.vpn.global.YamatoVPN.VPNCallback() {
                @Override
                public void result(boolean vpnEnable, boolean prodEnable) {
                    Log.d(TAG, "current status --- callback product enable : "+prodEnable + " , vpn : " + vpnEnable +
                            ", module : "+VersionInfo.getFullVerString());

                    if (prodEnable && vpnEnable) {
                        // product and vpn are both enabled, need to disable product
                        updateBtnEnableText(false);
                    } else if (!vpnEnable) {
                        // vpn is disabled, need to enable product and establish the vpn connection
                        updateBtnEnableText(true);
                    } else if (vpnEnable && !prodEnable) {
                        // vpn is enabled but product is disabled, need to enable product
                        updateBtnEnableText(true);
                    }
                }
            });
        }catch (Exception e){
            Log.e(TAG,"check product vpn enable failed : " + e.getMessage());
            e.printStackTrace();
        }

         FeedbackUtils fb = new FeedbackUtils(getApplicationContext());
    }

    private void updateBtnEnableText(final boolean bEnable){
        // Posting through handler keeps setText on the main thread even when getStatus calls back
        // from another thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(bEnable){
                    btnEnableProduct.setText("Enable Product");
                }
                else{
                    btnEnableProduct.setText("Disable Product");
                }
            }
        });
        return;
    }

    private final class ErrorEventReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context,Intent intent) {

        }
    }


    public void OnToggleSendDebugLog(View v) {
        Log.d(TAG, "send out debug log");
        collectDebugLog(v);
    }

    public void OnEnableFeedback(View v) {
        Log.d(TAG, "enable feedback");
        FeedbackUtils fb = new FeedbackUtils(getApplicationContext());
    }

    /**
     * Shows a toast, then after 100 ms dumps logcat to a file in the cache directory, zips it onto
     * external storage and opens a chooser for an email carrying the zip.
     */
    private void collectDebugLog(View v) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(YamatoTest.this, "collecting debug log...", Toast.LENGTH_LONG).show();
            }
        });

        // Bound to the calling thread, which is the UI thread for the button handler, so the dump,
        // the zip and the send all run on it after the delay.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String sdCardLocation = getCacheDir().getAbsolutePath();
                    // With -d logcat prints the current buffer and exits, so the read loop below
                    // ends at end of stream; -v long gives each entry a header line.
                    Process logcatProc = Runtime.getRuntime().exec("logcat -d -v long");
                    File logFile = new File(sdCardLocation, "YAMAYODebugLog.txt");
                    Log.d(TAG, "Preparing debug log collection. file: " + logFile.getAbsolutePath());

                    // Any earlier dump is removed, so each run writes only the current logcat
                    // output.
                    if (logFile.exists()) {
                        logFile.delete();
                    }
                    logFile.createNewFile();

                    FileOutputStream fos = new FileOutputStream(logFile);
                    InputStreamReader sr = null;
                    BufferedReader br = null;
                    PrintStream ps = new PrintStream(fos);

                    sr = new InputStreamReader(logcatProc.getInputStream());
                    br = new BufferedReader(sr);
                    String line;
                    while (null != (line = br.readLine())) {
                        ps.println(line);
                    }
                    br.close();
                    sr.close();
                    ps.close();
                    fos.close();

                    // This zip path and the file attached below must name the same file on
                    // external storage, or the email carries nothing.
                    compressFile(logFile.getAbsolutePath(), Environment.getExternalStorageDirectory() + "/YAMATO_DebugLog.zip");

                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"dev1@mail.example", "dev2@mail.example", "dev3@mail.example"});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "YAMATO DebugLog Version :" + VersionInfo.getFullVerString());
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "YAMATO_DebugLog.zip")));
                    startActivity(Intent.createChooser(emailIntent, "send email"));
                    Log.d(TAG, "Email debug log finished");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * Writes a single entry while copying the source in 2048-byte chunks. IOExceptions are
     * printed, not rethrown, so collectDebugLog goes on to offer whatever zip exists.
     */
    private void compressFile(String fPath_Source, String fPath_ZIP) {
        try {
            ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fPath_ZIP)));
            byte data[] = new byte[2048];
            FileInputStream fi = new FileInputStream(fPath_Source);
            BufferedInputStream origin = new BufferedInputStream(fi, 2048);

            try {
                // The entry is named after the last path segment, so a source of
                // /cache/YAMAYODebugLog.txt becomes the entry YAMAYODebugLog.txt.
                ZipEntry entry = new ZipEntry(fPath_Source.substring(fPath_Source.lastIndexOf("/") + 1));
                zipOut.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, 2048)) != -1) {
                    zipOut.write(data, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing zipOut in finally finishes the archive, even when the copy loop failed.
                origin.close();
                zipOut.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }





}
