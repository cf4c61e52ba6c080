// Binder interface of the cloud VPN service (YamatoCloudVpnService), bound through the action
// <package>.YAMATO_CLOUD_VPN_SERVICE. getState() is the ordinal of VpnStateService.State.
package com.pelsavio.vpn.cloud.service;

import com.pelsavio.vpn.common.TmVPNStateCallback;

interface YamatoCloudVPNRemoteService {
    boolean isVpnConnected();
    int getState();
    void registerCallback(String pkgName, TmVPNStateCallback cb);
    void unregisterCallback(String pkgName);
    void enableWhiteList(boolean isEnabled);
    void blockApp(String pkgName);
    void unblockApp(String pkgName);
}
