package com.pelsavio.vpn.utils;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.service.TmVpnCommService;

public class YamatoVpnUtils {
    private static final String TAG = "YamatoVpnUtils";

    /**
     * VpnService.prepare returns null only once the user has already granted VPN consent. A
     * non-null Intent means consent is still needed, and that cannot be obtained from the
     * background.
     */
    public static boolean isAbleToEnableVpn(Context context) {
        if (!YamatoCertManager.isAllCertsExistByPkgName(context)) {
            Log.d(TAG, "[isAbleToEnableVpn] Certificate not found. Can't auto restart vpn!");
            return false;
        }
        if (VpnService.prepare(context) != null) {
            Log.d(TAG, "[isAbleToEnableVpn] VPN not yet prepared. Can't auto restart vpn!");
            return false;
        }
        Log.d(TAG, "[isAbleToEnableVpn] return true");
        return true;
    }

    /**
     * Auto start VPN, even when the app is not running.
     * 1. The certificates must exist and the VPN must have been prepared.
     * 2. In local mode the VPN is started directly.
     * 3. In cloud mode it is started only if an auto-restart feature is enabled.
     * @param context
     * @return true if the VPN could be enabled. *Note, we use VpnService.prepare(context) to decide if vpn has been prepared by user. If the method returns null, our VPN must be prepared.
     */
    public static boolean startVpnInBackground(Context context) {
        Log.d(TAG, "[startVpnInBackground] startVpnInBackground");
        if (isAbleToEnableVpn(context)) {
            int mode = PreferenceUtils.getVpnMode(context);
            // mode 1: local mode
            if (mode == 1) {
                Log.d(TAG, "[startVpnInBackground] local mode");
                Intent intent = new Intent(context, TmVpnCommService.class);
                intent.putExtra("VPN_COMMAND", 1);
                context.startService(intent);
            } else {
                Log.d(TAG, "[startVpnInBackground] cloud mode, vpn name: " + PreferenceUtils.getVpnName(context));
                int features = VpnSqliteAdapter.getInstance(context).getCloudFeaures();
                Log.d(TAG, "[startVpnInBackground] cloudFeatures:" + features);
                // any of the auto-restart feature flags
                boolean isNeed2AutoRestart = ((features & 1) > 0 || (features & 0x20) > 0 || (features & 2) > 0 || (features & 0x40) > 0);
                Log.d(TAG, "isNeed2AutoRestart while reboot:" + isNeed2AutoRestart);

                if (isNeed2AutoRestart) {
                    Intent VpnIntent = new Intent(context, TmVpnCommService.class);
                    VpnIntent.putExtra("VPN_COMMAND", 2);
                    VpnIntent.putExtra("KEY_VPN_GATEWAY", PreferenceUtils.getCurrentVPNGateway(context));
                    VpnIntent.putExtra("KEY_VPN_CERT_P12_PWD", PreferenceUtils.getCertPwd(context));
                    VpnIntent.putExtra("KEY_VPN_NAME", PreferenceUtils.getVpnName(context));
                    context.startService(VpnIntent);
                }
            }
            // Returns true once the checks pass, even in cloud mode when no auto-restart flag is
            // set and no service is started.
            return true;
        } else {
            Log.w(TAG, "[startVpnInBackground] vpn not yet prepared, or certificated not found. start vpn failed!");
            return false;
        }
    }
}
