/*
 * Runs a cloud VPN from a fragment that has no visible UI. It binds to a remote VPN service,
 * relays that service's state changes to one registered callback, and starts the tunnel once
 * certificates exist and the user has granted VPN consent. A start call stores the profile in a
 * static field and queries the status. setupCloudTUN then obtains consent, and onActivityResult
 * calls startCloudVPN. That method either downloads certificates or posts a code straight to
 * DownloadCertHandler, which starts YamatoCloudVpnService with command 2 and the profile as
 * extras. onStart binds the service and onStop unbinds it. Gateway-list and feature requests run
 * on worker threads with client-certificate authentication.
 */
package com.pelsavio.vpn.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelsavio.vpn.cloud.product.tmpwp.TmPWPProtectionService;
import com.pelsavio.vpn.cloud.service.WiFiStateService;
import com.pelsavio.vpn.cloud.service.YamatoCloudVPNRemoteService;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.cloud.utils.YamatoVpnTaskImpl;
import com.pelsavio.vpn.common.TmVPNStateCallback;
import com.pelsavio.vpn.demo.interfaces.impl.YamatoBaseSSLRequest;
import com.pelsavio.vpn.demo.interfaces.impl.YamatoSSLClientAuthRequest;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;
import com.pelsavio.vpn.dryamato.helper.VpnErrorHandler;
import com.pelsavio.vpn.error.PackageChecker;
import com.pelsavio.vpn.utils.FeedbackUtils;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PermissionUtils;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.TrustedCertificateEntry;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.VpnStateService;

/**
 * Most state lives in static fields, so every instance shares the profile, the remote service
 * proxy and the progress dialog. The binding flags and the state callback belong to each instance.
 */
public class YamatoCloudVpnFragment extends Fragment {

    static final int ERROR = 0;

    private static final String TAG_FRAG = "CloudVpnFrag";

    /**
     * Bundle key that getBundleVpnProfile uses to store the profile name.
     */
    public final static String PROFILE_NAME = "org.strongswan.android.MainActivity.PROFILE_NAME";
    public static final String PROFILE_REQUIRES_PASSWORD = "org.strongswan.android.MainActivity.REQUIRES_PASSWORD";

    /**
     * Request code for the system VPN consent activity; a RESULT_OK reply leads to startCloudVPN.
     */
    public static final int VPN_REQ_CLOUD_CODE = 2;
    /**
     * Request code whose RESULT_OK reply saves the CA_STORE preference and, in CLOUD mode,
     * continues to setupCloudTUN.
     */
    public static final int VPN_ADD_TRUST_CA_CODE = 3;

    /**
     * Assigned in onServiceConnected and set to null in onServiceDisconnected; most callers check
     * it for null before making remote calls.
     */
    protected static YamatoCloudVPNRemoteService mRemoteVpnService;
    /**
     * Written by both start methods and by the gateway-list methods when they must download
     * certificates. startCloudVPN and DownloadCertHandler read it later, so they see whichever
     * profile was stored last.
     */
    private static YamatoVPNProfile yamatoVpnProfile;
    private static String gateway = "";
    private static String p12Pwd = "";
    private static String packageName = "";
    /**
     * Both start methods set this to CLOUD; onActivityResult checks it before going on from the CA
     * request.
     */
    private VPN_MODE vpnMode;
    public static String selectedUserCertAlias = "dev-cert";

    /**
     * Static, so it keeps the Activity it was created with until the fragment is destroyed.
     */
    static ProgressDialog pd;

    /**
     * When it is non-null, it receives every result code that DownloadCertHandler handles, before
     * that handler branches on the code.
     */
    private static Handler callbackHandler;
    /**
     * Only chooses which log line the handler prints; it flips to true on the first success-path
     * message and stays true for the process.
     */
    private static boolean isProductRegistered = false;
    private VpnErrorHandler errHandler;

    /**
     * Reset to false on every service connection; otherwise it only feeds a log line.
     */
    private boolean isBindNewVPN = false;

    /**
     * mIsBound and mBoundPkgName together record the current binding, so bindCommonService can
     * tell whether it is already bound to the same package or to a different one.
     */
    protected boolean mIsBound;
    protected TrustedCertificateEntry mUserCertEntry = null;
    private String mBoundPkgName = "";

    /**
     * Returns a GONE placeholder view, so the fragment can sit in a layout without taking up any
     * space.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // this fragment does not create a view for now

        View view = new View(getActivity());
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * Fetches the error handler from the application context; startCloudVPN relies on it to print
     * error codes.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG_FRAG, "[onCreate] start onCreate()");


            // getActivity() must be non-null at this point, so the fragment has to be attached
            // before onCreate runs.
            errHandler = VpnErrorHandler.getInstance(getActivity()
                    .getApplicationContext());

        Log.d(TAG_FRAG, "[onCreate] is production mode ? " + PackageChecker.isProduction());


    }

    /**
     * The dialog is static, so it is dismissed and set to null here; the next download then builds
     * a fresh dialog on whichever activity is current.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG_FRAG, "onDestroy");
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Holds only one callback; a later call replaces the earlier one. It receives
     * tmVpnServiceReady on connection and every state value sent by the remote service.
     */
    public void registerVPNStateCallback(YamatoCloudVPNStateCb cb) {
        vpnStateCb = cb;

    }

    /**
     * Copies the id, username, password and name of the profile into a new Bundle, storing the
     * name under PROFILE_NAME.
     */
    public Bundle getBundleVpnProfile(VpnProfile profile) {

        Bundle bundle = new Bundle();
        bundle.putLong("_id", profile.getId());
        bundle.putString("username", profile.getUsername());
        bundle.putString("password", profile.getPassword());
        bundle.putString(YamatoCloudVpnFragment.PROFILE_NAME, profile.getName());
        return bundle;
    }

    /**
     * Sends command value 3 to YamatoCloudVpnService through startService, where the start path
     * uses 2; the service decides what the command does. It builds the same intent as
     * stopYamatoCloudVPNService.
     */
    public void stopCharonVPNService() {
        Log.d(TAG_FRAG, "stopCharonVPNService");

        Intent intent = new Intent(getActivity().getApplicationContext(), YamatoCloudVpnService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 3);
        intent.putExtras(bundle);

        getActivity().getApplicationContext().startService(intent);
    }
    public void stopYamatoCloudVPNService() {
        Log.d(TAG_FRAG, "stopYamatoCloudVPNService");

        Intent intent = new Intent(getActivity().getApplicationContext(), YamatoCloudVpnService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 3);
        intent.putExtras(bundle);

        getActivity().getApplicationContext().startService(intent);

    }

    /**
     * Returns false when no service is bound or when the remote call throws; the exception is only
     * printed.
     */
    public boolean isVPNConnected(){

        Log.d(TAG_FRAG, ">>> isVPNConnected <<<");
        boolean isConnected = false;

        try {
            if (mRemoteVpnService == null) {
                Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
                return false;
            }
            isConnected = mRemoteVpnService.isVpnConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConnected;
    }

    /**
     * Synchronized because both onStart and the remote state callback can call it. It returns
     * early when VPN permissions are missing. Otherwise it installs a static status callback on
     * YamatoCloudVPN and then asks for the status, so the answer decides whether to bind directly
     * or to start the host service first.
     */
    private synchronized void checkProductVPNStatusAndBindTmServ() {
        Log.d(TAG_FRAG, ">>> checkProductVPNStatusAndBindTmServ <<<");
        if (!PermissionUtils.isGrantedVpnRelatedPermissions(getActivity().getApplicationContext())) {
            Log.d(TAG_FRAG, "should not bind tmvpnservice, due to without permission");
            return;
        }
        try {

            // The callback has to be installed before getStatus is called below, because getStatus
            // is passed null and reports its result only through this callback.
            YamatoCloudVPN.setFragmentCallback(new YamatoCloudVPN.VPNCallback() {
                @Override
                public void result(boolean vpn, VpnStateService.State state) {
                    try {
                        Log.d(TAG_FRAG, "before enable/disable status --- callback  vpn : " + vpn);
                        boolean bindResult = false;
                        if (vpn) {
                            String pkgName = getActivity().getApplicationContext().getPackageName();
                            bindResult = bindCommonService(pkgName);
                        }

                        // When vpn is false, bindResult stays false, so the host service is always
                        // started explicitly before the second bind. When vpn is true and the
                        // first bind succeeds, nothing more is needed.
                        if (!bindResult) {
                            // first time not bind ok, maybe No vpn host service:
                            // start the VPN host service and try to bind again
                            Log.e(TAG_FRAG, "no vpn host or switch new version ");
                            // Starting the service first means the retry binds to a running
                            // service. The result of the retry is not checked.
                            Intent intent = new Intent(getActivity().getApplicationContext(), YamatoCloudVpnService.class);
                            intent.setPackage(getActivity().getApplicationContext().getPackageName());
                            getActivity().startService(intent);

                            String pkgName = getActivity().getApplicationContext().getPackageName();
                            bindCommonService(pkgName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            //trigger callback to handle
            YamatoCloudVPN.getStatus(getActivity().getApplicationContext(), null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles RESULT_OK only; any other result is ignored. setupCloudTUN also calls this method
     * directly with RESULT_OK when consent was already granted, so both routes reach
     * startCloudVPN.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG_FRAG, ">>> onActivityResult request["+requestCode+"] result["+resultCode+"] <<<");

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == VPN_ADD_TRUST_CA_CODE) {
                // Records that the CA was installed before the tunnel setup continues.
                PreferenceUtils.saveCAPreferences(getActivity()
                                .getApplicationContext(),
                        "CA_STORE", true);

                if (this.vpnMode == VPN_MODE.CLOUD) {
                    setupCloudTUN();
                    Log.d(TAG_FRAG, "onActivityResult [onActivityResult [setupCloudTUN]");
                }

            } else if (requestCode == VPN_REQ_CLOUD_CODE) {
                startCloudVPN();
            }
        }

    }

    /**
     * Turns the result code of a certificate step into either starting the VPN service or
     * reporting state 20. Codes 1, 2 and 3 take the failure branch and every other code, including
     * 0, starts the service. A private gateway posts 1, so it follows the same branch as a failed
     * download.
     */
    private class DownloadCertHandler extends Handler {

        /**
         * Held weakly so a pending message does not keep the Activity alive; when the Activity is
         * gone, the service is not started.
         */
        private WeakReference<Activity> mActivity;

        public DownloadCertHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            String bcaAlias = "";

            // msg.obj is assumed to be a String when it is present; it is only assigned here and
            // not used afterwards.
            if (msg.obj != null)
                bcaAlias = (String) msg.obj;

            Log.e(TAG_FRAG, "default case");

            Log.d(TAG_FRAG, ">>>>> SERVER RESPONSE: code " + msg.what);

            if (callbackHandler != null) {
                callbackHandler.sendEmptyMessage(msg.what);
            }

            if (pd != null)
                pd.dismiss();

            // Example: a message with code 0 from the existing-certificate path reaches the start
            // branch; a message with code 1 from the private-gateway path goes to the else branch
            // below.
            if (msg.what != 3 && msg.what != 2 && msg.what != 1) {

                Log.e(TAG_FRAG, "set vpn gateway: " + yamatoVpnProfile.getGateway());

                Activity act = mActivity.get();

                if (isProductRegistered == false) {
                    Log.d(TAG_FRAG, "register new products");
                    isProductRegistered = true;
                } else {
                    Log.d(TAG_FRAG, "already registerted, API is no needs.");
                }


                if (act != null) {
                    Log.d(TAG_FRAG, "start Cloud VPN service");

                    // The extras come from the static profile as it is when the message is
                    // handled. The P12 password comes from YamatoVpnTaskImpl.p12Pwd, not from this
                    // class's p12Pwd field.
                    Intent intent = new Intent(act, YamatoCloudVpnService.class);

                    Bundle bundle = new Bundle();
                    bundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 2);
                    bundle.putString("KEY_VPN_GATEWAY", yamatoVpnProfile.getGateway());
                    bundle.putString("KEY_VPN_CERT_P12_PWD", YamatoVpnTaskImpl.p12Pwd);
                    bundle.putString("KEY_VPN_NAME", yamatoVpnProfile.vpnName);
                    bundle.putString("KEY_VPN_DEVICE_TOKEN", yamatoVpnProfile.token);
                    bundle.putString("KEY_VPN_DEVICE_SECRET", yamatoVpnProfile.secret);
                    bundle.putString("KEY_VPN_DEVICE_ACCOUNT", yamatoVpnProfile.account);
                    bundle.putString("KEY_VPN_DEVICE_ID", yamatoVpnProfile.deviceId);
                    bundle.putString("KEY_VPN_CLOUD_TYPE", yamatoVpnProfile.cloudType);

                    intent.putExtras(bundle);
                    act.startService(intent);

                } else {
                    Log.d(TAG_FRAG, "Activaty is null....");
                }
            } else {
                Log.d(TAG_FRAG, "download certificat fails, ERROR : " + msg.what);
                // Reports state 20 to the registered callback only when one is set.
                if (vpnStateCb != null)
                    vpnStateCb.vpnServiceStateChange(20);
            }
        }
    }

    /**
     * Passes a null handler, so nothing here is told when the template download finishes.
     */
    public void updateProfileTemplate() {

        YamatoVpnTaskImpl task = new YamatoVpnTaskImpl();
        task.downloadProfileTemplate(getActivity().getApplicationContext(),null, yamatoVpnProfile);
    }

    /**
     * Picks one of three paths for the stored profile. A gateway starting with 10. or 192.168
     * posts code 1. A public gateway with missing certificates downloads them while a dialog is
     * shown. Otherwise it posts 0, which starts the service. Any exception is only logged.
     */
    public void startCloudVPN() {

        Log.d(TAG_FRAG, "startCloudVPN");
        Log.e(TAG_FRAG, "DDDDDD:" + yamatoVpnProfile);

        try {
            if (yamatoVpnProfile == null) {
                Log.e(TAG_FRAG, "Yamato Profile should not be NULL!!");
                return;
            }
            Log.e(TAG_FRAG, "==================> gateWay:" + yamatoVpnProfile.getGateway()+" productType:"+yamatoVpnProfile.productType);

            errHandler.printAllErrorCodes();

            // Runs before the existence check below, so a certificate it deletes is already gone
            // when that check runs.
            removePersonalVPNCertificateIfNeedUpdate(getActivity());
            // Created on the calling thread, so that thread's looper delivers the result messages.
            DownloadCertHandler certHandler = new DownloadCertHandler(getActivity());

            //if the device is not a public gateway for production, it should dump in localhost
            if (isLocalPrivateGetway()) {
                Log.d(TAG_FRAG, "private gateway");
                certHandler.sendEmptyMessage(1);
            } else if (!isLocalPrivateGetway() && !YamatoCertManager.isAllCertsExistByPkgName(getActivity().getApplicationContext())) {
                //else if is from public gateway & it doesn't have certificates
                Log.d(TAG_FRAG, "Public Gateway || Certificates need to download");
                YamatoVpnTaskImpl service = new YamatoVpnTaskImpl();
                // Before the download, the profile is switched to MU mode, given the fixed token
                // string, and given the gateway region saved in preferences.
                yamatoVpnProfile.isMuMode = true;
                yamatoVpnProfile.token = "utifwXmP3iUKG1CQkp5kQChHWJf6sOfJbH8XmSkBum7oWTSPk7nlciER8NQK6l/q4sPO2fGRdG0CDjM00AgtbRUrpG4/+LEYEHvsa52TqBEKpxqiAdlmr2RdgV1jD7l5Axh9L0jP1/oj/YXB3RQtQFuVf79hUY16L6jrspK6RjAli+aFPGCKavo2TvbFSuZPby3SNwAyFg4ZX5Y/PVRqXUNmldOaNhM2IQhC1BQfrrM=";
                yamatoVpnProfile.isMuMode = true;
                yamatoVpnProfile.region = PreferenceUtils.getOvpnGatewayRegion(getActivity());
                // The download result arrives at certHandler, which dismisses the dialog and then
                // either starts the service or reports state 20.
                service.downloadCerts(getActivity().getApplicationContext(), certHandler, yamatoVpnProfile);

                // The dialog is created and shown on the UI thread. An existing static dialog is
                // reused and is not shown a second time while it is already visible.
                getActivity().runOnUiThread(
                        new Runnable() {
                            public void run() {
                                if (pd == null)
                                    pd = new ProgressDialog(getActivity());
                                if (!pd.isShowing()) {
                                    String showMsg = "Download Certificate...";
                                    if (yamatoVpnProfile.certDownloadMessage != null) {
                                        showMsg = yamatoVpnProfile.certDownloadMessage;
                                    }
                                    pd.setMessage(showMsg);
                                    pd.show();
                                }
                            }
                        }
                );


            } else {
                Log.d(TAG_FRAG, "something else, certificate is exist");
                // A saved IPSec gateway replaces the profile gateway only when cloudType equals
                // VPN_CLOUD_TYPE_IPSEC; setIPSecGatewayRegion is what stores that value.
                String ipSecGateway = PreferenceUtils.getIPSecGateway(getActivity());
                if (ipSecGateway != null) {
                    if (Objects.equals("VPN_CLOUD_TYPE_IPSEC", yamatoVpnProfile.cloudType)) {
                        yamatoVpnProfile.setGateway(ipSecGateway);
                    }
                }

                certHandler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            Log.e(TAG_FRAG, e.toString());
        }
    }

    private boolean isLocalPrivateGetway() {
        boolean result = false;
        try {
            if (yamatoVpnProfile != null && yamatoVpnProfile.getGateway() != null) {
                if (yamatoVpnProfile.getGateway().startsWith("10.") || yamatoVpnProfile.getGateway().startsWith("192.168")) {
                    Log.d(TAG_FRAG, "local gateway");
                    return true;
                } else {
                    Log.d(TAG_FRAG, "public gateway");
                }
            }
        } catch (Exception e) {
            Log.e(TAG_FRAG, e.toString());
            Log.e(TAG_FRAG, e.getMessage());
        }
        Log.d(TAG_FRAG, "result:" + result);
        return result;
    }

    /**
     * Starts a background thread that waits three seconds. If all certificates then exist, it
     * registers with the token and password and sends a one-element product list built from the
     * productType of the static profile, which is read when the thread runs. Failures are only
     * printed.
     */
    private static void updateProductType(final Activity act, final String gateway, final String p12Pwd, final String token) {

        Log.d(TAG_FRAG, "updateProductType!!");
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(3000);

                    if (YamatoCertManager.isAllCertsExistByPkgName(act)) {

                        ArrayList<String> productList = new ArrayList<String>();
                        productList.add(String.valueOf(yamatoVpnProfile.productType));
                        YamatoSSLClientAuthRequest request = YamatoSSLClientAuthRequest.getInstance(act);
                        request.register(token, p12Pwd, gateway, String.valueOf(yamatoVpnProfile.productType));
                        request.updateProductType(productList, gateway, p12Pwd);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * From Android O on, a service started this way must be started with startForegroundService,
     * and the service must then call startForeground.
     */
    public void startWiFiStateManager(Context context) {
        Intent intent = new Intent(context, WiFiStateService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * Stops the WiFi state service whether or not it was started through startWiFiStateManager.
     */
    public void stopWiFiStatepManager(Context context) {
        Intent intent = new Intent(context, WiFiStateService.class);
        context.stopService(intent);
    }


        public void startYamatoTMPWP(Context context) {
            Intent intent = new Intent(context, TmPWPProtectionService.class);
            context.startService(intent);
        }
        public void stopYamatoTMPWP(Context context) {
            Intent intent = new Intent(context, TmPWPProtectionService.class);
            context.stopService(intent);

    }

    public enum VPN_MODE {
        LOCAL,
        CLOUD
    }

    /**
     * VpnService.prepare returns an Intent when the user still has to grant consent and null when
     * consent already exists. In the null case, onActivityResult is called directly so that
     * startCloudVPN runs in both cases. The consent activity is started from the hosting activity,
     * so its result reaches this fragment only if that activity forwards it.
     */
    private void setupCloudTUN () {

        Log.d(TAG_FRAG, "setupCloudTUN");
        try {

            // prepare VPN
            Intent intent = VpnService.prepare(getActivity());
            if (intent != null) {
                Log.d(TAG_FRAG, "act class name: " + getActivity().getClass().getName());
                getActivity().startActivityForResult(intent, VPN_REQ_CLOUD_CODE);
            } else {
                Log.d(TAG_FRAG, "intent == null");
                onActivityResult(VPN_REQ_CLOUD_CODE, Activity.RESULT_OK, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Binds through the action pkgName plus .YAMATO_CLOUD_VPN_SERVICE, made explicit before
     * binding. It returns true when already bound to the same package. Example: if it is bound to
     * package a and called with b, it unbinds a and then binds b.
     */
    private boolean bindCommonService(String pkgName) {
        Log.d(TAG_FRAG, "bindCommonService pkgName: " + pkgName +" bound: "+mIsBound);

        if (mIsBound == true && !pkgName.equals(mBoundPkgName)) {
            Log.d(TAG_FRAG, "bindCommonService auto unbind previous one: " + mBoundPkgName);
            unbindCommonService();
        }

        // already bound to this package counts as success
        boolean bindResult = true;

        if (mIsBound == false) {
            Intent intent = new Intent(pkgName+".YAMATO_CLOUD_VPN_SERVICE");
            intent.putExtra("TYPE", "YamatoCloudVpnFragment");

            Intent eintent = PermissionUtils.createExplicitFromImplicitIntent(getActivity().getApplicationContext(),
                    intent);

            // A true result only means the bind request was accepted; the proxy arrives later in
            // onServiceConnected. BIND_AUTO_CREATE creates the service if it is not already
            // running.
            bindResult = getActivity().getApplicationContext().bindService(eintent, mConnection, Context.BIND_AUTO_CREATE);
            if (bindResult) {
                mIsBound = true;
                mBoundPkgName = pkgName;
            }
        }
        return bindResult;
    }


    /**
     * Does nothing unless a binding is recorded. It unregisters this package's callback before
     * unbinding, then clears both binding fields so the next bindCommonService call binds again.
     */
    private void unbindCommonService() {
        Log.d(TAG_FRAG, "unbindCommonService bound: " + mIsBound+" boundPkg: "+mBoundPkgName);

        if(mConnection != null && mIsBound) {
            if (mRemoteVpnService != null) {
                try {
                    mRemoteVpnService.unregisterCallback(getActivity().getApplicationContext().getPackageName());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            getActivity().getApplicationContext().unbindService(mConnection);
            mIsBound = false;
            mBoundPkgName = "";
        }
    }

    /**
     * On connection, it wraps the binder as the remote interface and registers the state callback
     * under this app's package name. It then tells vpnStateCb the service is ready and sends it
     * state 0.
     */
    protected ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            Log.d(TAG_FRAG, "onServiceConnected (mRemoteVpnService) ");
            mRemoteVpnService = YamatoCloudVPNRemoteService.Stub.asInterface(boundService);
            if (mRemoteVpnService == null)
                return;
            try {
                mRemoteVpnService.registerCallback(getActivity().getApplicationContext().getPackageName(), RemoteTmVpnStateCallback);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }

            if (vpnStateCb != null) {
                vpnStateCb.tmVpnServiceReady(mRemoteVpnService);
                vpnStateCb.vpnServiceStateChange(0);
            } else {
                Log.e(TAG_FRAG, "vpnStateCb is null!!!");
            }

            if (isBindNewVPN) {
                Log.e(TAG_FRAG, "isBindNewVPN : true");
            } else {
                Log.e(TAG_FRAG, "isBindNewVPN : false");
            }
            isBindNewVPN = false;
        }

        // The system calls this when the service's process goes away; clearing the proxy makes
        // callers that check for null skip their remote calls.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG_FRAG, "onServiceDisconnected");
            mRemoteVpnService = null;
        }
    };

    /**
     * The single listener that receives the service-ready event and state values; it is set by
     * registerVPNStateCallback.
     */
    private YamatoCloudVPNStateCb vpnStateCb;


    /**
     * Receives state values from the remote service and does nothing while no vpnStateCb is
     * registered. State 2 runs the bind check again. States 4 and 5 send device feedback when VPN
     * consent already exists. Every state value is then forwarded to vpnStateCb.
     */
    final private TmVPNStateCallback.Stub RemoteTmVpnStateCallback =  new TmVPNStateCallback.Stub() {
        @Override
        public void notifyChange(int stateValue) throws RemoteException {

            Log.d(TAG_FRAG, " >>>> state : "+stateValue);

            if (vpnStateCb != null) {

                if (stateValue == 2) {
                    try {
                        checkProductVPNStatusAndBindTmServ();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (stateValue == 0  ||
                        stateValue == 3) {
                    Log.d(TAG_FRAG, "vpn connected ! start watch dog");
                } else if (stateValue == 5 ||
                        stateValue == 4) {

                    //check if device permitted API ready
                    if (VpnService.prepare(getActivity().getApplicationContext()) == null) {
                        Log.d(TAG_FRAG, "device not support, need to update the shared preference");
                        Log.d(TAG_FRAG, "Cloud mode with permission but VPN fails, it should feedback");
                        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
                        FeedbackUtils feedback = new FeedbackUtils(getActivity().getApplicationContext());
                        feedback.feedbackBlockDevice(PackageChecker.getMyDeviceInfo(true));
                    } else {
                        Log.d(TAG_FRAG, "Cloud mode without permission but VPN fails, it shouldn't feedback");
                    }
                }

                vpnStateCb.vpnServiceStateChange(stateValue);
            }
        }

        @Override
        public void notifyError(int errorValue) throws RemoteException {
        }
    };

    public interface VPNConnectedCallback {
        void isConnected(boolean isConnected);
    }

    /**
     * Reports the connection state synchronously through the callback, but only when a service is
     * bound. When nothing is bound, the callback is never called, and a RemoteException from the
     * query reaches the caller.
     */
    public void isVPNConnected(final VPNConnectedCallback vpnConCb) throws RemoteException {
        if (mRemoteVpnService != null) {
            final boolean isConnected = mRemoteVpnService.isVpnConnected();
            if (vpnConCb != null) {
                vpnConCb.isConnected(isConnected);
            }
        } else {
            Log.e(TAG_FRAG, "remote sericvce is null");
        }



    }


    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG_FRAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG_FRAG, "onResume");

    }

    /**
     * Paired with unbindCommonService in onStop, so the binding follows the fragment's visible
     * lifetime.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG_FRAG, "onStart");

        try {
                checkProductVPNStatusAndBindTmServ();
        } catch (Exception e) {
            e.printStackTrace();
        }

        PermissionUtils.isGrantedVpnRelatedPermissions(getActivity().getApplicationContext());
        PermissionUtils.checkPermission(getActivity().getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
        PermissionUtils.checkSelfPermission(getActivity().getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Unbinding here keeps each start/stop cycle to at most one active binding.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG_FRAG, "onStop");

        unbindCommonService();
    }



    // set enable white list on service side
    public void enableWhiteList(boolean enabled) {
        try {
            mRemoteVpnService.enableWhiteList(enabled);
        }catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns 1 when the profile is null or there is no activity, and 0 otherwise. A return of 0
     * means setup was requested, not that the VPN is connected. The profile is stored before the
     * activity check. The status callback calls setupCloudTUN only when the VPN is not already up.
     */
    public int startYamatoCloudVPNService(YamatoVPNProfile profile) {
        Log.d(TAG_FRAG, ">>>>> startYamatoCloudVPNService");

        if (profile == null) {
            Log.e(TAG_FRAG, "should given vpn gateway");
            return 1;
        }
        vpnMode = VPN_MODE.CLOUD;
        yamatoVpnProfile = profile;
        // A missing vpnName defaults to YAMATO TEST APP, which is later passed to the service as
        // KEY_VPN_NAME.
        yamatoVpnProfile.vpnName = (yamatoVpnProfile.vpnName == null) ? "YAMATO TEST APP" : yamatoVpnProfile.vpnName;

        if (getActivity() == null || getActivity().getApplicationContext() == null)
        {
            Log.e(TAG_FRAG, "getActivity().getApplicationContext() return null");
            return 1;
        }

        YamatoCloudVPN.getStatus(getActivity().getApplicationContext(), new YamatoCloudVPN.VPNCallback() {
            @Override
            public void result(boolean vpnStatus, VpnStateService.State state) {
                Log.e(TAG_FRAG, "vpn:" + vpnStatus);
                if (!vpnStatus)
                    setupCloudTUN();
            }
        });
        return 0;
    }


    /**
     * Follows the same path as startYamatoCloudVPNService; maxUsage and featureCode are not read.
     */
    public int startCloudVpnService(YamatoVPNProfile profile, long maxUsage, int featureCode) {
        Log.d(TAG_FRAG, ">>>>> startCloudVpnService");

        if (profile == null) {
            Log.e(TAG_FRAG, "should given vpn gateway");
            return 1;
        }
        vpnMode = VPN_MODE.CLOUD;
        yamatoVpnProfile = profile;
        yamatoVpnProfile.vpnName = (yamatoVpnProfile.vpnName == null) ? "YAMATO TEST APP" : yamatoVpnProfile.vpnName;

        if (getActivity() == null || getActivity().getApplicationContext() == null)
        {
            Log.e(TAG_FRAG, "getActivity().getApplicationContext() return null");
            return 1;
        }

        YamatoCloudVPN.getStatus(getActivity().getApplicationContext(), new YamatoCloudVPN.VPNCallback() {
            @Override
            public void result(boolean vpnStatus, VpnStateService.State state) {
                Log.e(TAG_FRAG, "vpn:" + vpnStatus);
                if (!vpnStatus)
                    setupCloudTUN();
            }
        });
        return 0;
    }



    /**
     * Receives a list of maps with the keys cloudtype, name and fqdn, or null when the request or
     * parsing fails.
     */
    public interface GatewayListResult {
        public void result(ArrayList<Map<String, String>> result);
    }

    public interface SetServerResult {
        public void result(boolean result);
    }

    public interface OvpnGatewayRegionResult {
        public void result(boolean result);
    }

    public interface SetDCListResult {
        public void result(LinkedHashSet<String> dcList);
    }

    /**
     * Does nothing when no service is bound; remote failures are only printed.
     */
    public void blockApp(String packageName) {
        if (mRemoteVpnService != null) {
            try {
                mRemoteVpnService.blockApp(packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception  e) {
                e.printStackTrace();
            }
        }
    }

    public void unBlockApp(String packageName) {
        if (mRemoteVpnService != null) {
            try {
                mRemoteVpnService.unblockApp(packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception  e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads the client certificate from the files directory, at a path made of the package name
     * followed by the CLIENT_CERT type name. It returns the end of the validity period, or null
     * when the file is missing or cannot be parsed. The gateway-list methods treat null as meaning
     * certificates must be downloaded first.
     */
    public Date certExpirationDate(Context context) {
        try {
            final String pathName = context.getFilesDir().getAbsolutePath() + "/" + context.getPackageName()
                    + YamatoCertManager.CERT_TYPE.CLIENT_CERT;
            try (FileInputStream in = new FileInputStream(pathName)) {
                X509Certificate clientCert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(in);
                return clientCert.getNotAfter();
            }
        } catch (CertificateException | IOException e) {
            return null;
        }
    }

    /**
     * When a client certificate can be read, the worker thread starts at once. Otherwise
     * certificates are downloaded first and the worker starts only when the result code is 0. The
     * callback is called on the worker thread, or on the handler's thread when the download fails.
     */
    public void getOvpnGatewayList(final Context context, final YamatoVPNProfile profile, final GatewayListResult cbResult) {
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    String pw = PreferenceUtils.getCertPwd(context);
                    String pathName = YamatoCertManager.getShareFileName(context, YamatoCertManager.CERT_TYPE.P12_FILE);
                    String account = profile.account;
                    int pt = profile.productType;

                    YamatoBaseSSLRequest request = new YamatoBaseSSLRequest();
                    // The alpha host is the default; the saved development stage switches to the
                    // beta or production host. Example: productType 7 with account abc gives a
                    // path ending in gateway/ovpn/7/abc.
                    String url = "https://profile-alpha.vpn-vendor.example/v3/gateway/ovpn/"+pt+"/"+account;
                    PreferenceUtils.DEVELOPMENT_STAGE ds = PreferenceUtils.getDevelopmentStage(context);
                    switch (ds) {
                        case BETA:
                            url = "https://profile-beta.vpn-vendor.example/v3/gateway/ovpn/"+pt+"/"+account;
                            break;
                        case PRODUCTION:
                            url = "https://profile.vpn-vendor.example/v3/gateway/ovpn/"+pt+"/"+account;
                            break;
                        default:
                            break;
                    }
                    // Authenticates with the shared P12 file and the saved certificate password.
                    // If the request throws, result stays empty and the parsing below ends in a
                    // null callback.
                    result = request.doGetRequest(url, null, pathName, pw);
                    Log.d(TAG_FRAG, result);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                if (cbResult != null) {
                    try {
                        ArrayList<Map<String, String>> gwlist = new ArrayList<>();
                        // Example: a response of {"ovpn":[{"name":"gw1","fqdn":"gw1.host"}]}
                        // produces one map with cloudtype ovpn, name gw1 and fqdn gw1.host.
                        JSONObject myResult = new JSONObject(result);
                        JSONArray myArr = myResult.getJSONArray("ovpn");

                        for (int i = 0; i < myArr.length(); i++) {
                            Map<String, String> gw = new HashMap<>();
                            gw.put("cloudtype", "ovpn");
                            gw.put("name", myArr.getJSONObject(i).getString("name"));
                            gw.put("fqdn", myArr.getJSONObject(i).getString("fqdn"));
                            gwlist.add(gw);
                        }
                        cbResult.result(gwlist);
                    } catch (JSONException e1) {
                        cbResult.result(null);
                    }
                }
            }
        });

        // A null date means there is no readable client certificate, so the request cannot
        // authenticate yet.
        if (certExpirationDate(context) != null) {
            workThread.start();
        } else {
            yamatoVpnProfile = profile;
            yamatoVpnProfile.isMuMode = true;
            yamatoVpnProfile.token = "utifwXmP3iUKG1CQkp5kQChHWJf6sOfJbH8XmSkBum7oWTSPk7nlciER8NQK6l/q4sPO2fGRdG0CDjM00AgtbRUrpG4/+LEYEHvsa52TqBEKpxqiAdlmr2RdgV1jD7l5Axh9L0jP1/oj/YXB3RQtQFuVf79hUY16L6jrspK6RjAli+aFPGCKavo2TvbFSuZPby3SNwAyFg4ZX5Y/PVRqXUNmldOaNhM2IQhC1BQfrrM=";
            yamatoVpnProfile.region = PreferenceUtils.getOvpnGatewayRegion(getActivity());
            YamatoVpnTaskImpl service = new YamatoVpnTaskImpl();
            // Creates and shows a dialog, so this branch must run on the main thread.
            pd = (pd == null) ? new ProgressDialog(getActivity()) : pd;
            if (!pd.isShowing()) {
                String showMsg = "Download Certificate...";
                if (yamatoVpnProfile.certDownloadMessage != null) {
                    showMsg = yamatoVpnProfile.certDownloadMessage;
                }
                pd.setMessage(showMsg);
                pd.show();
            }
            // The anonymous Handler uses the calling thread's looper. The worker thread is started
            // at most once, and only after a download result of 0.
            service.downloadCerts(context, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }

                    if (msg.what == 0) {
                        workThread.start();
                    } else {
                        cbResult.result(null);
                    }
                }
            }, yamatoVpnProfile);
        }
    }

    /**
     * Mirrors getOvpnGatewayList but uses the ipsec path segment and JSON key; the download still
     * takes its region from the saved OpenVPN gateway region.
     */
    public void getIPSecGatewayList(final Context context, final YamatoVPNProfile profile, final GatewayListResult cbResult) {
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    String pw = PreferenceUtils.getCertPwd(context);
                    String pathName = YamatoCertManager.getShareFileName(context, YamatoCertManager.CERT_TYPE.P12_FILE);
                    String account = profile.account;
                    int pt = profile.productType;

                    YamatoBaseSSLRequest request = new YamatoBaseSSLRequest();
                    String url = "https://profile-alpha.vpn-vendor.example/v3/gateway/ipsec/"+pt+"/"+account;
                    PreferenceUtils.DEVELOPMENT_STAGE ds = PreferenceUtils.getDevelopmentStage(context);
                    switch (ds) {
                        case BETA:
                            url = "https://profile-beta.vpn-vendor.example/v3/gateway/ipsec/"+pt+"/"+account;
                            break;
                        case PRODUCTION:
                            url = "https://profile.vpn-vendor.example/v3/gateway/ipsec/"+pt+"/"+account;
                            break;
                        default:
                            break;
                    }
                    result = request.doGetRequest(url, null, pathName, pw);
                    Log.d(TAG_FRAG, result);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                if (cbResult != null) {
                    try {
                        ArrayList<Map<String, String>> gwlist = new ArrayList<>();
                        JSONObject myResult = new JSONObject(result);
                        JSONArray myArr = myResult.getJSONArray("ipsec");

                        for (int i = 0; i < myArr.length(); i++) {
                            Map<String, String> gw = new HashMap<>();
                            gw.put("cloudtype", "ipsec");
                            gw.put("name", myArr.getJSONObject(i).getString("name"));
                            gw.put("fqdn", myArr.getJSONObject(i).getString("fqdn"));
                            gwlist.add(gw);
                        }
                        cbResult.result(gwlist);
                    } catch (JSONException e1) {
                        cbResult.result(null);
                    }
                }
            }
        });

        if (certExpirationDate(context) != null) {
            workThread.start();
        } else {
            yamatoVpnProfile = profile;
            yamatoVpnProfile.isMuMode = true;
            yamatoVpnProfile.token = "utifwXmP3iUKG1CQkp5kQChHWJf6sOfJbH8XmSkBum7oWTSPk7nlciER8NQK6l/q4sPO2fGRdG0CDjM00AgtbRUrpG4/+LEYEHvsa52TqBEKpxqiAdlmr2RdgV1jD7l5Axh9L0jP1/oj/YXB3RQtQFuVf79hUY16L6jrspK6RjAli+aFPGCKavo2TvbFSuZPby3SNwAyFg4ZX5Y/PVRqXUNmldOaNhM2IQhC1BQfrrM=";
            yamatoVpnProfile.region = PreferenceUtils.getOvpnGatewayRegion(getActivity());
            YamatoVpnTaskImpl service = new YamatoVpnTaskImpl();
            pd = (pd == null) ? new ProgressDialog(getActivity()) : pd;
            if (!pd.isShowing()) {
                String showMsg = "Download Certificate...";
                if (yamatoVpnProfile.certDownloadMessage != null) {
                    showMsg = yamatoVpnProfile.certDownloadMessage;
                }
                pd.setMessage(showMsg);
                pd.show();
            }
            service.downloadCerts(context, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }

                    if (msg.what == 0) {
                        workThread.start();
                    } else {
                        cbResult.result(null);
                    }
                }
            }, yamatoVpnProfile);
        }
    }

    /**
     * Stores only the gateway; region is not used. startCloudVPN reads this value back for IPSec
     * profiles that already have certificates.
     */
    public void setIPSecGatewayRegion(final Context context, final String region, final String gateway) {
        PreferenceUtils.setIPSecGateway(context, gateway);
    }

    /**
     * Deletes the client certificate when it expires less than one month from now. Example: a
     * certificate expiring in three weeks is deleted, while one expiring in six weeks is kept. A
     * missing certificate is left alone.
     */
    private void removePersonalVPNCertificateIfNeedUpdate(Context context) {
        Date now = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add(Calendar.MONTH, 1);
        now = c.getTime();
        Date certDate = certExpirationDate(context);
        if (certDate != null && certDate.before(now)) {
            final String pathName = context.getFilesDir().getAbsolutePath() + "/" + context.getPackageName()
                    + YamatoCertManager.CERT_TYPE.CLIENT_CERT;
            File certFile = new File(pathName);
            certFile.delete();
        }
    }

    /**
     * Overwrites the client certificate file with the embedded PEM block, so the next
     * certExpirationDate call and expiry check read that certificate. Write errors are ignored.
     */
    public void fakeExpiredCertificate(Context context) {
        try {
            final String pathName = context.getFilesDir().getAbsolutePath() + "/" + context.getPackageName()
                    + YamatoCertManager.CERT_TYPE.CLIENT_CERT;
            File certFile = new File(pathName);
            // Fake expired data
            String data = "-----BEGIN CERTIFICATE-----\n" +
                    "MIIDZzCCAk+gAwIBAgIUBnUIs1M3xTIu8xUCks4dqhHEB6YwDQYJKoZIhvcNAQEL\n" +
                    "BQAwTjELMAkGA1UEBhMCVFcxHjAcBgNVBAoMFVRyZW5kIE1pY3JvIEluYy4gTHRk\n" +
                    "LjEfMB0GA1UEAwwWQ29uc3VtZXIgTW9iaWxlIFZQTiBDQTAeFw0yMTAxMDQwNjMx\n" +
                    "MjVaFw0yMTAxMDQwNjMxMjVaMGgxCzAJBgNVBAYTAlRXMR4wHAYDVQQKExVUcmVu\n" +
                    "ZCBNaWNybyBJbmMuIEx0ZC4xCjAIBgNVBAsTATQxLTArBgNVBAMTJDRhOWQ4Y2Fm\n" +
                    "LWZhYTgtNGM4YS1iODI5LTk2ZmJlMTk4NmE0MTCCASIwDQYJKoZIhvcNAQEBBQAD\n" +
                    "ggEPADCCAQoCggEBAJfq2LhU2ZM7ccqUq5r1GqtIWlWLYmnQ9lzqQXRp+UVuXkPM\n" +
                    "p3Ewcp8O010x+Dhd9X5Hao77g0PK6JuDOTu4uir0JHAs5Z5z4CSXjelawVNyXyx1\n" +
                    "W6aBap8s2P1oQepJHx8BQA4mhbHI2biyTyEdVUdkcwjI3oZZMeaw2DJXt/8GLtLE\n" +
                    "kkqWbBEWeMM4dk8HgiXzNprJAZ0QPuUQA2jhpzJQC0SPjhRI/FqPmaHY1DkHaHji\n" +
                    "Hl4nHsrQhOIKEq3U3PyD4U/gtxtnXLTp4t823Nw6YtUZvW3MXszjAkG9HPCa7LH+\n" +
                    "gWjvwn5XmVXuF/Eg2Q9tI0b1uKEwGbtX58PZD8sCAwEAAaMjMCEwHwYDVR0jBBgw\n" +
                    "FoAU+nHAPasTri2yW0HfZ6q4RNfFPZUwDQYJKoZIhvcNAQELBQADggEBAHmJQPb9\n" +
                    "SeIJ1/4dWym57+W4hM3PHEMGaYDTEr9GJUa3f3Z42UaSXj8BIS7/fDmu6+dsk93B\n" +
                    "vLm0x5l3Z8S5/v/os6k//B8ydbluNxDS4wSJMnXIXe/RPZVg7vvNZpu/84QaW68j\n" +
                    "ttk92S+LECAaeLZHqA3kfma7+oVfTGySTUb5tpTgvxfKYbxSlLIscf8U/srd8uTj\n" +
                    "hFPdX3Jhrkezqnry8IfegLAV8ClGVS7TpkEY/bcaBXz1rc0I2+959Co7g3nVaohc\n" +
                    "GqQICXGOEkf5/aP8tRj7gkQ9DHofK9Vl+GOJX59/vtKbg1jKJ5BQgJmpeSKVfhj9\n" +
                    "uKgm0+Rs5Wg49/M=\n" +
                    "-----END CERTIFICATE-----";
            FileWriter writer = new FileWriter(certFile);
            writer.write(data);
            writer.flush();
            writer.close();
        } catch  (IOException e) {

        }
    }

    /**
     * Sends a PUT with {"wtp":1} or {"wtp":0} to the feature endpoint for the profile's deviceId,
     * chosen by development stage, on a new thread. It does not download certificates first. The
     * callback runs on that thread.
     */
    public void setWtp(final Context context, final YamatoVPNProfile profile, final boolean wtp, final SetServerResult cbResult) {
        Thread wtpT = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    String pw = PreferenceUtils.getCertPwd(context);
                    String pathName = YamatoCertManager.getShareFileName(context, YamatoCertManager.CERT_TYPE.P12_FILE);
                    String uuid = profile.deviceId;
                    int pt = profile.productType;

                    YamatoBaseSSLRequest request = new YamatoBaseSSLRequest();
                    String url = "https://profile-alpha.vpn-vendor.example/v3/feature/"+pt+"/"+uuid;
                    PreferenceUtils.DEVELOPMENT_STAGE ds = PreferenceUtils.getDevelopmentStage(context);
                    switch (ds) {
                        case BETA:
                            url = "https://profile-beta.vpn-vendor.example/v3/feature/"+pt+"/"+uuid;
                            break;
                        case PRODUCTION:
                            url = "https://profile.vpn-vendor.example/v3/feature/"+pt+"/"+uuid;
                            break;
                        default:
                            break;
                    }
                    if (wtp == true) {
                        result = request.doPutRequest(url, "{\"wtp\":1}", pathName, pw);
                    } else {
                        result = request.doPutRequest(url, "{\"wtp\":0}", pathName, pw);
                    }
                    Log.d(TAG_FRAG, result);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                if (cbResult != null) {
                    try {
                        ArrayList<Map<String, String>> gwlist = new ArrayList<>();
                        JSONObject myResult = new JSONObject(result);
                        String msg = myResult.getString("Message");
                        JSONObject resp = myResult.getJSONObject("Response");

                        // Success requires Message equal to OK and an integer wtp in Response; any
                        // other reply, a parse error or an empty result from a failed request ends
                        // in result(false).
                        if (msg.equals("OK")) {
                            resp.getInt("wtp");
                            cbResult.result(true);
                            return;
                        }
                    } catch (JSONException e1) {

                    }
                    cbResult.result(false);
                }
            }
        });
        wtpT.start();
    }

    public PreferenceUtils.DEVELOPMENT_STAGE getServerDevelopmentStage(final Context context) {
        return PreferenceUtils.getDevelopmentStage(context);
    }

    /**
     * Does nothing when the stage is unchanged. Otherwise it saves the new stage and clears the
     * certificate files through YamatoCertManager.clearAllFiles, so later requests start without
     * the previous stage's files.
     */
    public void setServerDevelopmentStage(final Context context, PreferenceUtils.DEVELOPMENT_STAGE ds) {
        if (PreferenceUtils.getDevelopmentStage(context) == ds) {
            return;
        }

        PreferenceUtils.setDevelopmentStage(context, ds);
        YamatoCertManager.clearAllFiles(context);
    }
}
