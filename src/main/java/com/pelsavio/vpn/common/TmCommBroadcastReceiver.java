/*
 * Reacts to VPN-related broadcasts and answers with "VPN_DISCONNECTED" broadcasts addressed to
 * product packages. onReceive returns at once when the VPN components are missing, then dispatches
 * on the action. Init refreshes the block device list, and stop starts the Charon VPN service with
 * a profile bundle. Boot tries a background VPN start and, failing that, notifies the stored owner
 * or a deferred ask-later package. Watchdog proxy notices are forwarded as hotspot or proxy
 * events, and watchdog crash notices become CRASH notifications. Reboot and crash notices are
 * throttled to one per 3000 ms through static timestamps that outlive a single receiver instance.
 */
package com.pelsavio.vpn.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelsavio.vpn.common.data.AskReboot;
import com.pelsavio.vpn.error.PackageChecker;
import com.pelsavio.vpn.global.DBStateManager;
import com.pelsavio.vpn.global.YamatoGlobal;
import com.pelsavio.vpn.global.YamatoVPN;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.vpn.utils.ProxyUtils;
import com.pelsavio.vpn.utils.YamatoVpnUtils;

import java.util.ArrayList;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.CharonVpnService;

public class TmCommBroadcastReceiver extends BroadcastReceiver {
    private final static String TAG = "TmVpnBroadCast";
    /**
     * Context of the broadcast being handled. onReceive assigns it before calling any helper that
     * reads it, such as sendRebootBroadcast and printDebug.
     */
    private Context mContext;
    /**
     * Millisecond times of the last reboot and crash notices; 0 means none has been sent yet.
     */
    private static long rebootLastTime = 0;
    private static long crashLastTime = 0;

    @Override
    public void onReceive(final Context context, Intent intent) {

        mContext = context;

        // if VPN Components doesn't exist in system, we won't let receiver care anything
        if (!PackageChecker.isVPNComponentsExist(context)) {
            return;
        }

        // This app's own package; the crash branch acts only when the broadcast names it.
        String currPkgName = context.getApplicationContext().getPackageName();
        String recvPkgName = intent.getPackage();
        if(intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Log.d(TAG, "onReceive currPkgName[" + currPkgName + "], recvPkgName[" + recvPkgName + "], action : " + action);
                if(action.equals("com.pelsavio.vpn.YAMATO_INIT")){
                    // initialize block device list
                    YamatoGlobal.updateBlockDeviceList(mContext);
                } else if(action.equals("com.pelsavio.vpn.comm.STOP")){
                    // Goes through changeVPNService, which starts CharonVpnService with a profile
                    // bundle and command extras.
                    changeVPNService();
                } else if(action.equals("com.pelsavio.vpn.comm.RESTART")) {
                    // nothing to do on restart
                } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    // when system boot, we auto start VPN.
                    boolean ret = YamatoVpnUtils.startVpnInBackground(context);
                    // The owner and ask-later checks below run only when the background start
                    // returns false.
                    if (!ret) {
                        // VPN was not started in background; if it is not running, notify the owner
                        YamatoVPN.getStatus(context, new YamatoVPN.VPNCallback() {
                            @Override
                            public void result(boolean vpnIsEnabled, boolean hasProductEnabled) {
                                Log.d(TAG, "after boot, vpn:" + vpnIsEnabled + " , product:" + hasProductEnabled);
                                // The notification path runs only when the VPN is reported off. It
                                // runs on a separate thread because it sleeps and reads the
                                // database.
                                if (!vpnIsEnabled) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // A 500 ms pause before the owner is read; an
                                                // interrupt is only logged, and the check still
                                                // runs.
                                                Thread.sleep(500);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                // check the VPN owner stored in DB
                                                DBStateManager mDBStateManager = new DBStateManager(mContext);
                                                VpnSqliteAdapter.ProductInfo vpnOwnerInfo = VpnSqliteAdapter.getInstance(mContext).getVPNOwner();
                                                printDebug();
                                                long currentRebootTime = System.currentTimeMillis();
                                                // The stored owner must exist, be enabled and be
                                                // this app, so each installed app handles only its
                                                // own boot notice.
                                                if (vpnOwnerInfo != null && vpnOwnerInfo.productName != null && vpnOwnerInfo.isEnable &&
                                                        vpnOwnerInfo.productName.equals(context.getApplicationContext().getPackageName())) {
                                                    Log.d(TAG, "vpnOwner:" + vpnOwnerInfo.productName);
                                                    // To prevent more broadcasts being triggered in a short time, check the last reboot time
                                                    if (rebootLastTime == 0 || ((currentRebootTime - rebootLastTime) > 3000)) {
                                                        Log.e(TAG, "owner:" + vpnOwnerInfo.productName + " isEnabled:" + vpnOwnerInfo.isEnable);
                                                        if (mDBStateManager.isPackageInstalled(vpnOwnerInfo.productName)) {
                                                            sendRebootBroadcast(vpnOwnerInfo.productName, "REBOOT");
                                                            Log.e(TAG, "send broadcast reboot pkg:" + vpnOwnerInfo.productName);
                                                            // The time is recorded only when a broadcast is
                                                            // actually sent, so an uninstalled owner does not
                                                            // open a throttle window.
                                                            rebootLastTime = currentRebootTime;
                                                        }
                                                    }
                                                } else {
                                                    Log.e(TAG, " No Owner or owner not enabled");
                                                    // With no enabled owner for this app, an ask-later
                                                    // choice saved in preferences decides which package
                                                    // gets the reboot notice.
                                                    AskReboot askReboot = PreferenceUtils.isAskLaterAtReboot(context);
                                                    Log.d(TAG, "askReboot popup:" + askReboot.isPopup);
                                                    if (askReboot.isPopup && askReboot.pkgName != null) {
                                                        Log.d(TAG, "askReboot pkgName:" + askReboot.pkgName);
                                                        sendRebootBroadcast(askReboot.pkgName, "REBOOT");
                                                        // Saving an AskReboot with isPopup false makes the
                                                        // saved request fire only once.
                                                        AskReboot tmpAskReboot = new AskReboot();
                                                        tmpAskReboot.isPopup = false;
                                                        PreferenceUtils.setAskLaterAtReboot(context, tmpAskReboot);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG, e.toString());
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                }
                            }
                        });
                    }
                }
                else if (action.equals("com.pelsavio.vpn.watchdog.PROXY_ENABLED")) {
                    // check the pkg name, currently we only get proxy notification from watchdog
                    String pkgName = context.getApplicationContext().getPackageName();
                    // Only a notice addressed by KEY_PRODUCT_PKG to this app's package is
                    // forwarded; any other notice is ignored.
                    if (pkgName.equals(intent.getStringExtra("KEY_PRODUCT_PKG"))) {
                        Intent targetIntent = new Intent();
                        boolean hotspotEnable = ProxyUtils.isWifiAPEnable(context.getApplicationContext());
                        // An active Wi-Fi hotspot takes precedence, so HOTSPOT_USED is sent
                        // instead of PROXY_USED.
                        if (hotspotEnable) {
                            Log.d(TAG, "send broadcast hotspot is used, pkg:" + pkgName);
                            targetIntent.setAction("com.pelsavio.vpn.HOTSPOT_USED");
                        } else {
                            Log.d(TAG, "send broadcast proxy is used, pkg:" + pkgName);
                            targetIntent.setAction("com.pelsavio.vpn.PROXY_USED");
                        }
                        targetIntent.putExtra("KEY_PRODUCT_PKG", pkgName);
                        context.sendBroadcast(targetIntent);
                    }
                }
                else if(action.equals("com.pelsavio.vpn.watchdog.CRASH")) {
                    // KEY_ASK_LATER defaults to false, so a crash notice without it goes through
                    // the database check.
                    boolean isLater = intent.getBooleanExtra("KEY_ASK_LATER", false);
                    String recevedPkgName = intent.getStringExtra("KEY_PRODUCT_PKG");
                    Log.e(TAG, "crash action recevedPkgName : " + recevedPkgName + " isLater : " + isLater);
                    if (isLater) {
                        Log.e(TAG, "crash action by later");
                        if (currPkgName.equals(recevedPkgName)) {
                            Log.e(TAG, "[later] send broadcast disconnected pkg:" + currPkgName);
                            sendLaterNotify(context, currPkgName, System.currentTimeMillis());
                        }
                    } else {
                        Log.e(TAG, "crash action need to check DB");
                        VpnSqliteAdapter mVpnSqliteAdapter = VpnSqliteAdapter.getInstance(mContext);
                        // Without the later flag, a notice goes out only while the database
                        // reports a product in use and the crash names this app.
                        if (mVpnSqliteAdapter != null && mVpnSqliteAdapter.isAnyProductInUse()) {
                            if (currPkgName.equals(recevedPkgName)) {
                                Log.e(TAG, "[crash] send broadcast disconnected pkg:" + currPkgName);
                                sendLaterNotify(context, currPkgName, System.currentTimeMillis());
                            }
                        } else {
                            Log.e(TAG, "crash action db is null !! Should not be here");
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a VPN_DISCONNECTED broadcast that names the target package and the disconnect type in
     * extras, and sends it through mContext.
     */
    private void sendRebootBroadcast(String owner, String type) {
        Log.d(TAG, "[sendRebootBroadcast]");
        Intent intent = new Intent();
        intent.setAction("com.pelsavio.vpn.ui.VPN_DISCONNECTED");
        intent.putExtra("KEY_PRODUCT_PKG", owner);
        intent.putExtra("KEY_VPN_DISCONNECTED_TYPE", type);
        mContext.sendBroadcast(intent);
    }

    private void sendLaterNotify(Context context, String pkgName, long currentCrashTime) {
        // If Proxy or hotspot used, we do not follow the basic flow; check Hotspot/Proxy broadcast instead
        if (!(crashLastTime == 0 || ((currentCrashTime - crashLastTime) > 3000))) {
            return;
        }
        // While a proxy or hotspot is in use nothing is sent and crashLastTime stays unchanged, so
        // the next crash is not throttled by this one.
        if (ProxyUtils.isProxyOrHotsportUsed(context)) {
            Log.d(TAG, "proxy or hotspot used, using the Proxy/Hotspot broadcast");
        } else {
            Log.e(TAG, "[sendLaterNotify] pkgName:" + pkgName + ", currentCrashTime:" + currentCrashTime +
                    " crashLastTime:" + crashLastTime);
            crashLastTime = currentCrashTime;
            Intent intent = new Intent();
            intent.setAction("com.pelsavio.vpn.ui.VPN_DISCONNECTED");
            intent.putExtra("KEY_PRODUCT_PKG", pkgName);
            intent.putExtra("KEY_VPN_DISCONNECTED_TYPE", "CRASH");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Starts CharonVpnService with the profile bundle plus command, start-mode and new-VPN extras.
     * The profile comes from getVpnProfile, so the bundle depends on what that returns.
     */
    public void changeVPNService() {
        Log.d(TAG, "[changeVPNService]");
        Intent startCharonServiceIntent = new Intent(mContext, CharonVpnService.class);
        // Prepare profile
        VpnProfile profile = getVpnProfile();
        Bundle bundle = getBundleVpnProfile(profile);
        bundle.putInt("CHARON_VPN_COMMAND", 3);
        bundle.putInt("KEY_DYYAMATO_START_VPN_MODE", 1);
        bundle.putBoolean("NEW_VPN", true);
        startCharonServiceIntent.putExtras(bundle);
        // start to enable VPN
        mContext.startService(startCharonServiceIntent);
    }

    /**
     * Copies the profile's id, username, password and name into a new Bundle under the keys used
     * for the Charon service intent.
     */
    public Bundle getBundleVpnProfile(VpnProfile newProfile) {
        Bundle bundle = new Bundle();
        bundle.putLong("_id", newProfile.getId());
        bundle.putString("username", newProfile.getUsername());
        bundle.putString("password", newProfile.getPassword());
        bundle.putString("org.strongswan.android.MainActivity.PROFILE_NAME", newProfile.getName());
        return bundle;
    }

    /**
     * Logs each product row and its enabled flag between marker lines, and does nothing when the
     * list is null.
     */
    private void printDebug() {
        VpnSqliteAdapter vpnSqliteAdapter = VpnSqliteAdapter.getInstance(mContext);
        ArrayList<VpnSqliteAdapter.ProductInfo> list = vpnSqliteAdapter.getProductList();
        if (list != null) {
            Log.e(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            for (VpnSqliteAdapter.ProductInfo info: list) {
                Log.e(TAG, "product:" + info.productName + " enabled:" + info.isEnable);
            }
            Log.e(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        }
    }

    // dummy function
    public VpnProfile getVpnProfile() {
        return null;
    }
}
