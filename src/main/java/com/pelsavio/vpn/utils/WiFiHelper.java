/*
 * Reads the device's current Wi-Fi connection and packs its SSID, BSSID, signal strength and a
 * numeric security code into a WiFiLocationManager.WiFiLocationObj. getCurrenetWiFi and
 * isWiFiConnected both first require the active network to be a connected Wi-Fi network. Only
 * getCurrenetWiFi then queries WifiManager and passes the BSSID to getWiFiAuthType. That method
 * picks the code from the saved network configuration on API 23 and from the latest scan results
 * on other levels. It falls back to WIFI_AUTH_TYPE_UNKNOWN without location permission or a match.
 */
package com.pelsavio.vpn.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

public class WiFiHelper {
    private static final String TAG = "WiFiHelper";

    // Auth type codes stored with each WiFi location
    private static final int WIFI_AUTH_TYPE_UNKNOWN = 49;
    /**
     * These codes are what getWiFiAuthType returns and callers store as authType;
     * WIFI_AUTH_TYPE_WPA2 can come only from the scan-result branch.
     */
    private static final int WIFI_AUTH_TYPE_NONE = 50;
    private static final int WIFI_AUTH_TYPE_WEP = 51;
    private static final int WIFI_AUTH_TYPE_WPA = 52;
    private static final int WIFI_AUTH_TYPE_WPA2 = 53;
    private static final int WIFI_AUTH_TYPE_EAP = 54;

    /**
     * Returns null when the active network is missing, not Wi-Fi or not connected. If connected
     * but WifiInfo is null or its SSID empty, the object comes back with default fields (null
     * strings, rssi and authType 0), so callers must check both.
     */
    public static WiFiLocationManager.WiFiLocationObj getCurrenetWiFi(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        WiFiLocationManager.WiFiLocationObj ap = null;
        if (mWifi != null
                && mWifi.getType() == ConnectivityManager.TYPE_WIFI
                && mWifi.isConnected()) {
            ap = new WiFiLocationManager.WiFiLocationObj();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo =  wifiManager.getConnectionInfo();
            if(wifiInfo!=null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                ap.ssid = wifiInfo.getSSID();
                ap.bssid = wifiInfo.getBSSID();
                ap.rssi = wifiInfo.getRssi();
                ap.authType = getWiFiAuthType(ap.bssid,context);
                Log.d(TAG, "authType:" + ap.authType);
            }
        }

        return ap;
    }

    /**
     * Uses the same test as the first check in getCurrenetWiFi, without touching WifiManager; a
     * cellular or disconnected active network gives false.
     */
    public static boolean isWiFiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();

        boolean result = false;
        if (mWifi != null
                && mWifi.getType() == ConnectivityManager.TYPE_WIFI
                && mWifi.isConnected()) {
            result = true;
        }

        Log.d(TAG, "isWiFiConnected:" + result);
        return result;
    }
    /**
     * Without ACCESS_COARSE_LOCATION no Wi-Fi data is read and WIFI_AUTH_TYPE_UNKNOWN is returned.
     */
    private static int getWiFiAuthType(String bssid, Context context) {
        int authType = WIFI_AUTH_TYPE_UNKNOWN;
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> netWorkList = wifiManager.getScanResults();
            // On exactly API 23 the configured network marked CURRENT is used instead, ignoring
            // bssid; that branch has no WPA2 case, so a PSK network yields WIFI_AUTH_TYPE_WPA.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    WifiConfiguration staCon = null;
                    List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
                    for (WifiConfiguration config : configurations) {
                        if (config.status == WifiConfiguration.Status.CURRENT) {
                            staCon = config;
                            break;
                        }
                    }
                    // If no configuration is marked CURRENT, authType stays
                    // WIFI_AUTH_TYPE_UNKNOWN.
                    if (staCon != null) {
                        String[] wepKeys = staCon.wepKeys;
                        String psk = staCon.preSharedKey;
                        WifiEnterpriseConfig eapConfig = staCon.enterpriseConfig;
                        Log.d(TAG, "allowAuthAlgorithm:" + staCon.allowedAuthAlgorithms);
                        // Checks run in order: first WEP key, then any pre-shared key, then an
                        // enterprise password that is non-blank after trimming. An EAP config
                        // whose password is only spaces falls through to WIFI_AUTH_TYPE_NONE.
                        if (wepKeys.length > 0 && wepKeys[0] != null) {
                            Log.d(TAG, "WEP");
                            authType = WIFI_AUTH_TYPE_WEP;
                        } else if (psk != null) {
                            Log.d(TAG, "WPA");
                            authType = WIFI_AUTH_TYPE_WPA;
                        } else if (eapConfig != null && eapConfig.getPassword() != null && !eapConfig.getPassword().trim().equals("")) {
                            Log.d(TAG, "EAP");
                            authType = WIFI_AUTH_TYPE_EAP;
                        } else {
                            Log.d(TAG, "NO PASSWORD");
                            authType = WIFI_AUTH_TYPE_NONE;
                        }
                    }
                }
            } else {
                // The loop does not stop at a match, so if several results share the BSSID the
                // last one decides; with no match authType stays WIFI_AUTH_TYPE_UNKNOWN.
                if (netWorkList != null) {
                    for (ScanResult scanResult : netWorkList) {
                        if (scanResult.BSSID.equals(bssid)) {
                            // Uppercasing makes each test case-insensitive. "[WPA-PSK-TKIP]" gives
                            // WIFI_AUTH_TYPE_WPA, and a string with none of the markers, such as
                            // "[ESS]", gives WIFI_AUTH_TYPE_NONE.
                            String capabilities = scanResult.capabilities;
                            // WEP is tested first, then EAP, then WPA2 before WPA, which every WPA2
                            // string also contains. "[WPA2-EAP-CCMP]" yields WIFI_AUTH_TYPE_EAP.
                            if (capabilities.toUpperCase().contains("WEP")) {
                                Log.d(TAG, "Wifi WEP");
                                authType = WIFI_AUTH_TYPE_WEP;
                            } else if (capabilities.toUpperCase().contains("EAP")) {
                                Log.d(TAG, "Wifi EAP");
                                authType = WIFI_AUTH_TYPE_EAP;
                            } else if (capabilities.toUpperCase().contains("WPA2")) {
                                Log.d(TAG, "Wifi WAP2");
                                authType = WIFI_AUTH_TYPE_WPA2;
                            } else if (capabilities.toUpperCase().contains("WPA")) {
                                Log.d(TAG, "Wifi WAP");
                                authType = WIFI_AUTH_TYPE_WPA;
                            } else {
                                Log.d(TAG, "Wifi NO PWD");
                                authType = WIFI_AUTH_TYPE_NONE;
                            }
                        }
                    }
                }
            }
        }

        Log.d(TAG, "getAuthType bssid:" + bssid + " authType:" + authType);
        return authType;
    }
}
