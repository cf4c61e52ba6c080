/*
 * Static helper around WifiManager and ConnectivityManager. init must run first, because most
 * methods use wm, cm or ctx without checking them. It classifies the active network into codes 0–4
 * and caches the result, and it wraps the last Wi-Fi scan in YamatoScanResult entries, marking the
 * connected one with status 1. The connect methods choose a security setup by searching the scan
 * result's capabilities string for EAP, WPA or WEP, build a WifiConfiguration, then add and enable
 * the network and reconnect. Location permission is checked before scan results are read; without
 * it, methods return null or false or leave the list unchanged.
 */
package com.pelsavio.vpn.dryamato.wifimanager;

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
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class YamatoWifiManager {
    private static final String TAG = "YamatoWifiManager";

    /**
     * These static fields are shared by all methods; each call to init replaces them.
     */
    private static WifiManager wm;
    private static ConnectivityManager cm;
    private static Context ctx;

    public static void init(Context context) {
        ctx = context;
        wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The context and services are stored even when one is null. In that case the network type
        // is not computed, so currentNetworkType stays at its default 0.
        if(wm == null){
            Log.e(TAG, "[init] wm == null");
            return;
        }
        if(cm == null){
            Log.e(TAG, "[init] cm == null");
            return;
        }

        // This fills the cached network type, so later calls with isNeedUpdate false have a value
        // to return.
        getCurrentNetworkType(true);
    }

    public static boolean isWifiEnable() {
        return wm.isWifiEnabled();
    }
    public static void setWifiEnable(boolean enable) {
        wm.setWifiEnabled(enable);
    }


    public static YamatoScanResult getCurrentWifi(){
        // Returns null when Wi-Fi is off, location permission is missing, there are no scan
        // results, or no result matches the connected BSSID.
        if(!isWifiEnable()) return null;
        ArrayList<YamatoScanResult> networkList = new ArrayList<>();
        // Gets the permission status
        final int permission_status = ContextCompat.checkSelfPermission(ctx,
            Manifest.permission.ACCESS_COARSE_LOCATION);

        if(permission_status == PackageManager.PERMISSION_GRANTED){
            // This reads the results of the last scan and does not start a new one, so stale or
            // empty results lead to null.
            getWifiScanResults(networkList);
            if (!networkList.isEmpty()){
                for (YamatoScanResult result : networkList) {
                    // 1 marks the network the device is connected to
                    if(result.getConnectionStatus() == 1) return result;
                }
            }
        }

        return null;
    }

    public static String getCurrentWifiSsid(){
        YamatoScanResult current_wifi = getCurrentWifi();
        if(current_wifi == null) {
            return null;
        }else{
            // This is the SSID as the scan reported it, without the quotes WifiConfiguration uses.
            return current_wifi.getScanResult().SSID;
        }
    }



    /**
     * Cached result of the last update, read when isNeedUpdate is false.
     */
    private static int currentNetworkType;

    /**
     * Network types:
     * 0: unknown
     * 1: no network
     * 2: secured wifi
     * 3: open wifi
     * 4: mobile network
     */
    public static int getCurrentNetworkType(boolean isNeedUpdate){
        // When isNeedUpdate is false, this local value is unused and the cached type is returned.
        int networkType = 1;

        if (isNeedUpdate) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) {
                Log.w(TAG, "[getCurrentNetworkType] network status :  network info == null");
                networkType = 1;
            }else if(info.isConnected()){
                Log.d(TAG, "[getCurrentNetworkType] network status :  isConnected() == true");

                int info_networkType = info.getType();

                if (info_networkType == ConnectivityManager.TYPE_WIFI) {

                    // Code 2 also covers cases where openness could not be determined, such as
                    // missing permission or the BSSID not found in the scan, since
                    // isConnectToOpenWifi returns false for those.
                    if(!isConnectToOpenWifi()){
                        networkType = 2;
                    }else {
                        networkType = 3;
                    }
                } else if (info_networkType == ConnectivityManager.TYPE_MOBILE
                        || info_networkType == ConnectivityManager.TYPE_MOBILE_DUN
                        || info_networkType == ConnectivityManager.TYPE_MOBILE_HIPRI
                        || info_networkType == ConnectivityManager.TYPE_MOBILE_MMS
                        || info_networkType == ConnectivityManager.TYPE_MOBILE_SUPL
                        || info_networkType == ConnectivityManager.TYPE_WIMAX) {
                    Log.d(TAG, "[getCurrentNetworkType] network status :  network type = MOBILE");
                    networkType = 4;
                } else {
                    // For any other connected type, the Wi-Fi connection info is still checked. An
                    // open Wi-Fi network gives 3; otherwise the result is 0.
                    Log.d(TAG, "[getCurrentNetworkType " + info_networkType + "] network status :  network type = unknown");
                    //check wifi
                    if(!isConnectToOpenWifi()){
                        Log.d(TAG, "network_type:" + info_networkType);
                        networkType = 0;
                    }else {
                        Log.d(TAG, "VPN Open WIFI");
                        networkType = 3;
                    }
                }
            } else {
                Log.d(TAG, "[getCurrentNetworkType = NETWORK_TYPE_NO_NETWORK] network status :  isConnected() = false");
                networkType = 1;
            }

            currentNetworkType = networkType;
        }

        Log.d(TAG, "[getCurrentNetworkType] return: "+currentNetworkType);
        return currentNetworkType;
    }

    /**
     * Returns true only when the connected BSSID is found in the scan results and its capabilities
     * contain WEP, or contain no WPA at all. "[WEP][ESS]" gives true, "[ESS]" gives true, and
     * "[WPA2-PSK-CCMP][ESS]" gives false. Missing services, BSSID, permission or scan match all
     * give false.
     */
    public static boolean isConnectToOpenWifi(){
        Log.d(TAG, "[getCurrentNetworkType] network status :  network type = WIFI");

        if (wm == null) {
            Log.w(TAG, "[getCurrentNetworkType] wm == null");
            return false;
        }

        WifiInfo wi = wm.getConnectionInfo();
        if (wi == null) {
            Log.w(TAG, "[getCurrentNetworkType] wifiInfo == null");
                    return false;
        }

        String currentBSSID = wi.getBSSID();
        if (currentBSSID == null) {
            Log.w(TAG, "[getCurrentNetworkType] currentBSSID == null");
            return false;
        }

        Log.d(TAG, "[getCurrentNetworkType] current wifi BSSID : "+currentBSSID);



        final int permission_status = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION);
            if( permission_status == PackageManager.PERMISSION_GRANTED){
                List<ScanResult> networkList = wm.getScanResults();
                String currentWifiCapabilities;
                if (networkList != null) {
                    for (ScanResult network : networkList) {
                        // The first scan entry with the connected BSSID decides the outcome.
                        if(network.BSSID.equals(wi.getBSSID())){
                            currentWifiCapabilities = network.capabilities;
                            Log.d(TAG, "[getCurrentNetworkType] current wifi SSID: " + network.SSID + ", BSSID: " + network.BSSID + ", capabilities : " + currentWifiCapabilities);

                            if(currentWifiCapabilities.toUpperCase().contains("WEP")) return true;
                            if(currentWifiCapabilities.toUpperCase().contains("WPA") || currentWifiCapabilities.toUpperCase().contains("WPA2")) {
                                // Leaving the loop here reaches the return false below, the same
                                // path used when no entry matches.
                                break;
                            }else{
                                return true;
                            }
                        }
                    }
                    Log.w(TAG, "[getCurrentNetworkType] can't find current wifi by BSSID from scan results");
                    return false;
                } else {
                    Log.w(TAG, "[getCurrentNetworkType] networkList == null");
                    return false;
                }
            }

        return false;
    }

    /**
     * The return value only says whether the scan request was accepted. Results appear later
     * through getScanResults.
     */
    public static boolean startScan(){
        Log.d(TAG, "[startScan] start startScan()");
        return wm.startScan();
    }

    /**
     * Fills the caller's list. It is cleared only when new results exist, so with no permission or
     * an empty scan the previous contents stay. Entries with an empty or null SSID, such as hidden
     * networks, are skipped.
     */
    public static void getWifiScanResults(ArrayList<YamatoScanResult> yamatoScanResultList){
        Log.d(TAG, "[getWifiScanResults] start getWifiScanResults()");

        if(yamatoScanResultList==null) {
            Log.e(TAG, "[getWifiScanResults] yamatoScanResultList == null");
            return;
        }
        final int permission_status = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION);
        if( permission_status == PackageManager.PERMISSION_GRANTED){
            List<ScanResult> networkList = wm.getScanResults();

            if (networkList != null && !networkList.isEmpty()) {

                // The BSSID is null when not connected; then no entry gets status 1.
                String currentBSSID = wm.getConnectionInfo().getBSSID();

                yamatoScanResultList.clear();
                for (ScanResult network : networkList) {
                    Log.d(TAG, "[getWifiScanResults] add wifi SSID: " + network.SSID + ", BSSID: " + network.BSSID + ", capabilities : " + network.capabilities);
                    if(network.SSID == null || network.SSID.isEmpty()) continue;
                    if(currentBSSID!= null && network.BSSID.equals(currentBSSID)) {
                        YamatoScanResult connected_result = new YamatoScanResult(network);
                        // 1 marks the network the device is connected to
                        connected_result.setConnectionStatus(1);
                        yamatoScanResultList.add(connected_result);
                    }else{
                        yamatoScanResultList.add(new YamatoScanResult(network));
                    }
                }
            } else {
                Log.w(TAG, "[getWifiScanResults] networkList == null");
            }
        }
    }

    /**
     * Works only for capabilities containing EAP, and sets PEAP with the given identity and
     * password. WifiEnterpriseConfig is available only from API 18. The method returns whatever
     * reconnect returns, not whether this network was joined.
     */
    public static boolean connectToEAPWifi(YamatoScanResult yamatoScanResult, String identity, String password){
        boolean result = false;
        if (Build.VERSION.SDK_INT < 18) {
            Log.e(TAG, "[connectToEAPWifi] not support EAP wifi before API 18!");
            return result;
        }else {
            ScanResult wifiScanResult = yamatoScanResult.getScanResult();
            String currentWifiCapabilities = wifiScanResult.capabilities;
            Log.d(TAG, "[connectToEAPWifi] "+"SSID: " + wifiScanResult.SSID+ ", BSSID: " + wifiScanResult.BSSID + ", capabilities : " + currentWifiCapabilities);
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration expects the SSID in double quotes when it is a plain-text name.
            config.SSID = "\"" + wifiScanResult.SSID + "\"";
            if(currentWifiCapabilities.toUpperCase().contains("EAP")){
                WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
                enterpriseConfig.setIdentity(identity);
                enterpriseConfig.setPassword(password);
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);// PEAP or PWD

                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                config.enterpriseConfig = enterpriseConfig;
            }else{
                Log.e(TAG, "[connectToEAPWifi] not EAP wifi!");
                return result;
            }
            // The network is added to the saved list and enabled before reconnecting; the true
            // flag disables the other saved networks.
            int netID = wm.addNetwork(config);
            wm.enableNetwork(netID, true);
            result = wm.reconnect();
        }
        return result;
    }

    /**
     * EAP networks are rejected before the WPA test, because an enterprise entry such as
     * "[WPA2-EAP-CCMP]" also contains WPA.
     */
    public static boolean connectToWPAWifi(YamatoScanResult yamatoScanResult, String password){
        boolean result = false;
        ScanResult wifiScanResult = yamatoScanResult.getScanResult();
        String currentWifiCapabilities = wifiScanResult.capabilities;
        Log.d(TAG, "[connectToWPAWifi] "+"SSID: " + wifiScanResult.SSID+ ", BSSID: " + wifiScanResult.BSSID + ", capabilities : " + currentWifiCapabilities);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + wifiScanResult.SSID + "\"";
        if(currentWifiCapabilities.toUpperCase().contains("EAP")){
            Log.e(TAG, "[connectToWPAWifi] not WPA wifi!");
            return result;
        }
        if(currentWifiCapabilities.toUpperCase().contains("WPA") || currentWifiCapabilities.toUpperCase().contains("WPA2") ){
            config.preSharedKey = "\"" + password + "\""; //you must put "" before and after password
            int netID = wm.addNetwork(config);
            wm.enableNetwork(netID, true);
            result = wm.reconnect();
        }else{
            Log.e(TAG, "[connectToWPAWifi] not WPA wifi!");
            return result;
        }
        return result;
    }

    /**
     * Any capabilities containing EAP or WPA are rejected, so only WEP-only networks are
     * configured. The quoted key is used as a plain-text WEP key in slot 0.
     */
    public static boolean connectToWEPWifi(YamatoScanResult yamatoScanResult, String password){
        boolean result = false;
        ScanResult wifiScanResult = yamatoScanResult.getScanResult();
        String currentWifiCapabilities = wifiScanResult.capabilities;
        Log.d(TAG, "[connectToWEPWifi] "+"SSID: " + wifiScanResult.SSID+ ", BSSID: " + wifiScanResult.BSSID + ", capabilities : " + currentWifiCapabilities);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + wifiScanResult.SSID + "\"";
        if(currentWifiCapabilities.toUpperCase().contains("EAP")
                || currentWifiCapabilities.toUpperCase().contains("WPA")
                || currentWifiCapabilities.toUpperCase().contains("WPA2")){
            Log.e(TAG, "[connectToWEPWifi] not WEP wifi!");
            return result;
        }
        if(currentWifiCapabilities.toUpperCase().contains("WEP") ){
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            int netID = wm.addNetwork(config);
            wm.enableNetwork(netID, true);
            result = wm.reconnect();
        }else{
            Log.e(TAG, "[connectToWEPWifi] not WEP wifi!");
            return result;
        }
        return result;
    }

    /**
     * Rejects any network whose capabilities mention EAP, WPA or WEP. What remains is configured
     * with no key management, the open-network setting.
     */
    public static boolean connectToOpenWifi(YamatoScanResult yamatoScanResult){
        boolean result = false;
        ScanResult wifiScanResult = yamatoScanResult.getScanResult();
        String currentWifiCapabilities = wifiScanResult.capabilities;
        Log.d(TAG, "[connectToOpenWifi] "+"SSID: " + wifiScanResult.SSID+ ", BSSID: " + wifiScanResult.BSSID + ", capabilities : " + currentWifiCapabilities);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + wifiScanResult.SSID + "\"";
        if(currentWifiCapabilities.toUpperCase().contains("EAP")
                || currentWifiCapabilities.toUpperCase().contains("WPA")
                || currentWifiCapabilities.toUpperCase().contains("WPA2")
                || currentWifiCapabilities.toUpperCase().contains("WEP")){
            Log.e(TAG, "[connectToOpenWifi] not Open wifi!");
            return result;
        }

        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        int netID = wm.addNetwork(config);
        wm.enableNetwork(netID, true);
        result = wm.reconnect();

        return result;
    }

}
