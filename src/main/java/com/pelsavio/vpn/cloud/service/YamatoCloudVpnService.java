package com.pelsavio.vpn.cloud.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.vpn.cloud.data.YamatoCloudVpnConstatnts;
import com.pelsavio.vpn.cloud.utils.RetrofitYamatoTaskImpl;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.common.TmVPNStateCallback;
import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.wireguard.android.WGManager;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.android.model.TunnelManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrolin.android.CIDR;
import org.alrolin.android.CIDRWrapper;
import org.alrolin.android.IOvpnAndroidAPI;
import org.alrolin.android.OvpnBinaryCore;
import org.alrolin.android.OvpnManagementCore;
import org.alrolin.android.configstore.FileConfigStore;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

/**
 * The cloud VPN. Started with "com.pelsavio.cloud.vpn.command.INTENT": 2 connects, 3 disconnects.
 * "KEY_VPN_CLOUD_TYPE" picks the engine: VPN_CLOUD_TYPE_WG (WireGuard, WGManager),
 * VPN_CLOUD_TYPE_OVPN (OpenVPN, OvpnBinaryCore driven through OvpnManagementCore, whose tun this
 * service opens), VPN_CLOUD_TYPE_SMART (WireGuard where the region has a WireGuard gateway, else or
 * when it fails OpenVPN); without a type, or with VPN_CLOUD_TYPE_IPSEC, the strongSwan charon engine
 * connects to "KEY_VPN_GATEWAY" with "KEY_VPN_CERT_P12_PWD". WireGuard and OpenVPN use the region
 * picked in the server list and the certificates and templates YamatoCertManager keeps; missing
 * certificates are downloaded first (VPN_SERVER_DOWNLOAD_CERT_ERROR when that fails).
 * Each change is broadcast to this app as VPN_STATE_ACTION (20 connecting, 17 connected, 19
 * disconnecting, 18 disconnected with VPN_ERROR_CODE, 21 revoked), told to the callbacks registered
 * through the binder of action <package>.YAMATO_CLOUD_VPN_SERVICE (0 connected, 2 disconnected), and
 * shown in the ongoing notification while a connection is on.
 */
public class YamatoCloudVpnService extends VpnService implements IOvpnAndroidAPI {
    private static final String TAG = "YamatoCloudVpnService";

    private static final String KEY_VPN_CLOUD_TYPE = "KEY_VPN_CLOUD_TYPE";
    private static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    private static final String KEY_VPN_DEVICE_ID = "KEY_VPN_DEVICE_ID";
    private static final String KEY_VPN_GATEWAY = "KEY_VPN_GATEWAY";
    private static final String KEY_VPN_CERT_P12_PWD = "KEY_VPN_CERT_P12_PWD";
    private static final String KEY_VPN_NAME = "KEY_VPN_NAME";

    private static final String VPN_CLOUD_TYPE_SMART = "VPN_CLOUD_TYPE_SMART";
    private static final String VPN_CLOUD_TYPE_OVPN = "VPN_CLOUD_TYPE_OVPN";
    private static final String VPN_CLOUD_TYPE_WG = "VPN_CLOUD_TYPE_WG";

    // TmVPNStateCallback codes, as the local VPN service (TmVpnCommService) sends them.
    private static final int CALLBACK_CONNECTED = 0;
    private static final int CALLBACK_DISCONNECTED = 2;

    /**
     * The app's VPN notification (NotificationHandler.VPN_NOTIFICATION_ID), so the state messages
     * the app posts there replace this one instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 784;
    private static final String NOTIFICATION_CHANNEL_ID = "cloud_vpn";

    private enum Engine {
        NONE,
        IPSEC,
        OVPN,
        WG
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, TmVPNStateCallback> mListeners =
            Collections.synchronizedMap(new HashMap<String, TmVPNStateCallback>());
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    // Written on the main thread only; read by binder threads too.
    private volatile VpnStateService.State mState = VpnStateService.State.DISABLED;
    private Engine mEngine = Engine.NONE;
    /**
     * Bumped whenever an engine is started or dropped, so late results of an earlier one are
     * ignored.
     */
    private volatile int mSession;

    private String mCloudType;
    private String mRegion;
    private String mDeviceId;
    private String mVpnName;
    private int mProtocol = YamatoCloudVpnConstatnts.VPN_PROTOCOL_UNKNOWN;
    private int mRetryCount;

    private WGManager mWGManager;
    private BroadcastReceiver mCharonReceiver;

    // OpenVPN tun settings, filled by the management thread before it asks for the tun.
    private OvpnManagementCore mOvpnManagement;
    private CIDR mLocalIP;
    private int mMtu;
    private final List<String> mDnsList = new ArrayList<>();
    private final CIDRWrapper mRoutes = new CIDRWrapper();
    private String mLastTunConfig;

    private final YamatoCloudVPNRemoteService.Stub mBinder = new YamatoCloudVPNRemoteService.Stub() {
        @Override
        public boolean isVpnConnected() throws RemoteException {
            return mState == VpnStateService.State.CONNECTED;
        }

        @Override
        public int getState() throws RemoteException {
            return mState.ordinal();
        }

        @Override
        public void registerCallback(String pkgName, TmVPNStateCallback cb) throws RemoteException {
            Log.i(TAG, "registerCallback: " + pkgName);
            mListeners.put(pkgName, cb);
        }

        @Override
        public void unregisterCallback(String pkgName) throws RemoteException {
            Log.i(TAG, "unregisterCallback: " + pkgName);
            mListeners.remove(pkgName);
        }

        // As in the local VPN service, the cloud engines take no white list or per-app block
        // list; the calls are only logged.
        @Override
        public void enableWhiteList(boolean isEnabled) throws RemoteException {
            Log.i(TAG, "enableWhiteList: " + isEnabled);
        }

        @Override
        public void blockApp(String pkgName) throws RemoteException {
            Log.i(TAG, "blockApp: " + pkgName);
        }

        @Override
        public void unblockApp(String pkgName) throws RemoteException {
            Log.i(TAG, "unblockApp: " + pkgName);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds the VPN interface; the app's own clients get the remote service.
        if (intent != null && VpnService.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        Log.d(TAG, "onBind: " + (intent == null ? null : intent.getStringExtra("TYPE")));
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Log.d(TAG, "onStartCommand - intent is null");
            return START_STICKY;
        }
        int command = intent.getIntExtra(YamatoCloudVpnConstatnts.CLOUD_SERVICE_VPN_COMMAND, -1);
        Log.d(TAG, "onStartCommand command: " + command);

        if (command == YamatoCloudVpnConstatnts.CODE_SERVICE_START_CLOUD) {
            startVpn(intent.getExtras());
        } else if (command == YamatoCloudVpnConstatnts.CODE_SERVICE_STOP) {
            stopVpn(YamatoCloudVpnConstatnts.VPN_MANUAL_DISCONNECT);
        } else {
            // Started only so that it runs before being bound.
            Log.d(TAG, "onStartCommand - not a vpn command");
        }
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        // The user turned the VPN off in the system, or another VPN app took over.
        Log.d(TAG, "onRevoke");
        if (mState != VpnStateService.State.DISABLED) {
            sendState(YamatoCloudVpnConstatnts.VPN_REVOKE, 0, "");
            dropEngine();
            setDisconnected(YamatoCloudVpnConstatnts.VPN_MANUAL_DISCONNECT, "");
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (mState != VpnStateService.State.DISABLED) {
            dropEngine();
            setDisconnected(YamatoCloudVpnConstatnts.VPN_COMMON_ERROR, "service destroyed");
        }
        mDisposables.clear();
        super.onDestroy();
    }

    private void startVpn(Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        if (mState != VpnStateService.State.DISABLED) {
            // A new start replaces the running connection, e.g. for another region.
            Log.d(TAG, "restart, current engine: " + mEngine);
            dropEngine();
        }

        mCloudType = extras.getString(KEY_VPN_CLOUD_TYPE);
        mVpnName = extras.getString(KEY_VPN_NAME);
        mRetryCount = 0;

        String deviceId = extras.getString(KEY_DEVICE_ID, extras.getString(KEY_VPN_DEVICE_ID));
        if (deviceId != null) {
            PreferenceUtils.setCurrentDeviceId(this, deviceId);
        } else {
            deviceId = PreferenceUtils.getCurrentDeviceId(this);
        }
        mDeviceId = deviceId;
        if (mCloudType != null) {
            PreferenceUtils.setCloudType(this, mCloudType);
        }

        mState = VpnStateService.State.CONNECTING;
        showNotification(R.string.cloud_vpn_notification_connecting);

        if (VPN_CLOUD_TYPE_WG.equals(mCloudType) || VPN_CLOUD_TYPE_OVPN.equals(mCloudType)
                || VPN_CLOUD_TYPE_SMART.equals(mCloudType)) {
            // The server list keeps the chosen data centre as the current gateway; the OpenVPN
            // core reads it back as the current region.
            String region = PreferenceUtils.getCurrentVPNGateway(this);
            if (TextUtils.isEmpty(region)) {
                region = PreferenceUtils.getCurrentRegion(this);
            }
            mRegion = region;
            PreferenceUtils.setCurrentRegion(this, region);
            Log.d(TAG, "cloud type: " + mCloudType + ", region: " + region);

            if (YamatoCertManager.isAllCertsExistByPkgName(this)) {
                startCloudEngine();
            } else {
                downloadCertsAndStart();
            }
        } else {
            String gateway = extras.getString(KEY_VPN_GATEWAY);
            String p12Pwd = extras.getString(KEY_VPN_CERT_P12_PWD);
            if (p12Pwd == null) {
                p12Pwd = PreferenceUtils.getCertPwd(this);
            }
            mRegion = gateway;
            startIPSec(gateway, p12Pwd);
        }
    }

    /**
     * The device's certificates, then the gateway lists (which give WireGuard its gateways), as
     * the Wi-Fi service fetches them before it starts the VPN; then the engine.
     */
    private void downloadCertsAndStart() {
        Log.d(TAG, "certificates missing, download them for " + mDeviceId);
        final int session = ++mSession;
        final RetrofitYamatoTaskImpl task = RetrofitYamatoTaskImpl.get(this);
        mDisposables.add(task.startDownloadCertsChain(mDeviceId, mDeviceId, GlobalConstraints.isJPBuild())
                .flatMap(success -> {
                    if (!success) {
                        throw new IllegalStateException("no certificates");
                    }
                    return task.getGatewayList(mDeviceId, mDeviceId);
                })
                .ignoreElements()
                .subscribe(() -> {
                    if (session == mSession) {
                        startCloudEngine();
                    }
                }, throwable -> {
                    Log.e(TAG, "certificate download: " + throwable.getMessage());
                    if (session == mSession) {
                        setDisconnected(YamatoCloudVpnConstatnts.VPN_SERVER_DOWNLOAD_CERT_ERROR, "certificate download failed");
                    }
                }));
    }

    /**
     * OpenVPN, WireGuard, or in smart mode WireGuard where the region has a WireGuard gateway.
     * A changed ad-block setting goes to the cloud first.
     */
    private void startCloudEngine() {
        if (PreferenceUtils.isAdBlockChanged(this)) {
            updateAdBlock();
        }
        TunnelManager.loadGatewayList(this);
        if (VPN_CLOUD_TYPE_OVPN.equals(mCloudType)) {
            startOvpn();
        } else if (VPN_CLOUD_TYPE_WG.equals(mCloudType) || getWGManager().isRegionSupport(mRegion)) {
            startWG();
        } else {
            startOvpn();
        }
    }

    /**
     * Sets the device's ad blocking in the cloud and tells the app the result
     * (FEATURE_UPDATE_ACTION); the changed flag is cleared once the cloud has it.
     */
    private void updateAdBlock() {
        final boolean enabled = PreferenceUtils.isAdBlockEnabled(this);
        RetrofitYamatoTaskImpl.get(this).enableFeature(mDeviceId, enabled).subscribe(
                success -> sendFeatureUpdate(enabled, success, ""),
                throwable -> sendFeatureUpdate(enabled, false, String.valueOf(throwable.getMessage())));
    }

    private void sendFeatureUpdate(boolean enabled, boolean success, String msg) {
        if (success) {
            PreferenceUtils.setAdBlockChanged(this, false);
        }
        Intent intent = new Intent(YamatoCloudVpnConstatnts.FEATURE_UPDATE_ACTION);
        intent.setPackage(getPackageName());
        intent.putExtra(YamatoCloudVpnConstatnts.FEATURE_KEY, "adblock");
        intent.putExtra(YamatoCloudVpnConstatnts.ENABLED_KEY, enabled);
        intent.putExtra(YamatoCloudVpnConstatnts.SUCCESS_KEY, success);
        intent.putExtra(YamatoCloudVpnConstatnts.MSG_KEY, msg);
        sendBroadcast(intent);
    }

    private void stopVpn(int errorCode) {
        if (mState == VpnStateService.State.DISABLED) {
            Log.d(TAG, "stopVpn: already disconnected");
            return;
        }
        mState = VpnStateService.State.DISCONNECTING;
        showNotification(R.string.cloud_vpn_notification_disconnecting);
        sendState(YamatoCloudVpnConstatnts.VPN_DISCONNECTING, errorCode, "");
        dropEngine();
        setDisconnected(errorCode, "");
    }

    // ---- engines ----

    private void startWG() {
        final int session = ++mSession;
        mEngine = Engine.WG;
        mProtocol = YamatoCloudVpnConstatnts.VPN_PROTOCOL_WG;
        sendState(YamatoCloudVpnConstatnts.VPN_CONNECTING, 0, "");

        WGManager wgManager = getWGManager();
        // Subscribed before the toggle, which hands the tunnel this listener: a tunnel that goes
        // down by itself ends the connection.
        mDisposables.add(wgManager.getStateObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                    Log.d(TAG, "WireGuard state: " + state);
                    if (state == Tunnel.State.DOWN) {
                        onEngineFailed(session, YamatoCloudVpnConstatnts.VPN_COMMON_ERROR, "tunnel down");
                    }
                }, throwable -> Log.e(TAG, "WireGuard state", throwable)));

        mDisposables.add(wgManager.toggle(mRegion)
                .subscribe(state -> {
                    Log.d(TAG, "WireGuard toggle: " + state);
                    if (state == Tunnel.State.UP) {
                        checkWGReachable(session);
                    } else {
                        onEngineFailed(session, YamatoCloudVpnConstatnts.VPN_COMMON_ERROR, "tunnel not up");
                    }
                }, throwable -> {
                    Log.e(TAG, "WireGuard toggle", throwable);
                    onEngineFailed(session, YamatoCloudVpnConstatnts.VPN_COMMON_ERROR, String.valueOf(throwable.getMessage()));
                }));
    }

    /**
     * A WireGuard tunnel comes up without a handshake, so the connection counts only once its
     * server answers.
     */
    private void checkWGReachable(final int session) {
        mDisposables.add(getWGManager().isServerReachable()
                .subscribe(reachable -> {
                    if (reachable) {
                        onEngineConnected(session);
                    } else {
                        onEngineFailed(session, YamatoCloudVpnConstatnts.VPN_TEST_INTERNET_ERROR, "server unreachable");
                    }
                }, throwable -> onEngineFailed(session, YamatoCloudVpnConstatnts.VPN_TEST_INTERNET_ERROR,
                        String.valueOf(throwable.getMessage()))));
    }

    private WGManager getWGManager() {
        if (mWGManager == null) {
            mWGManager = new WGManager(getApplicationContext());
        }
        return mWGManager;
    }

    private void startOvpn() {
        final int session = ++mSession;
        mEngine = Engine.OVPN;
        mProtocol = YamatoCloudVpnConstatnts.VPN_PROTOCOL_OVPN;
        sendState(YamatoCloudVpnConstatnts.VPN_CONNECTING, 0, "");

        FileConfigStore configStore = new FileConfigStore(this);
        if (configStore.load(mRegion) != null) {
            runOvpn(session);
        } else {
            Log.d(TAG, "download OpenVPN template for " + mRegion);
            mDisposables.add(configStore.loadFromRemote(mRegion, mDeviceId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(template -> runOvpn(session),
                            throwable -> {
                                Log.e(TAG, "OpenVPN template", throwable);
                                onEngineFailed(session, YamatoCloudVpnConstatnts.VPN_COMMON_ERROR,
                                        String.valueOf(throwable.getMessage()));
                            }));
        }
    }

    /**
     * The management core listens first; the binary, started with the written config, connects to
     * it, asks this service for the tun and reports its states through updateStateToUser.
     */
    private void runOvpn(final int session) {
        if (session != mSession) {
            return;
        }
        synchronized (this) {
            mLocalIP = null;
            mDnsList.clear();
            mRoutes.clear();
            mLastTunConfig = null;
        }
        mOvpnManagement = new OvpnManagementCore(this, this);
        new Thread(mOvpnManagement, "OvpnManagement").start();

        final Context context = getApplicationContext();
        new Thread(() -> {
            try {
                new OvpnBinaryCore(context).run();
            } catch (LinkageError e) {
                // The native helper library of the OpenVPN binary is missing on this device.
                Log.e(TAG, "OpenVPN binary", e);
            }
            mHandler.post(() -> onEngineFailed(session, YamatoCloudVpnConstatnts.VPN_COMMON_ERROR, "OpenVPN exited"));
        }, "OvpnProcess").start();
    }

    private void startIPSec(String gateway, String p12Pwd) {
        final int session = ++mSession;
        mEngine = Engine.IPSEC;
        mProtocol = YamatoCloudVpnConstatnts.VPN_PROTOCOL_UNKNOWN;
        sendState(YamatoCloudVpnConstatnts.VPN_CONNECTING, 0, "");

        mCharonReceiver = new BroadcastReceiver() {
            // A DISABLE before this start's CONNECTING ends an earlier connection, not this one.
            private boolean mStarted;

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "charon: " + action);
                if (CharonVpnService.ACTION_STATE_CONNECTING.equals(action)) {
                    mStarted = true;
                } else if (CharonVpnService.ACTION_STATE_CONNECTED.equals(action)) {
                    onEngineConnected(session);
                } else if (CharonVpnService.ACTION_STATE_DISABLE.equals(action) && mStarted) {
                    onEngineFailed(session, YamatoCloudVpnConstatnts.VPN_COMMON_ERROR, "IPsec disconnected");
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(CharonVpnService.ACTION_STATE_CONNECTING);
        filter.addAction(CharonVpnService.ACTION_STATE_CONNECTED);
        filter.addAction(CharonVpnService.ACTION_STATE_DISABLE);
        BroadcastReceiverHelper.registerReceiverCompat(this, mCharonReceiver, filter, false);

        Intent intent = new Intent(this, CharonVpnService.class);
        intent.putExtra(YamatoCloudVpnConstatnts.CHARON_VPN_SERVICE_COMMAND,
                YamatoCloudVpnConstatnts.CODE_SERVICE_CHARON_START_CLOUD);
        intent.putExtra(KEY_VPN_GATEWAY, gateway);
        intent.putExtra(KEY_VPN_CERT_P12_PWD, p12Pwd);
        intent.putExtra(KEY_VPN_NAME, mVpnName);
        startService(intent);
    }

    /**
     * Stops the running engine without waiting for it; its later reports are ignored.
     */
    private void dropEngine() {
        Log.d(TAG, "dropEngine: " + mEngine);
        mSession++;
        mDisposables.clear();
        switch (mEngine) {
            case WG:
                getWGManager().stop().subscribe(
                        state -> Log.d(TAG, "WireGuard stopped: " + state),
                        throwable -> Log.e(TAG, "WireGuard stop", throwable));
                break;
            case OVPN:
                final OvpnManagementCore management = mOvpnManagement;
                mOvpnManagement = null;
                if (management != null) {
                    // Writes to the management socket, off the main thread.
                    new Thread(() -> Log.d(TAG, "OpenVPN stop sent: " + management.stopVPN()), "OvpnStop").start();
                }
                break;
            case IPSEC:
                if (mCharonReceiver != null) {
                    BroadcastReceiverHelper.unregisterReceiverCompat(this, mCharonReceiver);
                    mCharonReceiver = null;
                }
                Intent intent = new Intent(this, CharonVpnService.class);
                intent.putExtra(YamatoCloudVpnConstatnts.CHARON_VPN_SERVICE_COMMAND,
                        YamatoCloudVpnConstatnts.CODE_SERVICE_CHARON_STOP);
                startService(intent);
                break;
            default:
                break;
        }
        mEngine = Engine.NONE;
    }

    private void onEngineConnected(int session) {
        if (session != mSession || mState != VpnStateService.State.CONNECTING) {
            return;
        }
        Log.d(TAG, "connected, engine: " + mEngine);
        mState = VpnStateService.State.CONNECTED;
        showNotification(R.string.cloud_vpn_notification_connected);
        sendState(YamatoCloudVpnConstatnts.VPN_CONNECTED, 0, "");
        notifyListeners(CALLBACK_CONNECTED);
    }

    /**
     * The engine could not connect, or its connection ended. In smart mode a failed WireGuard
     * attempt switches once to OpenVPN.
     */
    private void onEngineFailed(int session, int errorCode, String msg) {
        if (session != mSession) {
            return;
        }
        Log.d(TAG, "engine " + mEngine + " failed (" + errorCode + "): " + msg);
        boolean smartSwitch = VPN_CLOUD_TYPE_SMART.equals(mCloudType) && mEngine == Engine.WG
                && mState == VpnStateService.State.CONNECTING && mRetryCount == 0;
        dropEngine();
        if (smartSwitch) {
            mRetryCount++;
            Intent intent = new Intent(YamatoCloudVpnConstatnts.VPN_SMART_SWITCH);
            intent.setPackage(getPackageName());
            intent.putExtra(YamatoCloudVpnConstatnts.VPN_PROTOCOL, YamatoCloudVpnConstatnts.VPN_PROTOCOL_OVPN);
            sendBroadcast(intent);
            startOvpn();
            return;
        }
        setDisconnected(errorCode, msg);
    }

    private void setDisconnected(int errorCode, String msg) {
        mState = VpnStateService.State.DISABLED;
        stopForeground(true);
        sendState(YamatoCloudVpnConstatnts.VPN_DISCONNECTED, errorCode, msg);
        notifyListeners(CALLBACK_DISCONNECTED);
    }

    // ---- reporting ----

    private void sendState(int state, int errorCode, String msg) {
        Log.d(TAG, "sendState: " + state + ", error: " + errorCode);
        Bundle details = new Bundle();
        details.putInt(YamatoCloudVpnConstatnts.VPN_PROTOCOL, mProtocol);
        details.putString(YamatoCloudVpnConstatnts.VPN_MSG, msg);
        Bundle retryInfo = new Bundle();
        retryInfo.putInt(YamatoCloudVpnConstatnts.KEY_RESTART_COUNTER, mRetryCount);

        Intent intent = new Intent(YamatoCloudVpnConstatnts.VPN_STATE_ACTION);
        intent.setPackage(getPackageName());
        intent.putExtra(YamatoCloudVpnConstatnts.VPN_STATE, state);
        intent.putExtra(YamatoCloudVpnConstatnts.VPN_ERROR_CODE, errorCode);
        intent.putExtra(YamatoCloudVpnConstatnts.VPN_DETAILS, details);
        intent.putExtra(YamatoCloudVpnConstatnts.VPN_REGION, mRegion);
        intent.putExtra(YamatoCloudVpnConstatnts.VPN_RETRY_INFO, retryInfo);
        sendBroadcast(intent);
    }

    private void notifyListeners(int stateValue) {
        Object[] entries;
        synchronized (mListeners) {
            entries = mListeners.entrySet().toArray();
        }
        for (Object item : entries) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, TmVPNStateCallback> entry = (Map.Entry<String, TmVPNStateCallback>) item;
            if (entry.getValue() == null) {
                continue;
            }
            try {
                entry.getValue().notifyChange(stateValue);
            } catch (DeadObjectException e) {
                Log.e(TAG, "listener gone: " + entry.getKey());
                mListeners.remove(entry.getKey());
            } catch (RemoteException e) {
                Log.e(TAG, "notifyChange " + entry.getKey(), e);
            }
        }
    }

    private void showNotification(int textId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.cloud_vpn_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ico_notifi_5)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(textId))
                .setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.build());
    }

    // ---- IOvpnAndroidAPI: called on the OpenVPN management thread ----

    @Override
    public synchronized ParcelFileDescriptor openTun() {
        if (mLocalIP == null) {
            Log.e(TAG, "openTun without a local address");
            return null;
        }
        Builder builder = new Builder();
        builder.addAddress(mLocalIP.m_ip, mLocalIP.m_len);
        for (String dns : mDnsList) {
            builder.addDnsServer(dns);
        }
        for (CIDRWrapper.ipAddress route : mRoutes.getCIDRs(true)) {
            builder.addRoute(route.getIP(), route.m_len);
        }
        if (mMtu > 0) {
            builder.setMtu(mMtu);
        }
        builder.setSession(TextUtils.isEmpty(mVpnName) ? String.valueOf(mRegion) : mVpnName);
        mLastTunConfig = tunConfig();
        ParcelFileDescriptor tun;
        try {
            tun = builder.establish();
        } catch (RuntimeException e) {
            Log.e(TAG, "establish", e);
            tun = null;
        }
        Log.d(TAG, "openTun: " + mLastTunConfig + " -> " + tun);
        // OpenVPN sends the settings again before the next tun.
        mLocalIP = null;
        mDnsList.clear();
        mRoutes.clear();
        return tun;
    }

    @Override
    public void updateStateToUser(String state, String logmessage) {
        Log.d(TAG, "OpenVPN state: " + state + " " + logmessage);
        if ("CONNECTED".equals(state)) {
            final int session = mSession;
            mHandler.post(() -> {
                if (mEngine == Engine.OVPN) {
                    onEngineConnected(session);
                }
            });
        }
    }

    /**
     * The same settings as the tun already open keep it; other settings get a new tun, opened
     * before the old one closes.
     */
    @Override
    public synchronized String getTunStatus() {
        return tunConfig().equals(mLastTunConfig) ? "NOACTION" : "OPEN_BEFORE_CLOSE";
    }

    @Override
    public synchronized void addRoute(String dest, String mask, String gw, String device) {
        CIDR route = new CIDR(dest, mask);
        route.normalize();
        mRoutes.addIP(route, true);
    }

    /**
     * OpenVPN's IFCONFIG: local address, netmask (the peer address in net30/p2p topology, which
     * gives a /32), MTU and topology.
     */
    @Override
    public synchronized void setLocalIP(String cidr, String ifconfig_local, int mtu, String mode) {
        Log.d(TAG, "setLocalIP: " + cidr + " " + ifconfig_local + " mtu " + mtu + " " + mode);
        mLocalIP = new CIDR(cidr, ifconfig_local);
        mMtu = mtu;
    }

    @Override
    public synchronized void addDNS(String addr) {
        mDnsList.add(addr);
    }

    private String tunConfig() {
        return mLocalIP + " mtu " + mMtu + " dns " + mDnsList + " routes " + mRoutes.getCIDRs(true);
    }
}
