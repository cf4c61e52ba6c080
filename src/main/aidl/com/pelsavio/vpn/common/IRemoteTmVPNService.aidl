// Binder interface of the VPN module's service (vpn.service.TmVpnCommService), bound by the
// products through the action <package>.SHARE_COMMON_SERVICE. State codes go to the
// TmVPNStateCallback of each registered package: 0 connected, 2 disconnected, 3 reloaded,
// 4 to 7 connect errors, 8 permission denied.
package com.pelsavio.vpn.common;

import com.pelsavio.vpn.common.TmVPNServiceCallback;
import com.pelsavio.vpn.common.TmVPNStateCallback;
import com.pelsavio.vpn.common.TmVPNVersionInfo;

interface IRemoteTmVPNService {
    int getLatestVersion();
    void updateVersion(int vpnVersion);
    void stopVpn();
    void updateTmVPNVersionInfo(in TmVPNVersionInfo pinfo);
    void switchVpnService(String currClsName);
    String getCurrentVpnServiceOwner();
    void setVpnServiceOwner(String newOwner);
    String getTmCommVersionInfo(String pkgName);
    void register(String clsName, TmVPNServiceCallback listener);
    void enableProductVPN(String pkgName, boolean isEnabled, String version);
    boolean isProductVPNEnable(String pkgName);
    boolean isVpnConnected();
    void enableWhiteList(boolean isEnabled);
    void registerCallback(String pkgName, TmVPNStateCallback cb);
    void unregisterCallback(String pkgName);
    void reloadNGX();
    String getRootCA();
    float getDeviceStat(int prodType, int statType);
    void startYamatoLocalVPN();
    void setVpnConnect(boolean isCon, boolean isReset, int errorCode);
    void setNginxConf(String dpServer, String loc, String guid);
    String getGateway();
    String getP12CertPwd();
    void setVPNMode(int vpnMode);
    void updateProductVpnMode(String pkgName, boolean isCloud);
    void setCloudFeature(int cmdCode, boolean enable);
    int getCloudFeatures();
    void enableProductVPNFeatures(String pkgName, boolean enable, String version, int featuresCode);
    int getIsFeatureEnable(int featureCode);
    int isNeedSwitchToLocal(String pkgName);
    void requestFeatureAPI(int cmdCode, int productCode);
    void blockApp(String pkgName);
    void unblockApp(String pkgName);
}
