/*
 * Coordinates one shared VPN for several co-installed products: its AIDL binder lets each product
 * register callbacks, record enabled state and cloud feature bits in VpnSqliteAdapter, and report
 * tunnel connects and disconnects. Starting a tunnel means bringing up an NginxService proxy and
 * then sending a numbered command to CharonVpnService, with command 1 for local mode, 2 for cloud
 * mode and 3 for stop. Connection state lives in isVPNConnected, set only by setVpnConnect. Every
 * state change goes out both as a broadcast and to each callback registered per package. While
 * connected, four HandlerThread pollers watch proxy or hotspot use, the trusted root certificate,
 * storage permission and DB state, and each may stop the tunnel or reload nginx. Binder threads,
 * the main thread and the poller threads all read and write the same fields without a common lock.
 */
package com.pelsavio.vpn.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.pelsavio.proxy.nginx.NginxConfigureTask;
import com.pelsavio.proxy.nginx.NginxEventListener;
import com.pelsavio.proxy.nginx.NginxService;
import com.pelsavio.tmmssuite.gpblocker.PlugTmmsJni;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVPNServiceCallback;
import com.pelsavio.vpn.common.TmVPNStateCallback;
import com.pelsavio.vpn.common.TmVPNVersionInfo;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.demo.AppMonitorService;
import com.pelsavio.vpn.demo.datausage.PackagePolicyService;
import com.pelsavio.vpn.dryamato.helper.FeatureAPIHelper;
import com.pelsavio.vpn.dryamato.helper.FeatureGatherer;
import com.pelsavio.vpn.dryamato.helper.FeaturePolicyHelper;
import com.pelsavio.vpn.dryamato.helper.ProductsGatherer;
import com.pelsavio.vpn.dryamato.service.TrafficDataService;
import com.pelsavio.vpn.error.PackageChecker;
import com.pelsavio.vpn.global.DBStateManager;
import com.pelsavio.vpn.mup.MUPAccount;
import com.pelsavio.vpn.providers.ProviderManager;
import com.pelsavio.vpn.providers.policy.PolicyProvider;
import com.pelsavio.vpn.utils.FeedbackUtils;
import com.pelsavio.vpn.utils.PermissionUtils;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.vpn.utils.ProxyUtils;
import com.pelsavio.vpn.utils.TMHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.strongswan.android.logic.CharonVpnService;

public class TmVpnCommService extends Service {

    private static final String TAG = "TmVpnCommService";
    public static final String VPN_VERSION_NO = "VPN_VERSION_NO";
    public static final String PKG_NAME = "PKG_NAME";
    // Signature permission (manifest) that a sender of the module's command broadcasts must hold.
    public static final String VPN_COMMAND_PERMISSION = "com.pelsavio.vpn.permission.COMMAND";
    /**
     * Keyed by the caller's class name and static, so every instance of this service in the
     * process shares it. register adds an entry and switchVpnService removes one, both while
     * locked on the map itself; registering again with the same key replaces the old listener.
     */
    private static HashMap<String , TmVPNServiceCallback> listenerMap = new HashMap<String , TmVPNServiceCallback>();
    /**
     * Holds one state callback per package name. The map is already synchronized, but the code
     * still locks it explicitly for remove-then-put and for taking a snapshot before callbacks are
     * invoked.
     */
    private final  Map<String , TmVPNStateCallback> mListeners =
            Collections.synchronizedMap(new HashMap<String , TmVPNStateCallback>());

    private CommandBroadcastRecevier recv;
    private NginxService mNginxServce;
    private VpnSqliteAdapter adapter;
    /**
     * Starts as CLOUD and is changed only by onStartCommand commands 1 and 2. It decides the mode
     * flag that stopCharonVPNService sends, whether a missing certificate stops the tunnel, and
     * whether startNginx also starts the traffic and policy services.
     */
    private VPN_MODE vpnMode = VPN_MODE.CLOUD;
    private String token;
    private String maxQuota;
    private String vpnName;
    private String vpnGateway;
    private String vpnCertP12Pwd;
    /**
     * Static, so the owner set through the binder outlives a single service instance within the
     * same process.
     */
    private  static String vpnServOwner;
    private int vpnProductCode;
    private int appMonitorFeaturesCode = 0;
    /**
     * Written only by setVpnConnect on a binder thread; the pollers read it from their own threads
     * without locking.
     */
    public boolean isVPNConnected = false;

    private HandlerThread checkVpnConnectivityHandlerThread;
    private Handler checkVpnConnectivityHandler;

    private HandlerThread checkTrustedCertHandlerThread;
    private Handler checkTrustedCertHandler;

    private HandlerThread checkPermissionHandlerThread;
    private Handler checkPermissionHandler;

    private HandlerThread checkDBStateHandlerThread;
    private Handler checkDBStateHandler;

    /**
     * The four sets of message codes reuse the same values. They cannot collide because each set
     * is handled by its own Handler on its own HandlerThread.
     */
    static final int START = 0, CONTINUE_CHECK = 1, STOP = 3;

    static final int START_CA = 0, CONTINUE_CHECK_CA = 1, STOP_CA = 3;

    static final int START_PERMISSION = 0, CONTINUE_CHECK_PERMISSION = 1, STOP_PERMISSION = 3;

    static final int START_DBRESET = 0, CONTINUE_CHECK_DBRESET = 1, STOP_DBRESET = 3;

    /**
     * Edge-detection pair for the proxy check. isProxyEnable is the proxy or hotspot state at the
     * last decision, and isProxyNotifySent == false means a change was seen but not yet acted on.
     * Both start so that nothing happens until a proxy first appears: then current true differs
     * from false, the pending flag clears, the tunnel is stopped and the flag is set again.
     */
    boolean isProxyEnable = false;
    boolean isProxyNotifySent = true;
    boolean currentProxyEnable = false;

    /**
     * Same edge-detection scheme as the proxy flags, applied to the root certificate being missing
     * from the trusted store.
     */
    boolean isCertMissing = false;
    boolean isCertMissingNotifySent = true;
    boolean currentCertMissing = false;

    /**
     * isStoppedByPermssionDeny ensures the stop-and-notify on a denied storage permission happens
     * once, not every minute.
     */
    boolean isPermssionGranted = true;
    boolean isStoppedByPermssionDeny = false;

    public enum VPN_MODE{
        CLOUD,
        LOCAL
    }

    public class LocalBinder extends Binder {
        public TmVpnCommService getService() {
            return TmVpnCommService.this;
        }
    }

    /**
     * Stub methods run on binder threads, so they touch the same fields as the pollers and the
     * broadcast receiver, with no locking beyond the two listener maps.
     */
    private final IRemoteTmVPNService.Stub mVpnServiceBinder = new IRemoteTmVPNService.Stub() {

        // Kept only in this stub's memory; a new service instance reports 0 until updateVersion is
        // called again.
        public int GLOBAL_VAR = 0;

        @Override
        public int getLatestVersion() throws RemoteException {
            return GLOBAL_VAR;
        }

        @Override
        public void updateVersion(int vpnVersoin) throws RemoteException {
            GLOBAL_VAR = vpnVersoin;
        }


        @Override
        public void stopVpn() throws RemoteException {
            stopSelf();
        }

        @Override
        public void updateTmVPNVersionInfo(TmVPNVersionInfo pinfo) throws RemoteException {
        }

        @Override
        public void switchVpnService(final String currClsName) throws RemoteException {
            // stopSelf only asks the framework to stop the service, so the listener removal and
            // logging below still run in this call.
            stopSelf();
            synchronized (listenerMap) {
                listenerMap.remove(currClsName);
            }
            Log.e("TmVpnCommService" , "switchVpnService curr :" + currClsName);
            Log.e("TmVpnCommService" , "listenerMap size: " + listenerMap.size());
        }

        @Override
        public String getCurrentVpnServiceOwner() throws RemoteException {
            return vpnServOwner;
        }

        @Override
        public void setVpnServiceOwner(String newOwner) throws RemoteException {
            // Effectively a plain assignment: the comparison only skips writing an equal value,
            // and a null current owner always takes newOwner.
            if(vpnServOwner == null || !vpnServOwner.equals(newOwner))
                vpnServOwner = newOwner;
        }

        @Override
        public String getTmCommVersionInfo(String pkgName) throws RemoteException {
            Log.e(TAG , "getTmCommVersionInfo:" + pkgName);
            String version = "";
            // Looks up the stored version row for the package; when there is no row the method
            // returns the empty string, not null.
            TmVPNVersionInfo info = adapter.getVersionInfoFromDb(pkgName);
            Log.e(TAG , "db read version:" + info);
            if(info != null){
                version = info.getVersion();
            }
            return version;
        }

        @Override
        public void register(String clsName, TmVPNServiceCallback listener) throws RemoteException {
            // Locked on the same static map that switchVpnService locks; the size logged
            // afterwards is read outside the lock.
            synchronized (listenerMap) {
                listenerMap.put(clsName , listener);
            }
            Log.e("CommonVpn" , "register (key size:" + listenerMap.size() + ")");
            Log.e("CommonVpn" , "register (listener : " + listener + ")");
        }

        @Override
        public void enableProductVPN(String pkgName, boolean isEnabled, String version) throws RemoteException {
            Log.i("co-exist[TMVPN]" , "enableProductVPN:" + pkgName + ", isEnable:" + String.valueOf(isEnabled));
            // Uses the singleton adapter fetched by local name, which shadows the field of the
            // same name; both come from VpnSqliteAdapter.getInstance.
            VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(getApplicationContext());
            adapter.setEnableProduct2DB(pkgName , isEnabled , version);
            ArrayList<VpnSqliteAdapter.ProductInfo> pinfoList = adapter.getProductList();
            // The product table is only logged here; an empty or null list just logs an error and
            // the method carries on.
            if(pinfoList != null && pinfoList.size() > 0){
                Log.d(TAG, "**********************************************************************************");
                Iterator<VpnSqliteAdapter.ProductInfo> it = pinfoList.iterator();
                while(it.hasNext()){
                    VpnSqliteAdapter.ProductInfo pinfo = it.next();
                    Log.d(TAG, "product: " + pinfo.productName + "    isEnabled:" + pinfo.isEnable + "   version:" + pinfo.version);
                }
                Log.d(TAG, "**********************************************************************************");
            }
            else{
                Log.e("co-exist[TMVPN]" , "pinfolist is null or size <0");
            }

            // Matching is case-insensitive. A package containing "tmms" sets cloud feature bit 4
            // and one containing "directpass" sets bit 8, on enable and clear on disable. A name
            // containing both would set both bits.
            if(pkgName.toLowerCase().contains("tmms"))
                 setCloudFeature(4 , isEnabled);

            if(pkgName.toLowerCase().contains("directpass"))
                setCloudFeature(8, isEnabled);

            FeaturePolicyHelper helper = FeaturePolicyHelper.getInstance(getApplicationContext());
            // Only enabling can switch. The first branch fires when isNeedSwitchOwner finds this
            // package is the top-version product and its version differs from the current owner's.
            // The second fires when this app is a cloud-mode host that conflicts with its own
            // package. Both send stop command 3 with NEW_VPN true.
            if(isEnabled && isNeedSwitchOwner(pkgName,version )) {
                changeVPNService(true);
            }else if(isEnabled && helper.isCloudModeHost() && helper.checkCurrentPkgConflict(getApplicationContext().getPackageName())) {
                changeVPNService(true);
            }
        }

        @Override
        public boolean isProductVPNEnable(String pkgName) throws RemoteException {
            // Reads the enabled flag straight from the DB on each call; nothing is cached in the
            // service.
            boolean isEnabled = adapter.getProductEnableFromDB(pkgName);
            Log.i(TAG ,"isProductVPNEnable:" + pkgName + "==>" + String.valueOf(isEnabled));
            return isEnabled;
        }

        @Override
        public boolean isVpnConnected() throws RemoteException {
            Log.i(TAG , "isVPNConnected:" + isVPNConnected);
            return isVPNConnected;
        }

        @Override
        public void enableWhiteList(boolean isEnabled) throws RemoteException {
            Log.i(TAG , "enableWhiteList:" + isEnabled);
        }

        @Override
        public void registerCallback(String pkgName , TmVPNStateCallback cb) throws RemoteException {

            // Inside one lock, remove-then-put leaves exactly one callback per package, so a
            // re-registering product replaces its stale binder.
            synchronized (mListeners){
                Log.i(TAG, "registerCallback: " + pkgName);
                mListeners.remove(pkgName);
                mListeners.put(pkgName , cb);
            }

        }

        @Override
        public void unregisterCallback(String pkgName) throws RemoteException {
            synchronized (mListeners){
                Log.i(TAG, "unregisterCallback: " + pkgName);
                mListeners.remove(pkgName);
            }
        }

        @Override
        public void reloadNGX() throws RemoteException {
            Log.i(TAG, "[IRemoteTmVPNService] reloadNGX");
            // Same reload path as the nginx RELOAD broadcast; on success every registered callback
            // receives state 3.
            reloadNginx();
        }

        @Override
        public String getRootCA() throws RemoteException {
            // Delegates to the NginxService built in onCreate, so it depends on onCreate having
            // run.
            return mNginxServce.getRootCA();
        }

        @Override
        public float getDeviceStat(int prodType, int statType) throws RemoteException {
            if(prodType == 0 || statType == 0){
                Log.e(TAG , "product type or stat type cannnot be zero !!");
            }
            return 0.0f;
        }

        @Override
        public void startYamatoLocalVPN() throws RemoteException {
            startNginx(false);
        }

        // Records the tunnel result reported by the VPN engine and fans it out. A connect starts
        // the pollers and records this package as owner, and a disconnect stops the pollers. A
        // real state change sends 0 or 2; otherwise errorCode is mapped to an error state. A
        // reset, or any disconnect, ends with stopSelf.
        @Override
        public void setVpnConnect(boolean isCon, boolean isReset, int errorCode) throws RemoteException {
            Log.d(TAG, "setVpnConnect : " + isCon + " current VPN status : " + isVPNConnected + " errorCode : " + errorCode);
            VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(getApplicationContext());
            if(isCon){

                // Pollers are (re)started before the owner row is written; each check restarts its
                // own HandlerThread, so repeated connects do not pile up pollers.
                checkifNeedToStopVpnDurningTheConnection();
                checkDBState();
                // The vpn_host table holds the owner; if it is empty a row is inserted for this
                // app's package, otherwise the existing owner is overwritten with it.
                if(isOwnerIsEmpty()){
                    adapter.insertProduct2ServivcOwner(getApplicationContext().getPackageName());
                }else {
                    adapter.updateCurrentVPNOwner(getApplicationContext().getPackageName());
                }
                printDebugLog();
            }else {
                // Stops the poller threads through STOP messages. The proxy poller is left running
                // if a proxy caused the disconnect.
                cleanHandlerInHandlerThreads();
            }

            // notify VPN connected or disconnected State to others

            if(isVPNConnected != isCon){
                isVPNConnected = isCon;
                if(isCon){
                    notifyVPNStateCallbacks(0);
                }
                else{
                    notifyVPNStateCallbacks(2);
                }

            }else{
                // Maps engine error codes to listener states: 2 becomes 4, 3 becomes 5, 4 to 7
                // become 7, 8 becomes 6 on API 21 and 4 elsewhere, any other code becomes 4, and 1
                // sends nothing. Example: already disconnected and setVpnConnect(false, false, 5)
                // arrives, so state 7 is sent and then stopSelf runs.
                switch (errorCode){
                    case 1:
                        break;
                    case 2:
                        Log.e(TAG , "[setVpnConnect] connect VPN error, CODE_ESTABLISHE_VPN_ERROR_CODE_UNKNOW_STATUS");
                        notifyVPNStateCallbacks(4);
                        break;
                    case 3:
                        Log.e(TAG , "[setVpnConnect] connect VPN error, CODE_ESTABLISHE_VPN_ERROR_CODE_DEVICE_NOT_SUPPORT");
                        notifyVPNStateCallbacks(5);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        Log.e(TAG , "[setVpnConnect] connect VPN error, CODE_ESTABLISHE_VPN_ERROR_CODE_UNREACHABLE_ERROR");
                        notifyVPNStateCallbacks(7);
                        break;
                    case 8:
                        // API level 21 is Android 5.0; the log says such failures there are
                        // reported as state 6 instead of a generic error.
                        if (Build.VERSION.SDK_INT == 21){
                            Log.d(TAG, "[setVpnConnect] Workaround android 5.0 issue, don't add into local block list. callback with state: ERROR_5_0_KNOWN_ISSUE");
                            notifyVPNStateCallbacks(6);
                        }
                        else{
                            Log.e(TAG , "[setVpnConnect] connect VPN error, CODE_ESTABLISHE_VPN_ERROR_CODE_GENERIC_ERROR");
                            notifyVPNStateCallbacks(4);
                        }
                        break;
                    default:
                        Log.e(TAG , "[setVpnConnect] unhandled errorCode: " + errorCode);
                        notifyVPNStateCallbacks(4);
                        break;
                }
            }

            Log.d(TAG, "setVpnConnect : notifyNewVPN " + isReset);
            // A reset broadcasts BIND_NEW_VPN carrying this app's package and then stops this
            // service. Without a reset the service stops only on disconnect.
            if(isReset){
                Intent intent = new Intent();
                intent.setAction("com.pelsavio.vpn.BIND_NEW_VPN");
                Bundle bundle = new Bundle();
                bundle.putString("KEY_PRODUCT_PKG", getApplicationContext().getPackageName());
                intent.putExtras(bundle);
                sendBroadcast(intent);

                stopSelf();
            }else {
                if(!isCon) {
                    Log.d(TAG, "isCon:" + isCon + " , and stopself");
                    stopSelf();
                }
            }
        }

        @Override
        public void setNginxConf(String dpServer, String loc, String guid) throws RemoteException {
            // These are static fields on other classes, so the values apply process-wide rather
            // than to this service instance.
            NginxConfigureTask.DP_SERVER = dpServer;
            MUPAccount.locale = loc;
            MUPAccount.deviceGUID = guid;
        }

        @Override
        public String getGateway() throws RemoteException {
            // Lazily filled from preferences on first use. After that the cached field wins until
            // onStartCommand command 2 replaces it.
            if(vpnGateway == null){
                vpnGateway = PreferenceUtils.getCurrentVPNGateway(getApplicationContext());
            }
            return vpnGateway;
        }

        @Override
        public String getP12CertPwd() throws RemoteException {
            // Same lazy caching as the gateway: preferences are read only while the field is still
            // null.
            if(vpnCertP12Pwd == null){
                vpnCertP12Pwd = PreferenceUtils.getCertPwd(getApplicationContext());
            }
            return vpnCertP12Pwd;
        }

        @Override
        public void setVPNMode(int vpnMode) throws RemoteException {

        }

        @Override
        public void updateProductVpnMode(String pkgName , boolean isCloud) throws RemoteException {
            VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(getApplicationContext());
            
            // Persists the product's cloud or local flag. The helper calls that follow only log
            // and re-evaluate host state; their results are not used here.
            adapter.updateProductVPNMode(pkgName , isCloud);
            FeaturePolicyHelper helper = FeaturePolicyHelper.getInstance(getApplicationContext());
            Log.d(TAG , "isCloud:" + helper.isCloudVPNHost() + " , isLocal:" + helper.isLocalVPNHost());
            helper.isSameModeProductFeaturesEneabled();

        }

        // Cloud Features
        @Override
        public void setCloudFeature(int cmdCode, boolean enable) throws RemoteException {
            Log.d(TAG, "setCloudFetures, cmdCode:"+ cmdCode + ", enabled:"+ enable);
            FeaturePolicyHelper pHelper = FeaturePolicyHelper.getInstance(getApplicationContext());
            pHelper.setFeatures(cmdCode, enable);
        }

        @Override
        public int getCloudFeatures() throws RemoteException {
            VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(getApplicationContext());
            // Returns the whole feature bitmask stored in the DB.
            return adapter.getCloudFeaures();
        }

        @Override
        public void enableProductVPNFeatures(String pkgName, boolean enable, String version, int featuresCode) throws RemoteException {
            Log.d(TAG , "enableProductVPNFeatures");
            // The features code is kept in memory as well as written to the DB with the product
            // row.
            appMonitorFeaturesCode = featuresCode;
            VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(getApplicationContext());
            adapter.setEnableProductFeatures2DB(pkgName , enable , version , featuresCode);
            // Unlike enableProductVPN, this switch path sends NEW_VPN false and has no
            // conflict-based second branch.
            if(enable && isNeedSwitchOwner(pkgName , version)){
                changeVPNService(false);
            }
        }

        @Override
        public int getIsFeatureEnable(int featureCode) throws RemoteException {
            VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(getApplicationContext());
            int iWorkersFeatures = adapter.getCloudFeaures();
            // Bit test against the stored mask: featureCode 2 with stored mask 6 gives 2 & 6 = 2,
            // so the method returns 1; featureCode 8 gives 0, so it returns 0.
            if((featureCode & iWorkersFeatures) > 0){
                return 1;
            }
            return 0;
        }

        @Override
        public int isNeedSwitchToLocal(String pkgName) throws RemoteException {
            int isNeedSwitchToLocal = 0;
            VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(getApplicationContext());
            VpnSqliteAdapter.ProductInfo pinfo = adapter.getVPNOwner();
            // Returns 1 only when an owner row exists, that owner is in cloud mode and the package
            // name contains "directpass". This match is case-sensitive, unlike the one in
            // enableProductVPN.
            if(pinfo != null && pinfo.isCloudMode && pkgName.contains("directpass")){
                isNeedSwitchToLocal = 1;
            }
            Log.d(TAG , "[" + pkgName + "] isNeedSwitchToLocal :" + isNeedSwitchToLocal);
            return isNeedSwitchToLocal;
        }

        @Override
        public void requestFeatureAPI(int cmdCode, int productCode) throws RemoteException {
            Log.d(TAG , "requestFeatureAPI featureCode:"+ cmdCode + ", productCode:" + productCode);
            // The product code is remembered in a field, but reqeustAPI receives it directly as an
            // argument.
            vpnProductCode = productCode;
            reqeustAPI(cmdCode, productCode, YAMATO_REQUEST_TYPE.FEATURE);
        }

        @Override
        public void blockApp(String pkgName) throws RemoteException {

        }

        @Override
        public void unblockApp(String pkgName) throws RemoteException {

        }
    };

    @Override
    public void onRebind(Intent intent) {
        Log.e(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        // The adapter must be set first because binder methods such as getTmCommVersionInfo and
        // isProductVPNEnable use the field without re-fetching it.
        adapter = VpnSqliteAdapter.getInstance(getApplicationContext());

        recv = new CommandBroadcastRecevier();
        // NginxService works under the app's private files directory. getRootCA, startNginx and
        // reloadNginx all go through this one instance.
        mNginxServce = new NginxService(getFilesDir().getAbsolutePath() , getApplicationContext());

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.vpn.BROADCAST_COMMANDS");
        filter.addAction("com.pelsavio.vpn.nginx.RELOAD");
        filter.addAction("com.pelsavio.vpn.watchdog.ack_alive");
        filter.addAction("com.pelsavio.vpn.state.CONNECTED");
        filter.addAction("com.pelsavio.vpn.state.CONNECTING");
        filter.addAction("com.pelsavio.vpn.state.DISABLE");
        filter.addAction("com.pelsavio.vpn.disable.product.VPN_DISCONNECTED");
        filter.addAction("com.trendmciro.vpn.SILENCE_START_VPN");
        filter.addAction("com.pelsavio.vpn.SILENCE_STOP_VPN");
        filter.addAction("com.trendmciro.vpn.yamato.network.request.FEATURE_API");
        BroadcastReceiverHelper.registerReceiverCompat(this, recv, filter, VPN_COMMAND_PERMISSION, true);
        // Starts TmNetworkStateService as a separate started service alongside this one.
        startNetworkStateService();

    }

    private void startNetworkStateService(){
        Intent intent = new Intent(getApplicationContext() , TmNetworkStateService.class);
        getApplicationContext().startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG , "TmVpnCommService onDestory !!");
        // Unregisters the receiver registered in onCreate. Quitting each handler's looper ends its
        // thread, so any delayed checks still queued never run.
        unregisterReceiver(recv);
        if(checkVpnConnectivityHandler != null) checkVpnConnectivityHandler.getLooper().quit();
        if(checkTrustedCertHandler != null) checkTrustedCertHandler.getLooper().quit();
        if(checkPermissionHandler != null) checkPermissionHandler.getLooper().quit();
        if(checkDBStateHandler != null) checkDBStateHandler.getLooper().quit();
        Log.i(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG , "onStartCommand");
        Log.d(TAG , "Service live in : " + getApplicationContext().getPackageName());

        // Command codes in the VPN_COMMAND extra: 1 starts local mode, 2 starts cloud mode, 3
        // stops the tunnel, 6 reloads nginx and 7 passes KEY_VPN_MODE to exchangeVPNMode. A
        // missing extra (-1) or an unknown code falls through.
        if (intent != null) {
            int command = intent.getIntExtra("VPN_COMMAND", -1);
            if(command != -1){
                Log.d(TAG , "command code : " + command);
                if(command == 1){
                    // Local mode is saved as preference value 1, and startNginx(false) makes the
                    // engine start with command 1.
                    vpnMode = VPN_MODE.LOCAL;
                    PreferenceUtils.setVpnMode(getApplicationContext(), 1);
                    startNginx(false);
                    return Service.START_STICKY;
                }
                else if (command == 2) {

                    // Each extra that is present replaces and persists the old value; an absent
                    // one is reloaded from preferences. A restart with partial extras therefore
                    // keeps the last known name, gateway and certificate password.
                    String tmpVpnName = intent.getStringExtra("KEY_VPN_NAME");
                    String tmpVpnGateway = intent.getStringExtra("KEY_VPN_GATEWAY");
                    String tmpVpnCertPwd = intent.getStringExtra("KEY_VPN_CERT_P12_PWD");

                    if(tmpVpnName != null) {
                        vpnName = tmpVpnName;
                        PreferenceUtils.setVpnName(getApplicationContext(), vpnName);
                    }else {
                        vpnName = PreferenceUtils.getVpnName(getApplicationContext());
                    }

                    if(tmpVpnGateway!= null) {
                        vpnGateway = tmpVpnGateway;
                        PreferenceUtils.setCurrentVPNGateway(getApplicationContext(), vpnGateway);
                    }else {
                        vpnGateway = PreferenceUtils.getCurrentVPNGateway(getApplicationContext());
                    }

                    if(tmpVpnCertPwd != null) {
                        vpnCertP12Pwd = tmpVpnCertPwd;
                        PreferenceUtils.setCertPwd(getApplicationContext(), vpnCertP12Pwd);
                    }else {
                        vpnCertP12Pwd = PreferenceUtils.getCertPwd(getApplicationContext());
                    }

                    Log.d(TAG , "target gateway: " + vpnGateway);

                    // Cloud mode is saved as preference value 0 before startNginx(true), so the
                    // CLOUD-only traffic and policy services start too.
                    vpnMode = VPN_MODE.CLOUD;
                    PreferenceUtils.setVpnMode(getApplicationContext(), 0);

                    startNginx(true);
                    return Service.START_STICKY;
                }else if(command == 3){
                    stopCharonVPNService();
                    return Service.START_STICKY;
                }else if(command == 6){
                    Log.d(TAG, "[onStartCommand] CODE_UPDATE_CONFIG");
                    reloadNginx();
                    return Service.START_STICKY;
                }else if(command == 7){
                    // When KEY_VPN_MODE is absent the mode passed on is 1.
                    int mode = intent.getIntExtra("KEY_VPN_MODE", 1);
                    exchangeVPNMode(mode);
                    return Service.START_STICKY;
                }

                Log.d(TAG , "onStartCommand - not vpn command");
                return Service.START_STICKY;
            }
        }

        Log.d(TAG , "onStartCommand - intent is null");
        // Every path returns START_STICKY, so the system may restart the service with a null
        // intent, which lands here.
        return Service.START_STICKY;
    }

    public void exchangeVPNMode(int mode){
        Log.d(TAG, "exchangeVPNMode: " + mode);
    }


    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // Clients binding to this service receive the AIDL stub, not LocalBinder.
        return mVpnServiceBinder;
    }

    /**
     * Fills in the gateway and certificate password from preferences if still missing, then starts
     * a feature update. The STAT type does nothing.
     */
    private void reqeustAPI(final int cmdCode, int productCode , YAMATO_REQUEST_TYPE type) {
        updateTwoWayRequiredParams();

        if(type == YAMATO_REQUEST_TYPE.FEATURE){
            featuresUpdate(cmdCode, productCode, vpnCertP12Pwd, vpnGateway);
        }else if(type == YAMATO_REQUEST_TYPE.STAT){
            // do not thing
        }
    }

    private void updateTwoWayRequiredParams() {
        // Each value is read from preferences only while still null, so values set by
        // onStartCommand command 2 take priority.
        if(vpnGateway == null){
            vpnGateway = PreferenceUtils.getCurrentVPNGateway(getApplicationContext());
        }

        if(vpnCertP12Pwd == null){
            vpnCertP12Pwd = PreferenceUtils.getCertPwd(getApplicationContext());
        }
    }

    /**
     * Runs the network update on a new thread each call, so callers on binder or main threads do
     * not block. Only the case where both p12 and gateway are null is rejected; one null value is
     * passed through.
     */
    private void featuresUpdate(final int featureCode , final int productCode, final String p12, final String gateway) {
        new Thread(new Runnable(){
            @Override
            public void run() {
                Log.d(TAG, "featureUpdate !!! => gateway:"+ gateway);
                if(p12 == null && gateway == null){
                    Log.e(TAG, "p12 and gateway cannot be null!!");
                    return;
                }

                // Builds the server feature map from the feature bits, collects the product codes
                // of enabled products, and hands both to FeatureAPIHelper with the credentials.
                HashMap<String,String> featuresMap = FeatureGatherer.composeServerFeatures(getApplicationContext() , featureCode);
                ArrayList<String> enabledProducts = new ProductsGatherer(getApplicationContext()).getProductCodeList();
                FeatureAPIHelper helper = new FeatureAPIHelper(getApplicationContext());
                helper.updateFeatures(enabledProducts, featuresMap, p12, gateway);

            }
        }).start();
    }

    /**
     * Restarts the proxy, certificate and permission pollers. The DB poller is started separately
     * by setVpnConnect.
     */
    private void checkifNeedToStopVpnDurningTheConnection() {
        Log.d(TAG , "checkifNeedToStopVpnDurningTheConnection");
        checkVpnConnectivity();
        checkTrustedCert();
        checkPermission();

    }

    private void printDebugLog(){
        VpnSqliteAdapter.ProductInfo owner = adapter.getVPNOwner();
        TmVPNVersionInfo top = adapter.getTopVersionProduct();
        if(owner == null || top == null)
            return;
        Log.d(TAG , "###################################################################################");
        Log.d(TAG ,"TOP Product:" + top.getPkg() + ", version:" + top.getVersion());
        Log.d(TAG ,"Product Owner:" + owner.productName + ", version:" + owner.version);
        Log.d(TAG , "###################################################################################");
    }

    private boolean isOwnerIsEmpty(){
        // True when the vpn_host table has no rows, meaning no product is yet recorded as the VPN
        // owner.
        return adapter.checkTableEmpty("vpn_host");
    }

    /**
     * Broadcasts first, so other products learn the state even when no callback is registered,
     * then calls each registered callback. Codes used in this class: 0 connected, 2 disconnected,
     * 3 nginx reloaded, 4 to 7 connect errors, 8 storage permission denied.
     */
    private void notifyVPNStateCallbacks(int errorCode){
        Log.d(TAG , "notifyVPNStateCallbacks - code : " + errorCode);
        // notify to other vpn products.
        broadcastVpnStateChange(errorCode);

        // Entries are copied into an array while locked, so the remote calls below run without
        // holding the lock and cannot deadlock against register or unregister calls.
        Object[] listeners = null;
        // notify to register vpn services
        synchronized (mListeners){
            if(mListeners.size() > 0){
                listeners = new Object[mListeners.size()];
                listeners = mListeners.entrySet().toArray(listeners);
            }
        }

        if(listeners == null){
            Log.e(TAG , "listener is empty");
            return;
        }

        // Iterating the copied array lets a dead listener be removed from the live map during the
        // loop without a concurrent modification error.
        for(int i=0 ;i<listeners.length ;i++){
            Map.Entry<String,TmVPNStateCallback> entry = (Map.Entry<String,TmVPNStateCallback>)listeners[i];
            Log.d(TAG , "notifyVPNStateCallbacks - key : " +entry.getKey());
            TmVPNStateCallback cb = entry.getValue();
            if( cb != null){
                try {
                    cb.notifyChange(errorCode);
                } catch (DeadObjectException e) {
                    Log.e(TAG ,"got DeadObjectException, remove listener");
                    mListeners.remove(entry.getKey());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d(TAG, "notifyVPNStateCallback end");
    }

    /**
     * Sends the state and this app's package name on the state-change action for the other
     * products.
     */
    private void broadcastVpnStateChange(int state){
        Log.d(TAG , "[broadcastVpnStateChange] state: " + state);
        Intent intent = new Intent();
        intent.setAction("com.pelsavio.vpn.vpn.state.change");
        intent.putExtra("KEY_VPN_STATE" , state);
        intent.putExtra("KEY_PRODUCT_PKG" , getApplicationContext().getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Returns the enabled product with the highest dotted version, or null when none is enabled.
     * The first enabled product is the initial pick, and each later one replaces it only if it is
     * strictly higher.
     */
    private String get1stEnabledProduct(){
        String topPvPkg = null;
        String topPkgVer = null;

        VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(getApplicationContext());
        ArrayList<VpnSqliteAdapter.ProductInfo> infoList =  adapter.getProductList();

        Iterator<VpnSqliteAdapter.ProductInfo> it = infoList.iterator();
        while(it.hasNext()){
            VpnSqliteAdapter.ProductInfo pinfo = it.next();
            String productVer = pinfo.version;
            Log.d(TAG , "product ver:" + productVer);
            if(pinfo.isEnable){
                if(topPvPkg == null && topPkgVer ==null){
                    topPvPkg = pinfo.productName;
                    topPkgVer = pinfo.version;
                }else{
                    Log.d(TAG , "topPkgVer:" + topPkgVer);
                    Log.d(TAG , "productVer:" + productVer);
                    String []topVerList = topPkgVer.split("\\.");
                    String []curVerList = productVer.split("\\.");

                    // Only the common prefix of the two version lists is compared. Example: top
                    // "2.9" and current "2.10" compares 2 then 10 > 9, so the current product
                    // wins. Top "2.1" against "2.1.5" is equal over two parts, so the earlier
                    // product stays.
                    int verLength = topVerList.length >= curVerList.length ? curVerList.length : topVerList.length;
                    for(int i=0 ; i< verLength ; i++) {
                        Log.d(TAG, "curVer["+i+"]=>"+curVerList[i]+" topVer["+i+"]=>"+topVerList[i]);
                        if (Integer.parseInt(curVerList[i]) > Integer.parseInt(topVerList[i])) {
                            topPvPkg = pinfo.productName;
                            topPkgVer = productVer;
                            break;
                        } else if (Integer.parseInt(curVerList[i]) < Integer.parseInt(topVerList[i])) {
                            break;
                        }
                    }

                }
            }
        }

        Log.d(TAG , "new top product:" + topPvPkg);
        return topPvPkg;

    }

    /*
       check proxy / hotspot status every 10 seconds (handler)
   */
    private void checkVpnConnectivity() {
        // Quitting any previous thread before making a new one means repeated connects leave a
        // single poller running.
        if(checkVpnConnectivityHandlerThread != null){
            checkVpnConnectivityHandlerThread.quit();
            checkVpnConnectivityHandlerThread = null;
        }
        checkVpnConnectivityHandlerThread = new HandlerThread("CheckVpnConnectivity");
        checkVpnConnectivityHandlerThread.start();
        checkVpnConnectivityHandler = new Handler(checkVpnConnectivityHandlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                int state = msg.what;
                switch (state){
                        case START:
                            // START only schedules the first real check 10 seconds later.
                            sendEmptyMessageDelayed(CONTINUE_CHECK, 10000);
                            break;
                        case CONTINUE_CHECK:
                            // While the screen is off the check is skipped and simply rescheduled.
                            if(!PackageChecker.isDeviceScreenOn(getApplicationContext())) {
                                sendEmptyMessageDelayed(CONTINUE_CHECK, 10000);
                            }else {
                                if (isVPNConnected) {
                                    Log.d(TAG, "[vpncommon] check network proxy / hotspot status - when vpn is connected");

                                    // Stops the tunnel once per change to proxy or hotspot use.
                                    // Trace: proxy appears, current true differs from stored
                                    // false, the pending flag clears, stopCharonVPNService runs
                                    // and both flags are set. If the proxy then goes away while
                                    // still connected, only the flags reset.
                                    currentProxyEnable = ProxyUtils.isProxyOrHotsportUsed(getApplicationContext());
                                    if (currentProxyEnable != isProxyEnable) {
                                        isProxyNotifySent = false;
                                    }
                                    if (currentProxyEnable && !isProxyNotifySent) {
                                        stopCharonVPNService();
                                        isProxyEnable = true;
                                        isProxyNotifySent = true;
                                    } else if (!currentProxyEnable && !isProxyNotifySent) {
                                        isProxyEnable = false;
                                        isProxyNotifySent = true;
                                    }
                                }else if(isProxyEnable){
                                    Log.d(TAG, "[vpncommon] check network proxy / hotspot status - when vpn is disconnect");
                                    currentProxyEnable = ProxyUtils.isProxyOrHotsportUsed(getApplicationContext());
                                    if (!currentProxyEnable) {
                                        Log.d(TAG, "the proxy / hotspot disable, need to notify product to setback");
                                        isProxyEnable = false;
                                        Intent intent = new Intent(getApplicationContext(), TmVpnWatchdogService.class);
                                        intent.putExtra("WATCHDOG_COMMAND", 2);
                                        intent.putExtra("KEY_PRODUCT_PKG" , getApplicationContext().getPackageName());
                                        startService(intent);
                                        // Pending checks are removed before STOP is queued, so no
                                        // CONTINUE_CHECK runs after the thread quits. The break
                                        // skips the reschedule below.
                                        checkVpnConnectivityHandler.removeMessages(CONTINUE_CHECK);
                                        checkVpnConnectivityHandler.sendEmptyMessage(STOP);
                                        break;
                                    }
                                }

                                sendEmptyMessageDelayed(CONTINUE_CHECK, 10000);
                            }
                            break;
                        case STOP:
                            Log.d(TAG , "[vpncommon] stop checking network proxy / hotspot status");
                            // Quitting ends this poller's thread; the null field lets the next
                            // checkVpnConnectivity start fresh.
                            checkVpnConnectivityHandlerThread.quit();
                            checkVpnConnectivityHandlerThread = null;
                            break;
                    }
            }
        };
        checkVpnConnectivityHandler.sendEmptyMessage(START);
    }

    /*
        check whether the root certificate is trusted every minute (handler)
        when it is missing in local mode, stop the vpn.
    */
    private void checkTrustedCert() {
        // Same restart-then-poll scheme as the proxy check, but it checks every 60 seconds.
        if(checkTrustedCertHandlerThread != null){
            checkTrustedCertHandlerThread.quit();
            checkTrustedCertHandlerThread = null;
        }
        checkTrustedCertHandlerThread = new HandlerThread("CheckTrustedCert");
        checkTrustedCertHandlerThread.start();
        checkTrustedCertHandler = new Handler(checkTrustedCertHandlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                int state = msg.what;
                switch (state){
                    case START_CA:
                        sendEmptyMessageDelayed(CONTINUE_CHECK_CA, 60000);
                        break;
                    case CONTINUE_CHECK_CA:
                        if(!PackageChecker.isDeviceScreenOn(getApplicationContext())) {
                            sendEmptyMessageDelayed(CONTINUE_CHECK_CA, 60000);
                        } else {
                            if (isVPNConnected) {
                                Log.d(TAG, "[vpncommon] check root ca exist");
                                // The root certificate text is compared as bytes against the
                                // trusted store. A null certificate skips the check, and polling
                                // still continues.
                                String rootca = mNginxServce.getRootCA();
                                if (rootca != null) {
                                    currentCertMissing = !PackageChecker.isTrustedCertExist(rootca.getBytes());
                                    if (currentCertMissing != isCertMissing) {
                                        isCertMissingNotifySent = false;
                                    }
                                    if (currentCertMissing && !isCertMissingNotifySent) {
                                        if(vpnMode == VPN_MODE.CLOUD) {
                                            break;
                                        }

                                        Log.e(TAG, "the trusted cert is missing");
                                        stopCharonVPNService();
                                        isCertMissing = true;
                                        isCertMissingNotifySent = true;
                                    } else if (!currentCertMissing && !isCertMissingNotifySent) {
                                        isCertMissing = false;
                                        isCertMissingNotifySent = true;
                                    }
                                }
                            }
                            sendEmptyMessageDelayed(CONTINUE_CHECK_CA, 60000);
                        }
                        break;
                    case STOP_CA:
                        checkTrustedCertHandlerThread.quit();
                        checkTrustedCertHandlerThread = null;
                        break;
                }
            }
        };
        checkTrustedCertHandler.sendEmptyMessage(START_CA);
    }

    /*
        check the permission Write_External_Storage
        when permission denied , stop vpn and notify the registered callbacks.
        check whether permission is granted every 1minute ( handler)
    */
    private void checkPermission() {
        // Unlike the other pollers, this one does not check whether the screen is on; it runs
        // every 60 seconds while the thread lives.
        Log.d(TAG , "checkPermission");
        if(checkPermissionHandlerThread != null){
            checkPermissionHandlerThread.quit();
            checkPermissionHandlerThread = null;
        }
        checkPermissionHandlerThread = new HandlerThread("CheckPermissionThread");
        checkPermissionHandlerThread.start();
        checkPermissionHandler = new Handler(checkPermissionHandlerThread.getLooper()){
            public void handleMessage(Message msg) {
                int state = msg.what;
                switch (state){
                    case START_PERMISSION:
                        sendEmptyMessageDelayed(CONTINUE_CHECK_PERMISSION, 60000);
                        break;
                    case CONTINUE_CHECK_PERMISSION:
                        if(isVPNConnected){
                            isPermssionGranted = PermissionUtils.checkPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
                            // When WRITE_EXTERNAL_STORAGE is denied, the tunnel is stopped and
                            // listeners get state 8, only the first time, because of
                            // isStoppedByPermssionDeny.
                            if(!isPermssionGranted && !isStoppedByPermssionDeny){
                                Log.d(TAG, "permision is denied stopped and notify not sent ");
                                stopCharonVPNService();
                                notifyVPNStateCallbacks(8);
                                isStoppedByPermssionDeny = true;
                            }
                        }
                        sendEmptyMessageDelayed(CONTINUE_CHECK_PERMISSION, 60000);
                        break;
                    case STOP_PERMISSION:
                        Log.d(TAG , "[STOP_PERMISSION] ");
                        checkPermissionHandlerThread.quit();
                        checkPermissionHandlerThread = null;
                        break;
                }
            }
        };
        checkPermissionHandler.sendEmptyMessage(START_PERMISSION);
    }


    /**
     * Polls every 60 seconds while the screen is on and the tunnel is connected. When
     * DBStateManager reports that it reset DB state based on running processes, nginx is reloaded,
     * which sends state 3 on success.
     */
    private void checkDBState(){
        if(checkDBStateHandlerThread != null){
            checkDBStateHandlerThread.quit();
            checkDBStateHandlerThread = null;
        }
        checkDBStateHandlerThread = new HandlerThread("CheckDBState");
        checkDBStateHandlerThread.start();
        checkDBStateHandler = new Handler(checkDBStateHandlerThread.getLooper()){
            public void handleMessage(Message msg) {
                int state = msg.what;
                switch (state){
                    case START_DBRESET:
                        sendEmptyMessageDelayed(CONTINUE_CHECK_DBRESET, 60000);
                        break;
                    case CONTINUE_CHECK_DBRESET:
                        if(!PackageChecker.isDeviceScreenOn(getApplicationContext())) {
                            sendEmptyMessageDelayed(CONTINUE_CHECK_DBRESET, 60000);
                        } else {
                            if (isVPNConnected) {
                                Log.d(TAG, "[vpncommon] check db state");
                                DBStateManager dbStateManager = new DBStateManager(getApplicationContext());
                                if(dbStateManager.resetDBStateByCheckingRunningProcess()){
                                    Log.d(TAG, "db state change, need to reload nginx");
                                    reloadNginx();
                                }

                            }
                            sendEmptyMessageDelayed(CONTINUE_CHECK_DBRESET, 60000);
                        }
                        break;
                    case STOP_DBRESET:
                        checkDBStateHandlerThread.quit();
                        checkDBStateHandlerThread = null;
                        break;
                }
            }
        };

        checkDBStateHandler.sendEmptyMessage(START_DBRESET);
    }

    /**
     * Engine command 2 starts a cloud tunnel. It passes the cached gateway, name, token and quota
     * fields plus the proxy ports reported by NginxService, so onStartCommand command 2 is what
     * fills the gateway and name.
     */
    private void startCharonCloudVPNService() {
        String currPolicyVersion = PreferenceUtils.getPolicyVersion(this);
        Log.d(TAG , "[startCharonCloudVPNService] policy version: " + currPolicyVersion);
        Intent intent = new Intent(getApplicationContext() , CharonVpnService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CHARON_VPN_COMMAND" , 2);
        bundle.putString("KEY_VPN_GATEWAY", vpnGateway);
        bundle.putString("KEY_VPN_NAME", vpnName);
        bundle.putString("KEY_VPN_DEVICE_TOKEN", token);
        bundle.putString("KEY_VPN_MAX_QUOTA" , maxQuota);
        bundle.putString("CHARON_PROXY_PORTS" , mNginxServce.getProxyPorts());
        intent.putExtras(bundle);
        startService(intent);
    }

    /**
     * Engine command 1 starts a local tunnel; only the proxy ports are passed.
     */
    private void startCharonLocalVPNService() {
        String currPolicyVersion = PreferenceUtils.getPolicyVersion(this);
        Log.d(TAG , "[startCharonLocalVPNService] policy version: " + currPolicyVersion);
        Intent intent = new Intent(getApplicationContext() , CharonVpnService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CHARON_VPN_COMMAND" , 1);
        bundle.putString("CHARON_PROXY_PORTS" , mNginxServce.getProxyPorts());
        intent.putExtras(bundle);
        startService(intent);
    }

    /**
     * Each poller is stopped by removing its pending check and queuing its STOP message. The proxy
     * poller is kept while isProxyEnable is set, so it can detect the proxy going away and notify
     * the watchdog.
     */
    private void cleanHandlerInHandlerThreads() {
        Log.d(TAG , "cleanHandlerInHandlerThreads");
        if(checkVpnConnectivityHandler != null && !isProxyEnable) {
            checkVpnConnectivityHandler.removeMessages(CONTINUE_CHECK);
            checkVpnConnectivityHandler.sendEmptyMessage(STOP);
        }

        if(checkTrustedCertHandler != null) {
            checkTrustedCertHandler.removeMessages(CONTINUE_CHECK_CA);
            checkTrustedCertHandler.sendEmptyMessage(STOP_CA);
        }

        if(checkDBStateHandler != null){
            checkDBStateHandler.removeMessages(CONTINUE_CHECK_DBRESET);
            checkDBStateHandler.sendEmptyMessage(STOP_DBRESET);
        }

        if(checkPermissionHandler != null){
            checkPermissionHandler.removeMessages(CONTINUE_CHECK_PERMISSION);
            checkPermissionHandler.sendEmptyMessage(STOP_PERMISSION);
        }
    }

    /**
     * Engine command 3 stops the tunnel; KEY_DYYAMATO_START_VPN_MODE carries 1 for local mode and
     * 0 for cloud mode, taken from the current vpnMode.
     */
    public void stopCharonVPNService() {
        Log.d(TAG , "stopCharonVPNService");
        boolean isLocal = vpnMode == VPN_MODE.LOCAL ? true : false;
        Intent intent = new Intent(getApplicationContext() , CharonVpnService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CHARON_VPN_COMMAND" , 3);
        bundle.putInt("KEY_DYYAMATO_START_VPN_MODE" , isLocal ? 1 : 0);
        intent.putExtras(bundle);
        startService(intent);
    }

    /**
     * If nginx is not alive it is started and the tunnel is started from the success callback; if
     * it is alive the tunnel is started directly after a permission check. Either way, in CLOUD
     * mode the traffic and policy services are started afterwards.
     */
    public void startNginx(final boolean isCloudVPN){
        Log.d(TAG , "startNginx :" + isCloudVPN);

        if(!mNginxServce.isNginxAlive()){
            Log.d(TAG, "nginx is not alive, need to start nginx");
            mNginxServce.startNginx(new NginxEventListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "start nginx successfully");
                    // On success the plug is enabled, the engine gets command 1 or 2 depending on
                    // isCloudVPN, and the policy provider is updated.
                    PlugTmmsJni.enablePlug(getApplicationContext());
                    if(!isCloudVPN){
                        startCharonLocalVPNService();
                    }else{
                        Log.d(TAG, "start nginx successfully[startCharonCloudVPNService]");
                        startCharonCloudVPNService();
                    }

                    updatePolicy();
                }

                @Override
                public void onFailed() {
                    Log.e(TAG, "can not start nginx !!");
                    Log.d(TAG , "cannot start nginx");
                }

                @Override
                public void onRequestConfig() {
                    Log.d(TAG, "request config");
                    // A fresh start asks for config generation with false; reloadNginx passes
                    // true.
                    mNginxServce.generateNginxConfig(false);
                }

                @Override
                public void onUnsupportedSite(String errorType, String host, String serverIp, int serverPort) {
                    Log.d(TAG, "unsupported site");
                    feedbackByPassDomain(errorType, host, serverIp, serverPort);
                }

                @Override
                public byte[] onRequestCAIssuer(String caUrl) {
                    return getCAIssuer(caUrl);
                }

            });
        }else {
            // The storage permission is checked only when nginx is already alive. A denial sends
            // state 8 and returns before the tunnel or the CLOUD-mode services start.
            if (!PermissionUtils.checkPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                Log.d(TAG, "permission is denied!");
                notifyVPNStateCallbacks(8);
                return;
            }

            Log.d(TAG , "nginx is alive, no need to start nginx");
            if(!isCloudVPN){
                startCharonLocalVPNService();
            }else{
                Log.d(TAG, "Nginx is aleive, just startCharonCloudVPNService!!");
                startCharonCloudVPNService();
            }
        }


        // This checks the vpnMode field, not the isCloudVPN argument; a caller that passes true
        // without setting vpnMode relies on the field's current value.
        if(this.vpnMode == VPN_MODE.CLOUD) {
            startTrafficMonitorService();
            startAppPolicyService();
        }

    }

    private void startAppPolicyService(){
        Log.d("MAPPER", "startAppPolicyService");
        Intent intent = new Intent(getApplicationContext() , PackagePolicyService.class);
        startService(intent);
    }


    /**
     * Starts AppMonitorService with the given command in the APP_COMMAND extra.
     */
    private void startAppMonitor(int commad){
        Log.d(TAG , "startAppMonitor command:" + commad);
        Intent intent = new Intent(getApplicationContext() , AppMonitorService.class);
        intent.putExtra("APP_COMMAND" , commad);
        startService(intent);
    }

    /**
     * Command 1 to TrafficDataService carries the current certificate password and gateway fields,
     * which may still be null if neither command 2 nor a lazy load has filled them.
     */
    private void startTrafficMonitorService(){
        Log.d(TAG , "startTrafficMonitorService");
        Intent intent = new Intent(getApplicationContext(), TrafficDataService.class);
        intent.putExtra("KEY_YAMATO_TRAFFIC_SERV_COMMAND", 1);
        intent.putExtra("KEY_YAMATO_TRAFFIC_SERV_P12CRENDENTIAL", vpnCertP12Pwd);
        intent.putExtra("KEY_YAMATO_TRAFFIC_SERV_GATEWAY", vpnGateway);
        startService(intent);
    }

    /**
     * Reloads the running nginx. Success tells every listener state 3 and refreshes policy, and
     * failure is only logged.
     */
    private void reloadNginx(){
        Log.d(TAG , "reload nginx =======");
        mNginxServce.reloadNginx(new NginxEventListener() {

            @Override
            public void onSuccess() {
                notifyVPNStateCallbacks(3);
                Log.d(TAG, "NGX onSuccess");
                Log.d(TAG, "reload nginx successfully, after enable / disable product vpn");
                updatePolicy();

            }

         @Override
         public void onFailed() {
             Log.d(TAG, "NGX[reload] onFailed");
         }

         @Override
         public void onRequestConfig() {
             Log.d(TAG , "[reload]request config");
             mNginxServce.generateNginxConfig(true);
         }

         @Override
         public void onUnsupportedSite(String errorType, String host, String serverIp, int serverPort) {
             Log.d(TAG, "unsupported site");
             feedbackByPassDomain(errorType, host, serverIp, serverPort);
         }

         @Override
         public byte[] onRequestCAIssuer(String caUrl) {
             return getCAIssuer(caUrl);
         }
     });

    }

    /**
     * The mode argument is only logged. If no product is still using the VPN, the tunnel is
     * stopped and the service stops itself; otherwise nginx is reloaded to drop the disabled
     * product. Any exception is logged and swallowed.
     */
    public void check2StopService(int mode){
        Log.d(TAG , "[check2StopService] vpnMode:" + mode);

        VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(getApplicationContext());
        try {
            VpnSqliteAdapter.ProductInfo owner = adapter.getVPNOwner();
            Log.d("TAG","HOST:" + (owner != null ? owner.productName : null));
            if( !adapter.isAnyProductInUse() ) {
                stopCharonVPNService();
                stopSelf();
            }else{
                reloadNginx();
            }


        }catch (Exception e){
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }


    private void feedbackByPassDomain(String errorType, String host, String serverIp, int serverPort) {
        // Forwards the unsupported-site details reported by nginx to FeedbackUtils.
        FeedbackUtils feedbackUtils = new FeedbackUtils(getApplicationContext());
        feedbackUtils.feedbackByPassDomain(errorType, host, serverIp, serverPort);
    }

    /**
     * Fetches the issuer certificate bytes for nginx, passing 30000 as the timeout. It returns
     * null on any exception or an empty body, so the caller must handle null.
     */
    private byte[] getCAIssuer(String caUrl) {
        Log.d(TAG, "getCAIssuer");
        byte[] result = null;
        try {
            TMHttpClient.ResponseData data = TMHttpClient.httpGetBytes(caUrl, new HashMap<String, String>(), 30000);
            if (data.bytes != null && data.bytes.length > 0) {
                result = data.bytes;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds a PolicyProvider to the ProviderManager singleton, initializes it, and updates the
     * PolicyProvider only when the manager reports providers. Failures are logged, not thrown.
     */
    private void updatePolicy(){
        Log.d(TAG , "updatePolicy triggered...");
        ProviderManager providerManager = ProviderManager.getInstance();
        providerManager.addProvider(new PolicyProvider());
        providerManager.init(getApplicationContext());
        if(providerManager.getProviders().size() > 0) {
            Log.d("TmVpnCommService", "updatePolicy after nginx start / reload ..." + providerManager.getProviders().size());
            try {
                PolicyProvider providers = (PolicyProvider) providerManager.getProvider(PolicyProvider.class);
                providers.update();
            }catch (Exception e){
                Log.d(TAG , "updatePolicy failed : " + e.toString());
            }
        }else {
            Log.d(TAG , "updatePolicy failed : provders not init yet");
        }
    }

    /**
     * True only when an owner row exists, the tunnel is connected, a top-version product exists,
     * that top product is pkgName, and its version differs from the owner's. Example: owner at
     * "2.0" and top product "a" at "3.0", so enabling "a" returns true.
     */
    private boolean isNeedSwitchOwner(String pkgName , String inputVersion) {
        Log.e(TAG , "isNeedSwitchOwner >>>>> ");

        VpnSqliteAdapter.ProductInfo currVpnOwner = adapter.getVPNOwner();
        TmVPNVersionInfo tmVerTopInfo = adapter.getTopVersionProduct();

        if(currVpnOwner == null) {
            Log.e(TAG , " currVpnOwner is null >>> return");
            return false;
        }

        if(!isVPNConnected){
            Log.e(TAG, "user disconnected >>> return");
            return false;
        }

        if(tmVerTopInfo == null) {
            Log.e(TAG , " tmVerTopInfo is null");
            return false;
        }

        Log.e(TAG , "tmVerTopInfo[" + tmVerTopInfo.getPkg() + " input["+ pkgName +"] currOwner[" + currVpnOwner.productName + "]  ");

        Log.d(TAG , "###################################################################################");
        Log.d(TAG ,"TOP Product:" + tmVerTopInfo.getPkg() + ", version:" + tmVerTopInfo.getVersion());
        Log.d(TAG ,"Product Owner:" + currVpnOwner.productName + ", version:" + currVpnOwner.version);
        Log.d(TAG ,"Current:" + currVpnOwner.productName + ", version:" + currVpnOwner.version);
        Log.d(TAG , "###################################################################################");

        if(tmVerTopInfo.getPkg().equals(pkgName) && !tmVerTopInfo.getVersion().equals(currVpnOwner.version)){
            if(isVPNConnected){
                Log.d(TAG , " owner change, send boardcast to disconnect ()");
                return true;
            }
        }
        return false;
    }

    /**
     * Sends engine command 3 with the NEW_VPN flag, using the application context to start the
     * engine.
     */
    public void changeVPNService(boolean isNeedToSwitchVPN) {
        Log.e(TAG, "changeVPNService :" + isNeedToSwitchVPN);
        Log.e(TAG , "========================");
        Intent intent = new Intent(getApplicationContext() , CharonVpnService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CHARON_VPN_COMMAND" , 3);
        bundle.putBoolean("NEW_VPN" , isNeedToSwitchVPN);
        intent.putExtras(bundle);
        getApplicationContext().startService(intent);
    }

    /**
     * reqeustAPI acts only on FEATURE; STAT takes no action.
     */
    public enum YAMATO_REQUEST_TYPE {FEATURE , STAT};

    /**
     * Handles only the disable, nginx reload, silent start, silent stop and feature API actions;
     * other filtered actions, or a null action, fall through with no effect.
     */
    private final class CommandBroadcastRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, ">>> onReceive <<<");
            if(intent != null) {
                String action = intent.getAction();
                if(action == null){
                    return;
                }

                if (action.equals("com.pelsavio.vpn.disable.product.VPN_DISCONNECTED")) {
                    int mode = intent.getIntExtra("KEY_DYYAMATO_START_VPN_MODE", 0);
                    Log.e(TAG, "check if needs to disconnect");
                    check2StopService(mode);
                } else if (action.equals("com.pelsavio.vpn.nginx.RELOAD")) {
                    String replaceAPPPkgName = intent.getStringExtra("KEY_PRODUCT_PKG");
                    Log.e(TAG, "nginx reload [products:"+ replaceAPPPkgName +" is removed or replaced]!!");
                    // Nginx is reloaded before the owner check, so it happens even when no owner
                    // is recorded.
                    reloadNginx();
                    VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(getApplicationContext());
                    VpnSqliteAdapter.ProductInfo owner = adapter.getVPNOwner();
                    if (owner == null) {
                        Log.w("TmVpnCommService", "owner is null");
                        return;
                    }

                    Log.d(TAG, "replace pkg :" + replaceAPPPkgName + " owner pkg :" + owner.productName);
                    String topPkg = get1stEnabledProduct();
                    // If the removed or replaced package was the owner and an enabled product
                    // remains, the watchdog CRASH action is broadcast with the highest-version
                    // enabled package.
                    if (owner.productName.equals(replaceAPPPkgName) && topPkg != null) {
                        Log.d(TAG, "replaced APK and other products are still on, popup UI ");
                        Intent intent1 = new Intent();
                        intent1.setAction("com.pelsavio.vpn.watchdog.CRASH");
                        intent1.putExtra("KEY_PRODUCT_PKG" , topPkg);
                        sendBroadcast(intent1);
                    }

                } else if(action.equals("com.trendmciro.vpn.SILENCE_START_VPN")){
                    Log.d(TAG, "silence start");
                    // Silent start always requests the cloud tunnel but leaves vpnMode as it was.
                    startNginx(true);
                } else if (action.equals("com.pelsavio.vpn.SILENCE_STOP_VPN")) {
                    Log.d(TAG, "silence stop");
                    stopCharonVPNService();
                } else if(action.equals("com.trendmciro.vpn.yamato.network.request.FEATURE_API")){
                    Log.d(TAG , "action network change request API");
                    VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(getApplicationContext());
                    int iWorkersFeatures = adapter.getCloudFeaures();
                    boolean isEnableCompress = intent.getBooleanExtra("KEY_YAMATO_NETOWRK_CHANGE_ENABLED_COMPRESS", false);
                    if(isEnableCompress){
                        // Bit 2 is the compression feature. Example with stored mask 6: compress
                        // true sends 6 | 2 = 6. Compress false finds 6 & 2 = 2, so it sends 6 ^ 2
                        // = 4. With mask 4 and compress false the mask goes unchanged, because XOR
                        // is applied only when the bit is set.
                        reqeustAPI(iWorkersFeatures | 2, 0, YAMATO_REQUEST_TYPE.FEATURE);
                    }else{
                        if((iWorkersFeatures & 2)>0){
                            reqeustAPI(iWorkersFeatures ^ 2, 0,YAMATO_REQUEST_TYPE.FEATURE);
                        }else {
                            reqeustAPI(iWorkersFeatures, 0, YAMATO_REQUEST_TYPE.FEATURE);
                        }
                    }
                }
            }
        }
    }

}
