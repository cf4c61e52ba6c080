package com.pelsavio.wifiprotection.utils;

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

import androidx.core.content.ContextCompat;

import com.pelsavio.util.Log;
import com.pelsavio.vpn.cloud.utils.SSIDManager;

import java.util.List;

/**
 * WiFi Helper Utility.
 * Provides WiFi connection information and authentication type detection.
 */
public class WiFiHelper {

    /**
     * The SECURITY_TYPE values must equal the codes returned by WifiInfo.getCurrentSecurityType(),
     * because that result is switched on directly.
     */
    private static final String TAG = "WiFiHelper";
    private static final int SECURITY_TYPE_OPEN = 0;
    private static final int SECURITY_TYPE_WEP = 1;
    private static final int SECURITY_TYPE_PSK = 2;      // WPA/WPA2/WPA-Mixed (Personal)
    private static final int SECURITY_TYPE_EAP = 3;      // WPA/WPA2-Enterprise (802.1x)
    private static final int SECURITY_TYPE_SAE = 4;      // WPA3-Personal
    private static final int SECURITY_TYPE_WPA3_ENTERPRISE = 5; // WPA3 192-bit Enterprise (CNSA)
    private static final int SECURITY_TYPE_OWE = 6;      // WPA3-Enhanced Open (OWE)
    private static final int SECURITY_TYPE_WAPI_PSK = 7;  // WAPI-PSK (China standard)
    private static final int SECURITY_TYPE_WAPI_CERT = 8; // WAPI-CERT (China standard)
    
    /**
     * Get current connected WiFi information.
     * 
     * @param context Application context
     * @return WiFiInfoObject containing current WiFi or mobile connection details, or null if neither is connected
     */
    public static SSIDManager.WiFiInfoObject getCurrentWiFi(Context context) {
        // Returns null when there is no active network, when it is neither Wi-Fi nor mobile, or
        // when it is not connected.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        SSIDManager.WiFiInfoObject wifiInfo = null;
        
        if(mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI && mWifi.isConnected()) {
            wifiInfo = new SSIDManager.WiFiInfoObject();
            WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            
            // If connection info is null or the SSID is empty, a Wi-Fi object is still returned,
            // but its ssid, bssid and authType are left unset.
            if(info != null && !TextUtils.isEmpty(info.getSSID())) {
                wifiInfo.ssid = info.getSSID();
                wifiInfo.bssid = info.getBSSID();
                
                // Get authentication type
                wifiInfo.authType = getWiFiAuthType(wifiInfo.bssid, context);
            }
            
        } else if(mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_MOBILE && mWifi.isConnected()) {
            wifiInfo = new SSIDManager.WiFiInfoObject();
            // "Mobile" and authType -1 let callers tell this placeholder from a real access point.
            // Wi-Fi detection only ever yields codes 49 to 56.
            wifiInfo.bssid = "Mobile";
            wifiInfo.ssid = "Cellular Connection";
            wifiInfo.authType = -1; // N/A for mobile connections
        }
        
        return wifiInfo;
    }
    
    /**
     * Check if connected to WiFi or mobile network.
     * 
     * @param context Application context
     * @return true if connected to WiFi or mobile network
     */
    public static boolean isWiFiConnected(Context context) {
        // Only the active network is checked. Any other active type, such as Ethernet, counts as
        // not connected.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        boolean isConnected = false;
        
        if(mWifi != null && (mWifi.getType() == ConnectivityManager.TYPE_WIFI || mWifi.getType() == ConnectivityManager.TYPE_MOBILE) && mWifi.isConnected()) {
            isConnected = true;
        }
        
        Log.d(TAG, "isWiFiConnected:" + isConnected);
        return isConnected;
    }

    /**
     * Map WifiInfo.getCurrentSecurityType() constants to app's authentication type.
     * 
     * @param securityType WifiInfo security type constant
     * @return Authentication type code
     */
    private static int getAuthTypeFromSecurityType(int securityType) {
        // SAE, WPA3-Enterprise and OWE all map to 55, and both WAPI types share 49 with unknown
        // codes, so callers cannot tell those apart from the result. Any security type not listed
        // here also yields 49.
        switch (securityType) {
            case SECURITY_TYPE_OPEN:
                Log.d(TAG, "WiFi Open");
                return 50;
            case SECURITY_TYPE_WEP:
                Log.d(TAG, "WiFi WEP");
                return 51;
            case SECURITY_TYPE_PSK:
                Log.d(TAG, "WiFi WPA/WPA2-Personal (PSK)");
                return 56;
            case SECURITY_TYPE_EAP:
                Log.d(TAG, "WiFi WPA/WPA2-Enterprise (EAP)");
                return 54;
            case SECURITY_TYPE_SAE:
                Log.d(TAG, "WiFi WPA3-Personal (SAE)");
                return 55;
            case SECURITY_TYPE_WPA3_ENTERPRISE:
            case WifiInfo.SECURITY_TYPE_EAP_WPA3_ENTERPRISE:
                Log.d(TAG, "WiFi WPA3-Enterprise");
                return 55;
            case SECURITY_TYPE_OWE:
                Log.d(TAG, "WiFi Enhanced Open (OWE)");
                return 55;
            case SECURITY_TYPE_WAPI_PSK:
            case SECURITY_TYPE_WAPI_CERT:
                Log.d(TAG, "WiFi WAPI (China standard)");
                return 49;
            default:
                Log.w(TAG, "Unknown security type: " + securityType);
                return 49;
        }
    }
    
    /**
     * Detect WiFi authentication type using multiple methods.
     * 
     * <p>Detection strategy by Android version:
     * <ul>
     *   <li>API 31+ (Android 12+): Uses {@link WifiInfo#getCurrentSecurityType()}</li>
     *   <li>API 23 (Android 6.0): Uses {@link WifiConfiguration} to detect connected network configuration</li>
     *   <li>Otherwise: Uses {@link ScanResult#capabilities} string parsing</li>
     *   <li>Fallback: Returns 49</li>
     * </ul>
     * 
     * @param bssid The BSSID to check authentication type for
     * @param context Application context
     * @return Authentication type code
     */
    public static int getWiFiAuthType(String bssid, Context context) {
        // 49 is also what callers get when location permission is missing, when the API 23 path
        // finds no current configuration, or when no scan result matches the BSSID.
        int authType = 49;

        // Check location permission (required for WiFi scan results)
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "getAuthType bssid:" + bssid + " authType:" + authType);
            return authType;
        }

        final WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Android 12+ : Use modern getCurrentSecurityType() API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WifiInfo connectionInfo = wifi.getConnectionInfo();
            if (connectionInfo != null) {
                try {
                    int securityType = connectionInfo.getCurrentSecurityType();
                    authType = getAuthTypeFromSecurityType(securityType);
                    Log.d(TAG, "getAuthType bssid:" + bssid + " authType:" + authType);
                    return authType;
                } catch (Exception e) {
                    Log.e(TAG, "Error using getCurrentSecurityType() API: " + e.getMessage());
                    return 49;
                }
            }
        }

        // Get scan results
        List<ScanResult> scanResults = wifi.getScanResults();

        // Android 6.0 Marshmallow specific handling
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            if (wifiInfo != null) {
                // Find connected network configuration
                WifiConfiguration connectedNetConfig = null;
                if (wifi.getConfiguredNetworks() != null) {
                    for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
                        if (config.status == WifiConfiguration.Status.CURRENT) {
                            connectedNetConfig = config;
                            break;
                        }
                    }
                }

                if (connectedNetConfig != null) {
                    String[] wepKeys = connectedNetConfig.wepKeys;
                    String wpaPw = connectedNetConfig.preSharedKey;
                    WifiEnterpriseConfig wifiEnterpriseConfig = connectedNetConfig.enterpriseConfig;

                    Log.d(TAG, "allowAuthAlgorithm:" + connectedNetConfig.allowedAuthAlgorithms);

                    if (wepKeys.length > 0 && wepKeys[0] != null) {
                        Log.d(TAG, "WEP");
                        authType = 51;
                    } else if (wpaPw != null) {
                        Log.d(TAG, "WPA");
                        authType = 52;
                    } else if (wifiEnterpriseConfig != null && wifiEnterpriseConfig.getPassword() != null && !wifiEnterpriseConfig.getPassword().trim().equals("")) {
                        Log.d(TAG, "EAP");
                        authType = 54;
                    } else {
                        Log.d(TAG, "NO PASSWORD");
                        authType = 50;
                    }
                }
            }
        } else if (scanResults != null) {
            // Otherwise, parse scan results
            for (ScanResult scanResult : scanResults) {
                // The loop does not stop at a match, so if several scan results share the BSSID,
                // the last one decides.
                if (TextUtils.equals(scanResult.BSSID, bssid)) {
                    String cap = scanResult.capabilities;

                    // Order matters. WEP is tested first, then WPA3 markers, then "EAP", then
                    // "WPA2", then "WPA", so a string with both a WPA3 marker and "WPA2" gives 55.
                    // Examples: "[WPA2-PSK-CCMP][ESS]" gives 53, "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]"
                    // gives 56, "[WPA2-EAP-CCMP][ESS]" gives 54, and "[ESS]" gives 50.
                    if (cap.toUpperCase().contains("WEP")) {
                        Log.d(TAG, "Wifi WEP");
                        authType = 51;
                    } else if (cap.toUpperCase().contains("WPA3") || cap.toUpperCase().contains("RSN-SAE-CCMP") || cap.toUpperCase().contains("SAE") || (cap.toUpperCase().contains("MFPR") && !cap.toUpperCase().contains("PSK"))) {
                        authType = 55;
                        Log.d(TAG, "Wifi WPA3");
                    } else if (cap.toUpperCase().contains("EAP")) {
                        Log.d(TAG, "Wifi EAP");
                        authType = 54;
                    } else if (cap.toUpperCase().contains("WPA2")) {
                        if (cap.toUpperCase().contains("WPA-")) {
                            Log.d(TAG, "Wifi WPA-WPA2");
                            authType = 56;
                        } else {
                            Log.d(TAG, "Wifi WAP2");
                            authType = 53;
                        }
                    } else if (cap.toUpperCase().contains("WPA")) {
                        Log.d(TAG, "Wifi WAP");
                        authType = 52;
                    } else {
                        Log.d(TAG, "Wifi NO PWD");
                        authType = 50; // No password
                    }
                }
            }
        }

        Log.d(TAG, "getAuthType bssid:" + bssid + " authType:" + authType);
        return authType;
    }
}
