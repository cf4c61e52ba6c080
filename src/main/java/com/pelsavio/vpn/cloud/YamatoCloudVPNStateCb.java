package com.pelsavio.vpn.cloud;

import com.pelsavio.vpn.cloud.service.YamatoCloudVPNRemoteService;

/**
 * What a screen hears from YamatoCloudVpnFragment: the cloud VPN service is bound, and each state
 * code it reports.
 */
public interface YamatoCloudVPNStateCb {
    void tmVpnServiceReady(YamatoCloudVPNRemoteService service);

    void vpnServiceStateChange(int state);
}
