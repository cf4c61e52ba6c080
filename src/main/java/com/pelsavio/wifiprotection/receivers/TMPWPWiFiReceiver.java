/*
 * Reacts to a custom network-state broadcast by starting or stopping the cloud VPN service,
 * depending on the Wi-Fi network joined. onReceive ignores any network type other than 1, notifies
 * CharonVpnService of the change, and sends a stop command when connectivity is lost. With Wi-Fi
 * up, it builds a WiFiInfoObject from the intent extras and checks, in order: a one-time
 * protection SSID, auth-type-50 networks missing from the BSSID trust list, the untrusted SSID
 * list, other auth types, and then the trust list. Starting goes through doInvokeVPN, which waits
 * a second on a new thread and starts the service only if the VPN status reports it off.
 */
package com.pelsavio.wifiprotection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.vpn.cloud.YamatoCloudVPN;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.vpn.cloud.utils.YamatoVpnTaskImpl;
import com.pelsavio.wifiprotection.notification.NotificationHandler;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

/**
 * 收到 Wifi 網路變動的 Broadcast
 *
 */
public class TMPWPWiFiReceiver extends BroadcastReceiver {
    private static final String TAG = "WiFiReceiver";

    @Override
    public void onReceive(final Context ctx, Intent intent) {
        String action = intent.getAction();
        if (action != null)
            if (action.equals("com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION")) {
                // A missing type defaults to -1, which falls into the early return below, as does
                // every value except 1.
                int type = intent.getIntExtra("com.pelsavio.vpn.cloud.NETWORK_TYPE", -1);
                boolean connectivity = false;
                if (type == 1) {// wifi type
                    connectivity = intent.getBooleanExtra(
                            "com.pelsavio.vpn.cloud.NETWORK_WIFI_CONNECTIVITY", false);
                } else {
                    return;
                }
                // Connectivity defaults to false when the extra is absent, which takes the stop
                // branch.
                if (connectivity) {
                    // 通知 VPN
                    CharonVpnService.notifyNetworkChange();

                    Log.d(TAG, "Connectivity == true");

                    if (type == 1) {
                        Log.d(TAG, "Connectivity == WIFI");
                        SSIDManager trustManager = new SSIDManager(ctx);

                        String bssid = intent.getStringExtra("WIFI_DETAIL_STATE_BSSID");
                        String ssid = intent.getStringExtra("WIFI_DETAIL_STATE_SSID");
                        int authType = intent.getIntExtra("WIFI_DETAIL_AUTH_TYPE", -1);
                        SSIDManager.WiFiInfoObject wifiInfoObject = new SSIDManager.WiFiInfoObject();
                        wifiInfoObject.bssid = bssid;
                        wifiInfoObject.ssid = ssid;
                        wifiInfoObject.authType = authType;
                        Log.d(TAG, "bssid:" + bssid + " ssid:" + ssid + " auth:" + authType);
                        // Checked first: while one-time protection is on for this SSID, the trust
                        // lists are not consulted, and the VPN is restarted only when getStatus
                        // reports it not running.
                        if (TMPWPPrefUtils.getOnetimeProtection(ctx) &&
                                TMPWPPrefUtils.getOnetimeProtectionSSID(ctx).equals(ssid)) {
                            YamatoCloudVPN.getStatus(ctx, new YamatoCloudVPN.VPNCallback() {
                                @Override
                                public void result(boolean result, VpnStateService.State state) {
                                    if (result) {
                                        Log.d(TAG, "onetime vpn ssid match, skip");
                                    } else {
                                        Log.d(TAG, "onetime vpn ssid match, restart");
                                        doInvokeVPN(ctx);
                                    }
                                }
                            });
                        } else if (authType == 50 && !trustManager.isBSSIDExistInTrustList(wifiInfoObject)) {
                            //create vpn
                            TMPWPPrefUtils.setOnetimeProtection(ctx, false, "", "");
                            if (TMPWPPrefUtils.getSettingsWiFiProtection(ctx)) {
                                doInvokeVPN(ctx);
                            }
                        } else if (trustManager.isSSIDExistInUntrustList(wifiInfoObject)) {
                            //create vpn
                            TMPWPPrefUtils.setOnetimeProtection(ctx, false, "", "");

                            doInvokeVPN(ctx);
                        } else if (authType != 50 && !trustManager.isSSIDExistInUntrustList(wifiInfoObject)) {
                            SSIDManager.WiFiInfoObject newInfoObject = new SSIDManager.WiFiInfoObject();
                            newInfoObject.bssid = bssid;
                            newInfoObject.ssid = ssid;
                            newInfoObject.authType = authType;
                            if (TMPWPPrefUtils.getSettingPrivateWifiNotification(ctx)) {
                                NotificationHandler.sendBSSIDNotification(ctx, NotificationHandler.VPN_NOTIFICATION_ID,
                                        "test", newInfoObject, "test", "");
                            }
                        } else if (trustManager.isBSSIDExistInTrustList(wifiInfoObject)) {
                            stopVPN(ctx);
                        }
                    } else if (type == 2) {
                        Log.d(TAG, "Connectivity == MOBILE");

                        //關閉VPN
                        stopVPN(ctx);
                    }
                } else {
                    Log.d(TAG, "Connectivity == false");

                    // 通知 VPN
                    CharonVpnService.notifyNetworkChange();

                    stopVPN(ctx);
                }
            }


    }

    /**
     * The one-second pause runs on a fresh thread so onReceive returns at once. An interrupt only
     * prints the stack trace, and the status check still runs.
     */
    private void doInvokeVPN(final Context context) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                YamatoCloudVPN.getStatus(context, new YamatoCloudVPN.VPNCallback() {

                    @Override
                    public void result(boolean enable, VpnStateService.State state) {
                        Log.d(TAG, " getStatus:" + enable);
                        if (enable == false) {
                            startVPN(context);
                        }
                    }

                });
            }

        }).start();
    }

    private void startVPN(Context ctx) {
        Log.d(TAG, "startVPN");

        // The default gateway comes from resources. It is swapped for the ANZ gateway only when
        // the release type is 0 and the upper-cased locale string contains "NZ" or "AU"; e.g.
        // "en_AU" becomes "EN_AU" and matches.
        String g = ctx.getResources().getString(R.string.yamato_vpn);

        if (GlobalConstraints.getConsumerReleaseType() == 0) {
            // !!!! Use ANZ(AU/NZ) VPN system.
            String lang = ctx.getResources().getConfiguration().locale.toString();
            if (lang.toUpperCase().contains("NZ")
                    || lang.toUpperCase().contains("AU")) {
                g = ctx.getResources().getString(R.string.yamato_vpn_anz);
                Log.e(TAG, "go ANZ VPN");
            }
        }

        Intent vpnIntent = new Intent(ctx, YamatoCloudVpnService.class);

        Bundle mProfileInfo = new Bundle();
        // startVPN sends command value 2 together with the profile data, while stopVPN sends 3 and
        // no profile data.
        mProfileInfo.putInt("com.pelsavio.cloud.vpn.command.INTENT", 2);
        mProfileInfo.putString("KEY_VPN_GATEWAY", g);
        // The gateway, the certificate password from YamatoVpnTaskImpl and a fixed name form the
        // profile handed to the service.
        mProfileInfo.putString("KEY_VPN_CERT_P12_PWD", YamatoVpnTaskImpl.p12Pwd);
        mProfileInfo.putString("KEY_VPN_NAME", "VPN");

        vpnIntent.putExtras(mProfileInfo);
        ctx.startService(vpnIntent);
    }

    @SuppressWarnings("deprecation")
    private void stopVPN(Context ctx) {
        Log.d(TAG, "stopVPN");
        Intent vpnIntent = new Intent();
        vpnIntent.setClass(ctx, YamatoCloudVpnService.class);
        Bundle mProfileInfo = new Bundle();
        mProfileInfo.putInt("com.pelsavio.cloud.vpn.command.INTENT", 3);
        vpnIntent.putExtras(mProfileInfo);
        ctx.startService(vpnIntent);
    }

}
