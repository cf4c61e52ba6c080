package com.pelsavio.vpn.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

/**
 * Whether the device sends its traffic through an HTTP proxy or shares it as a Wi-Fi hotspot; the
 * VPN module stops its VPN in either case.
 */
public class ProxyUtils {
    private static final String TAG = "ProxyUtils";

    public static boolean isProxyOrHotsportUsed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean proxy = cm != null && cm.getDefaultProxy() != null;
        boolean used = proxy || isWifiAPEnable(context);
        Log.d(TAG, "proxy: " + proxy + ", proxy or hotspot used: " + used);
        return used;
    }

    /**
     * WifiManager.isWifiApEnabled is hidden from apps, so it is called by name; where the platform
     * lacks it the hotspot counts as off.
     */
    public static boolean isWifiAPEnable(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            return wm != null && (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wm);
        } catch (Exception e) {
            Log.d(TAG, "isWifiApEnabled: " + e);
            return false;
        }
    }
}
