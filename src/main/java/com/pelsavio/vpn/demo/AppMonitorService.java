/*
 * Runs a background loop that, every three seconds, looks at the foreground app, the network and
 * the feature flags, and starts or stops the VPN through TmVpnCommService. The feature flags are
 * static booleans, loaded from the FeaturePolicyHelper bitmask in onCreate and switched by
 * numbered APP_COMMAND intents in onStartCommand, which also saves each switch through
 * updateFeatures. onCreate binds VpnStateService to read the tunnel state, registers receivers for
 * connectivity changes and for VPN-connect and secure-app queries, and binds a shared remote VPN
 * service picked from the product database. The first onStartCommand starts a HandlerThread whose
 * CONTINUE messages drive checkApps, then doCheck, then isFitVPNEnvironment, then wakeUpVPN or
 * sleepVPN, and each pass schedules the next. The binder callbacks, the receivers and that thread
 * all share mService, pkgList, currentPkg and currentWifiSsid.
 */
package com.pelsavio.vpn.demo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.dryamato.ActivityStatus;
import com.pelsavio.vpn.dryamato.helper.FeaturePolicyHelper;
import com.pelsavio.vpn.dryamato.utils.FeatureCommandUtils;
import com.pelsavio.vpn.dryamato.wifimanager.SimpleWifiInfo;
import com.pelsavio.vpn.dryamato.wifimanager.YamatoWifiManager;
import com.pelsavio.vpn.global.YamatoVPN;
import com.pelsavio.vpn.service.TmVpnCommService;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.strongswan.android.logic.VpnStateService;

public class AppMonitorService extends Service {
    private static final String TAG = AppMonitorService.class.getSimpleName();

    static final int ATS_START = 0;
    static final int ATS_CONTINUE = 1;

    private FeaturePolicyHelper fph;
    private VpnSqliteAdapter vsa;

    /**
     * Foreground package name, written by checkApps on the AppChecking thread and read by the
     * ACTION_VPN_CONNECT branch of the receiver; it is null until the first check runs.
     */
    private String currentPkg;

    // pkgList -- list of secure applications
    private static volatile ArrayList<String> pkgList = new ArrayList<String>();
    // wifiWhiteList -- WIFI WHITE LIST
    private static ArrayList<SimpleWifiInfo> wifiWhiteList;

    // this list is for ad block, which will be provided from common service
    private static ArrayList<String> pkgAdBlockList = new ArrayList<String>();

    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private CheckCommandReceiver receiver;
    private BroadcastReceiver wifiReceiver;

    /**
     * Values sent as the "TYPE" extra of ACTION_YAMATO_VPN_RESTART_ALERT by sendAlertType, chosen
     * in the ACTION_VPN_CONNECT branch of CheckCommandReceiver.
     */
    public final static int TYPE_ALERT_INSECURE_WIFI   = 0;
    public final static int TYPE_ALERT_SECURE_APP      = 1;
    public final static int TYPE_ALERT_MOBILE 		   = 2;

    /**
     * Each flag mirrors one bit of the FeaturePolicyHelper bitmask: secure app 0x100, insecure
     * wifi 1, white list 0x80, compression 2, ad block 0x10, keep VPN on 0x200, WTP 0x40;
     * isLocalCompatibleFeatureOn is instead derived from bit 4 inside isFitVPNEnvironment.
     */
    public static boolean isSecureAppEnabled = false;
    public static boolean isProtectInsecureWifi = false;
    public static boolean isWifiWhiteList = false;
    public static boolean isDataCompression = false;
    public static boolean isAdBlock = false;
    public static boolean isKeepVPNOn = false;
    public static boolean isLocalCompatibleFeatureOn = false;
    public static boolean isWTP = false;

    /**
     * Guards the one-time creation of the AppChecking thread in onStartCommand, so repeated start
     * commands reuse the running loop.
     */
    private boolean isServiceStarted = false;

    /**
     * Handler message codes: START schedules the first CONTINUE three seconds later, and CONTINUE
     * runs one check, which then reposts CONTINUE itself.
     */
    private static final int START = 0;
    private static final int CONTINUE = 1;
    private static final int STOP = 2;

    /**
     * Null until the first onStartCommand, which is why onDestroy checks it before quitting the
     * looper.
     */
    private Handler handler;

    /**
     * Written only under mServiceLock by the connection callbacks; doCheck copies it into a local
     * once per pass, so a disconnect partway through a pass cannot null it during that pass.
     */
    private VpnStateService mService;
    private final Object mServiceLock = new Object();

    /**
     * The cast to VpnStateService.LocalBinder holds only because VpnStateService is bound in the
     * same process by onCreate.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mServiceLock) {
                mService = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mServiceLock) {
                mService = ((VpnStateService.LocalBinder) service).getService();
            }
            Log.i(TAG, ">>>  start charon thread <<< ");
        }
    };

    /**
     * SSID refreshed on every CONNECTIVITY_ACTION broadcast; it stays null until the first one
     * arrives, and while it is null the white-list test in isFitVPNEnvironment cannot require the
     * VPN.
     */
    private String currentWifiSsid = null;

    private boolean isNeedToUpdate = false;

    // last alert type sent on VPN connect
    int type = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // The helpers are fetched first because the receivers, getFeaturesSet and the check loop
        // all rely on fph and vsa.
        fph = FeaturePolicyHelper.getInstance(getApplicationContext());
        vsa = VpnSqliteAdapter.getInstance(getApplicationContext());
        Intent serviceIntent = new Intent(this, VpnStateService.class);
        // Binding is asynchronous, so mService stays null until onServiceConnected; doCheck copes
        // with that by retrying three seconds later.
        bindService(serviceIntent, mServiceConnection, Service.BIND_AUTO_CREATE);
        // Initialised before the wifi receiver is registered, because that receiver queries
        // YamatoWifiManager.
        YamatoWifiManager.init(getApplicationContext());

        receiver = new CheckCommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_VPN_CONNECT");
        filter.addAction("ACTION_QUERY_SECURE_APP");
        BroadcastReceiverHelper.registerReceiverCompat(this, receiver, filter, false);

        IntentFilter wifi_intent = new IntentFilter();
        wifi_intent.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifi_intent.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifi_intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver listens to three actions, but only CONNECTIVITY_ACTION does any work.
        registerReceiver(wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                	// apply to Connectivity action ONLY
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    Log.d(TAG, "[wifiReceiver][onReceive] receive broadcast event! action = " + intent.getAction());
                    int currType = YamatoWifiManager.getCurrentNetworkType( true);
                    currentWifiSsid = YamatoWifiManager.getCurrentWifiSsid();
                    // 4: mobile network
                    if( currType == 4 ) {
                        Log.d(TAG, "[wifiReceiver][onReceive] ready to enable compression");
                    }
                    else {
                        Log.d(TAG, "[wifiReceiver][onReceive] ready to disable compression");
                    }
                    // update server feature
                    checkFeatureAPIRequest();
                }
            }
        }, wifi_intent);

        // Binding the common service is asynchronous, and the flags are then loaded from the saved
        // bitmask so the first check sees the stored features.
        checkNBindTmService();
        getFeaturesSet();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: clients that bind get no interface.
        return null;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the self-reposting CONTINUE chain, because no further message
        // is handled after that.
        super.onDestroy();
        unregisterReceiver(receiver);
        unregisterReceiver(wifiReceiver);
        unbindService(mServiceConnection);
        if (handler != null) {
            handler.getLooper().quit();
        }
    }

    /**
     * Used by command 100; it clears every static flag and saves an empty bitmask, so
     * getFeaturesSet will also load everything off.
     */
    private void disableAllFeatures() {
        isSecureAppEnabled = false;
        isProtectInsecureWifi = false;
        isWifiWhiteList = false;
        isDataCompression = false;
        isAdBlock = false;
        isLocalCompatibleFeatureOn = false;
        isKeepVPNOn = false;
        isWTP = false;
        fph.setAllFeatures(0);
    }

    /**
     * Each APP_COMMAND sets a static flag and saves the matching bit. For example, command 5 sets
     * isDataCompression and calls updateFeatures(2, true), and command 6 undoes both. Commands 14,
     * 15 and 17 only replace lists, 9 edits pkgList by key, 16 does nothing, and 100 clears
     * everything. A null intent, as in a sticky restart, skips straight to starting the loop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "[onStartCommand]");
        if (intent != null) {
            int command = intent.getIntExtra("APP_COMMAND", -1);
            Log.i(TAG, "[onStartCommand] command:" + command);
            switch(command) {
                case 1:
                    isSecureAppEnabled = true;
                    if(intent.hasExtra("EXTRA_PROTECTED_APP_LIST")) {
                        // The protected list is replaced only when the extra is present; otherwise
                        // the previous list is kept.
                        pkgList = intent.getStringArrayListExtra("EXTRA_PROTECTED_APP_LIST");
                    }
                    updateFeatures(256, true);
                    break;
                case 2:
                    isSecureAppEnabled = false;
                    updateFeatures(256, false);
                    break;
                case 3:
                    isProtectInsecureWifi = true;
                    updateFeatures(1, true);
                    break;
                case 4:
                    isProtectInsecureWifi = false;
                    updateFeatures(1, false);
                    break;
                case 5:
                    isDataCompression = true;
                    updateFeatures(2, true);
                    break;
                case 6:
                    isDataCompression = false;
                    updateFeatures(2, false);
                    break;
                case 7:
                    isAdBlock = true;
                    updateFeatures(16, true);
                    break;
                case 8:
                    isAdBlock = false;
                    updateFeatures(16, false);
                    break;
                case 9:
                    // The key goes through predefineMap, for example "google" becomes
                    // "com.android.vending". The contains checks prevent duplicates and make
                    // repeats do nothing. Each edit builds a new list and then swaps the volatile
                    // reference, so threads reading pkgList never see a half-modified list.
                    String key = intent.getStringExtra("pkgKey");
                    boolean enalbe = intent.getBooleanExtra("enable", true);
                    if( !enalbe && pkgList.contains(predefineMap.get(key)) ) {
                        ArrayList<String> list = new ArrayList<String>(pkgList);
                        list.remove(predefineMap.get(key));
                        pkgList = list;
                    }
                    else if( enalbe && !pkgList.contains(predefineMap.get(key)) ) {
                        ArrayList<String> list = new ArrayList<String>(pkgList);
                        list.add(predefineMap.get(key));
                        pkgList = list;
                    }
                    break;
                case 10:
                    isKeepVPNOn = true;
                    updateFeatures(512, true);
                    break;
                case 11:
                    isKeepVPNOn = false;
                    updateFeatures(512, false);
                    break;
                case 12:
                    isWifiWhiteList = true;
                    if(intent.hasExtra("EXTRA_WIFI_WHITELIST")){
                        wifiWhiteList = intent.getParcelableArrayListExtra("EXTRA_WIFI_WHITELIST");
                    }
                    updateFeatures(128, true);
                    break;
                case 13:
                    isWifiWhiteList = false;
                    updateFeatures(128, false);
                    break;
                case 14:
                    // Replaces the white list without touching isWifiWhiteList; if the extra is
                    // absent the list becomes null, which the white-list test treats as an empty
                    // list.
                    wifiWhiteList = intent.getParcelableArrayListExtra("EXTRA_WIFI_WHITELIST");
                    break;
                case 15:
                    // Unlike command 1, this replaces the list even when the extra is absent.
                    pkgList= intent.getStringArrayListExtra("EXTRA_PROTECTED_APP_LIST");
                    break;
                case 16:
                    break;
                case 17:
                    // for ad block control flow Only
                    pkgAdBlockList = intent.getStringArrayListExtra("EXTRA_PROTECTED_ADBLOCK_APP_LIST");
                    break;
                case 18:
                    isWTP = true;
                    updateFeatures(64, true);
                    break;
                case 19:
                    isWTP = false;
                    updateFeatures(64, false);
                    break;
                case 100:
                    disableAllFeatures(); 
                    break;
                default:
                    Log.w(TAG, "[onStartCommand] unhandle command: " + command);
                    break;
            }
        }
        // Only the first start creates the thread and handler; later commands just update flags,
        // which the running loop picks up on its next pass.
        if(!isServiceStarted ) {
            isServiceStarted = true;
            HandlerThread t = new HandlerThread("AppChecking");
            t.start();
            // Handling messages on the AppChecking thread keeps the database, activity and network
            // queries of each check off the main thread.
            handler = new Handler(t.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch(msg.what) {
                        case START:
                            isServiceStarted = true;
                            // The first check runs three seconds after start; after that, doCheck
                            // keeps the three-second rhythm.
                            sendEmptyMessageDelayed(CONTINUE, 3000);

                            break;
                        case CONTINUE:
                            Log.e(TAG, "AppChecking Continue");
                            checkApps();
                            break;
                        case STOP:
                            break;
                    }
                }
            };
            handler.sendEmptyMessage(START);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Asks the bound remote service whether a feature code is enabled; only a positive reply
     * counts. It returns false while the service is unbound, and also after a RemoteException,
     * because ret stays 0.
     */
    private boolean getFeatures(int code) {
        Log.i(TAG, "getFeatures ("+code+")");
        if (mRemoteVpnService == null) 
            return false;
        int ret = 0;
        try {
            ret = mRemoteVpnService.getIsFeatureEnable(code);
        } catch (RemoteException ignored) {
            ignored.printStackTrace();
            Log.e(TAG, ignored.toString());
        }
        return (ret > 0);
    }

    /**
     * Saves one bit only; the caller sets the matching static flag itself. For example,
     * updateFeatures(256, true) sets the secure-app bit 0x100.
     */
    private void updateFeatures(int code, boolean enable) {
        Log.i(TAG, "updateFeatures ("+code+","+enable+")");
        FeaturePolicyHelper.getInstance(getApplicationContext()).setFeatures(code,enable);
    }

    /**
     * Decodes the saved bitmask into the static flags. For example, fet = 0x111 enables secure app
     * (0x100), ad block (0x10) and insecure-wifi protection (1) and clears the rest. Bit 4 is not
     * decoded here. On an exception, the flags assigned before it keep their new values.
     */
    private void getFeaturesSet() {
        try {
            int fet = fph.getAllFeatures(); 
            Log.d(TAG, "total Features:" + fet);
            isSecureAppEnabled = (fet & 0x100) != 0;
            isProtectInsecureWifi = (fet & 1) != 0;
            isWifiWhiteList = (fet & 0x80) != 0;
            isDataCompression = (fet & 2) != 0;
            isAdBlock = (fet & 0x10) != 0;
            isKeepVPNOn = (fet & 0x200) != 0;
            isWTP = (fet & 0x40) != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True while AlertActivity is in the foreground; isFitVPNEnvironment then treats the VPN as
     * needed, so it is not stopped under an open alert.
     */
    private boolean isPopupAlert() {
        final String CommonService = "com.pelsavio.vpn.demo.AlertActivity";
        String activity =  ActivityStatus.getCurrentForegroundActivity(getApplicationContext());
        if (activity != null && activity.equals(CommonService)) {
            return true;
        }

        return false;
    }

    /**
     * Refreshes currentPkg before every decision, so the receiver's alert choice sees the app from
     * the latest pass.
     */
    private void checkApps() {
        currentPkg = ActivityStatus.getCurrentForegroundApp(getApplicationContext());
        doCheck();
    }

    /**
     * Acts on the tunnel state. When it is DISABLED, the VPN is started if isFitVPNEnvironment and
     * the network allow it. In any state other than DISCONNECTING, it is stopped unless both still
     * hold. While DISCONNECTING, the pass only waits. Every path reposts CONTINUE, so the loop
     * lasts until onDestroy quits the looper.
     */
    private void doCheck(){
        VpnStateService service = mService;
        if (service == null) {
            Log.e(TAG, "mService is null");
            handler.sendEmptyMessageDelayed(CONTINUE, 3000);
            return ;
        }
        VpnStateService.State state = service.getState();
        Log.d(TAG, "getState: "+state);
        // need start VPN service & turn on VPN
        if (VpnStateService.State.DISABLED == state) {
            if ((isFitVPNEnvironment(currentPkg) && isNetworkAvailable())) {
                wakeUpVPN();
            } else {
                Log.d(TAG,"network type:"+YamatoWifiManager.getCurrentNetworkType(false)+" , isDataSaving:"+isDataCompression+" , isWTP:"+isWTP);
                Log.d(TAG,"(avoid start VPN) not meet criteria");
            }
        } else if (VpnStateService.State.DISCONNECTING != state) {
            if (isFitVPNEnvironment(currentPkg) && isNetworkAvailable()) {
                Log.d(TAG,"(avoid stop VPN) not meet criteria, Network is available");
            } else {
                sleepVPN();
            }
        } else {
            Log.d(TAG,"Unknown status");
        }

        handler.sendEmptyMessageDelayed(CONTINUE, 3000);
    }

    private boolean isNetworkAvailable() {
        // Only network type 1 counts as no network, so any other value, including one not handled
        // elsewhere, counts as available. This local type shadows the alert-type field.
        int type = YamatoWifiManager.getCurrentNetworkType(false);
        boolean isAvailable = true;
        // 1: no network
        if (1 == type) {
            isAvailable = false;
        }
        Log.d(TAG, "Network is available:" + isAvailable);
        return isAvailable;
    }

    /**
     * Handles two actions: ACTION_VPN_CONNECT, which picks an alert type, and
     * ACTION_QUERY_SECURE_APP, which reports the state of the predefined keys.
     */
    private class CheckCommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            Log.e(TAG,"onReceive");

            if (intent == null) {

                return;
            }


            String action = intent.getAction();
            if (action == null) {
                return;
            }
            Log.e(TAG, "Action:" + action);
            // The checks run in priority order: compression first, then a protected app on
            // insecure wifi, then a protected app, then insecure wifi alone. For example, with
            // compression off and a protected foreground app on network type 3, the receiver sends
            // TYPE_ALERT_INSECURE_WIFI (0). When no case matches, it sends no broadcast and leaves
            // the type field unchanged.
            if (action.equals("ACTION_VPN_CONNECT")) {
                Log.e(TAG, "==== VPN connect and broadcast====");

                    // 3: insecure wifi
                    if(isDataCompression){
                        Log.e(TAG,"data comp");
                        type = TYPE_ALERT_MOBILE;
                    } else if(pkgList.contains(currentPkg) && YamatoWifiManager.getCurrentNetworkType(false) == 3){
                        Log.e(TAG,"insecure wifi");
                        type = TYPE_ALERT_INSECURE_WIFI;
                    } else if (pkgList.contains(currentPkg)){
                        Log.e(TAG,"secure app");
                        type = TYPE_ALERT_SECURE_APP;
                    } else if (YamatoWifiManager.getCurrentNetworkType(false) == 3){
                        Log.e(TAG,"insecure wifi");
                        type = TYPE_ALERT_INSECURE_WIFI;
                    } else {
                        return;
                    }
                    sendAlertType(type);
            }
            else if(action.equals("ACTION_QUERY_SECURE_APP")) {
                Log.e(TAG, "receive action:ACTION_QUERY_SECURE_APP");
                boolean isGoogleOn = pkgList.contains(predefineMap.get("google"));
                boolean isBankOn = pkgList.contains(predefineMap.get("bank"));
                Intent in = new Intent();
                in.setAction("ACTION_SECURE_APP_RESULT");
                in.putExtra("google",isGoogleOn);
                in.putExtra("bank",isBankOn);
                sendBroadcast(in);
            }
        }
    }

    private void checkFeatureAPIRequest() {
        // Called on the main thread from the connectivity receiver.
        FeatureCommandUtils.updateServerFeatures(getApplicationContext());
    }

    /**
     * Decides whether the VPN is needed for the given foreground package, and first updates the
     * local-compatible latch. Scanning the product list sets isTmmsOn when any enabled product
     * name contains "tmms".
     */
    private boolean isFitVPNEnvironment(String pkg) {
        int fet = fph.getAllFeatures(); 
        boolean isTmmsOn = false;
        for(VpnSqliteAdapter.ProductInfo info : vsa.getProductList()) {
            if(info.productName.contains("tmms") && info.isEnable) {
                isTmmsOn = true;
                break;
            }
        }
        // feature bit 4: local compatible
        if (!isLocalCompatibleFeatureOn) {
            // The latch turns on only when bit 4 is set and such a product is enabled.
            if ((fet & 4) > 0 && isTmmsOn) {
                Log.d(TAG, " set isKeep on");
                isLocalCompatibleFeatureOn = true;
            } else {
                Log.d(TAG, " isTmmsOn:"+isTmmsOn+", feature:"+(fet & 4));
            }
        } else if(fph.isCloudModeHost() && ((fet & 4) < 1 && !isTmmsOn)) {
            Log.d(TAG, " set isKeep off");
            isLocalCompatibleFeatureOn = false;
        }
        Log.d(TAG, " isTmmsOn:"+isTmmsOn+", feature:"+(fet & 4));
        // The network type is read once, so every test below uses the same value.
        int mCurrentNetworkType = YamatoWifiManager.getCurrentNetworkType(false);
        boolean result = pkgList.contains(pkg);
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        Log.e(TAG, "result:" + result + " currPkg:" + pkg);
        Log.e(TAG, ">>>>> isKeepVPNOn:"+ isKeepVPNOn);
        Log.e(TAG, ">>>>> isSecureAppEnabled:" + isSecureAppEnabled);
        Log.e(TAG, ">>>>> isProtectInsecureWifi:" + isProtectInsecureWifi);
        Log.e(TAG, ">>>>> isWifiWhiteList:" + isWifiWhiteList);
        Log.e(TAG,">>>>> isAdBlock:"+isAdBlock);
        Log.e(TAG, ">>>>> isDataCompression:" + isDataCompression);
        Log.e(TAG, ">>>>> isWTP:" + isWTP);
        Log.e(TAG, ">>>>> isLocalCompatibleFeature:"+ isLocalCompatibleFeatureOn);
        Log.e(TAG, ">>>>> mCurrentNetworkType:" + mCurrentNetworkType);


        // network type 3: insecure wifi, 4: mobile
        if ( !(isLocalCompatibleFeatureOn || isKeepVPNOn) &&
                (!(isAdBlock && pkgAdBlockList != null && pkgAdBlockList.contains(pkg))) &&
                (!(isSecureAppEnabled && pkgList != null && pkgList.contains(pkg)) &&
                        !(isProtectInsecureWifi && mCurrentNetworkType == 3) &&
                        // a current wifi missing from the white list needs the VPN
                        !(isWifiWhiteList && currentWifiSsid != null && (wifiWhiteList == null || !wifiWhiteList.contains(new SimpleWifiInfo(currentWifiSsid, null)))) &&
                        !isPopupAlert() &&
                        !isWTP &&
                        !(isDataCompression && (mCurrentNetworkType == 4
                                        || PreferenceUtils.getCompress(this)))
                )) {

            // Reached only when no reason holds. The reasons are: the latch or keep-VPN-on is set,
            // an ad-block app or a protected app is in the foreground, or insecure-wifi protection
            // is on with type 3. Others are a current SSID missing from an active white list
            // (matched by SimpleWifiInfo equality with an SSID-only probe), the alert popup being
            // shown, WTP being on, or compression with mobile type 4 or the compress preference.
            Log.d(TAG, "[isFitVPNEnvironment] return false (foreground pkg: "+pkg+", mCurrentNetworkType: "+mCurrentNetworkType+")");
            return false;
        }

        // A single reason is enough. For example, with the white list on and the current SSID
        // absent from it, the method returns true even with every other flag off.
        Log.d(TAG, "[isFitVPNEnvironment] return true (foreground pkg: "+pkg+", mCurrentNetworkType: "+mCurrentNetworkType+")");
        return true;
    }


    /**
     * start or restart Yamato service
     */
    private void wakeUpVPN() {

        // VPN_COMMAND 2 carries the saved gateway. The service is started only when at least one
        // feature flag is set, so when the popup alone makes isFitVPNEnvironment true with all
        // flags off, nothing starts.
        Log.d(TAG, "wakeup");
        Intent intent = new Intent(getApplicationContext(), TmVpnCommService.class);
        Bundle bun = new Bundle();
        bun.putInt("VPN_COMMAND", 2);
        bun.putString("KEY_VPN_GATEWAY" , PreferenceUtils.getCurrentVPNGateway(getApplicationContext()));
        intent.putExtras(bun);
        if (isLocalCompatibleFeatureOn || isKeepVPNOn || isSecureAppEnabled || isProtectInsecureWifi || isWifiWhiteList || isAdBlock || isDataCompression || isWTP) {
            Log.e(TAG, "start VPN service.....");
            getApplicationContext().startService(intent);
        }
    }

    /**
     * Stop Yamato service vpn
     *
     */
    private void sleepVPN() {
        // VPN_COMMAND 3 with start mode 0, sent whenever doCheck finds no reason for the VPN and
        // the state is neither DISABLED nor DISCONNECTING.
        Log.d(TAG, "sleep");
        Intent intent = new Intent(getApplicationContext(), TmVpnCommService.class);
        Bundle bun = new Bundle();
        bun.putInt("VPN_COMMAND", 3);
        bun.putInt("KEY_DYYAMATO_START_VPN_MODE", 0);
        intent.putExtras(bun);
        getApplicationContext().startService(intent);
    }

    // The protected apps' keys (ProtectedAppsActivity) and their packages.
    private static HashMap<String,String> predefineMap = new HashMap<String,String>();
    static {
        predefineMap.put("google", "com.android.vending");
        predefineMap.put("bank", "com.cathaybk.mymobibank.android");
    }

    /**
     * The type comes from the ACTION_VPN_CONNECT branch and is one of the TYPE_ALERT_* values.
     */
    private void sendAlertType(int type) {
        Log.e(TAG, "sendAlertMsgType: "+type);
        Intent intent = new Intent();
        intent.setAction("ACTION_YAMATO_VPN_RESTART_ALERT");
        intent.putExtra("TYPE", type);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts a compression ratio as a float "ratio" extra under ACTION_IMAGE_COMPRESS_RESULT.
     */
    private void updateRatio2UI(float ratio) {
        Log.e(TAG, "updateRatio2UI with ratio : "+ratio);
        Intent intent = new Intent();
        intent.setAction("ACTION_IMAGE_COMPRESS_RESULT");
        intent.putExtra("ratio",ratio);
        sendBroadcast(intent);
    }

    /**
     * Together with mBoundPkgName, tracks the single common-service binding that mConnection
     * represents.
     */
    protected boolean mIsBound = false;

    /**
     * Binds the common service of the given package, unbinding a
     * previously bound one of another package first.
     *
     * @param pkgName
     *            of remote service to bind
     * @return {@code true} if bound, else returns {@code false}
     */
    private String mBoundPkgName = "";
    /**
     * If this package is already bound, the method returns true without binding again. If another
     * package is bound, that one is unbound first; for example, moving from package A to package B
     * unbinds A and then binds B. The intent targets TmVpnCommService's class name inside pkgName.
     * A failed bind leaves mIsBound false and returns false.
     */
    private boolean bindCommonService(String pkgName) {
        Log.d(TAG, "bindCommonService pkgName: "+pkgName+" bound: "+mIsBound);
        boolean ret = true;

        if (mIsBound && !pkgName.equals(mBoundPkgName)) {
            Log.d(TAG, "bindCommonService auto unbind previous one: " + mBoundPkgName);
            unbindCommonService();
        }

        if (!mIsBound) {
            // Build intent and bind the service
            final Intent intent = new Intent(pkgName + ".SHARE_COMMON_SERVICE");
            intent.setComponent(new ComponentName(pkgName, TmVpnCommService.class.getName()));
            ret = getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            if (ret) {
                mIsBound = true;
                mBoundPkgName = pkgName;
            }
        } 
        
        return ret;
    }

    /**
     * Static, so getFeatures sees whichever connection set it last; mConnection resets it to null
     * on disconnect.
     */
    protected static IRemoteTmVPNService mRemoteVpnService = null;
    protected ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mRemoteVpnService = IRemoteTmVPNService.Stub.asInterface(service);
            if(mRemoteVpnService == null)
                return;
            if(isNeedToUpdate) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mRemoteVpnService = null;
        }
    };

    /**
     * Unbinds communication service.
     */
    private void unbindCommonService() {

        Log.d(TAG, "unbindCommonService bound: "+mIsBound+" boundPkg: "+mBoundPkgName);

        // unbinding from common service
        // we will mark it as unbounded,
        // if user unbind it.
        if (mConnection != null && mIsBound) {
            // Resets the name to empty so the next bindCommonService performs a fresh bind for any
            // package; when nothing is bound, the whole call does nothing.
            getApplicationContext().unbindService(mConnection);
            mIsBound = false;
            mBoundPkgName = "";
        }
    }

    /**
     * The owner, the owner's product info and the in-use flag are read when the callback object is
     * built, before getStatus runs. If there is a cloud VPN host, a product in use and a known
     * owner, the method binds this package when the owner is not in cloud mode, and the owner's
     * package otherwise. In every other case, or when that bind fails, it starts the local
     * TmVpnCommService and binds this package.
     */
    private void checkNBindTmService() {
        YamatoVPN.getStatus(getApplicationContext(), new YamatoVPN.VPNCallback() {

            // Stays false when the cloud-host branch is skipped, which routes control to the local
            // fallback.
            boolean result = false;

            final VpnSqliteAdapter vsa = VpnSqliteAdapter.getInstance( getApplicationContext());
            // for new version vpn should be assign by product database
            final VpnSqliteAdapter.ProductInfo pinfo = vsa.getVPNOwner();

            final boolean isAnyProductOn = vsa.isAnyProductInUse();

            @Override
            public void result(boolean isCloudVpnHost, boolean isSameVpnHost) {
                if(isCloudVpnHost && isAnyProductOn && pinfo != null) {
                    String bindPkg = pinfo.productName;
                    if (!pinfo.isCloudMode) {
                        // enabled by new vpn service, we should attach
                        bindPkg = getApplicationContext().getPackageName();
                        Log.e(TAG, "bind new cloud vpn pkgname: " + bindPkg);
                        result = bindCommonService(bindPkg);
                    } else {
                        Log.e(TAG, "bind existing vpn pkgname: " + pinfo.productName);
                        result = bindCommonService(bindPkg);
                    }
                }
                if (!result) {
                    Log.e(TAG, "no vpn host or switch new version ");
                    Intent startVPN = new Intent(getApplicationContext(), TmVpnCommService.class);
                    startVPN.setPackage(getApplicationContext().getPackageName());
                    startService(startVPN);
                    String bindPkg = getApplicationContext().getPackageName();
                    bindCommonService(bindPkg);
                }
            }
        });
    }
    /**
     * check VPN Host or not.
     *
     * @return {@code true} if so, else returns {@code false}
     * */
    private boolean isVpnHost() {
        // True when no owner is recorded or the owner is this package. If reading the owner
        // throws, pinfo stays null and the result stays false.
        boolean isVPNHost = false;
        VpnSqliteAdapter.ProductInfo pinfo = null;
        try {
            pinfo = VpnSqliteAdapter.getInstance(getApplicationContext()).getVPNOwner();
            if (pinfo == null)
                isVPNHost = true;
            else
                isVPNHost = pinfo.productName.equals(getApplicationContext().getPackageName());

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pinfo == null) {
            Log.d(TAG, "isVpnHost:" + isVPNHost + " (host doesn't exist, should host by itself.)");
        } else {
            Log.d(TAG,"isVpnHost:"+isVPNHost+" host pkg :"+pinfo.productName+", appmonitor pkg:"+getApplication().getPackageName());
        }
        return isVPNHost;
    }
}
