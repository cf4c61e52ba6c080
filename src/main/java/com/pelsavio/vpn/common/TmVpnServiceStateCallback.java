package com.pelsavio.vpn.common;

/**
 * What a screen of a product hears from its VPN fragment: the module's service is bound, and each
 * state code the service reports (see IRemoteTmVPNService).
 */
public interface TmVpnServiceStateCallback {
    void tmVpnServiceReady(IRemoteTmVPNService service);

    void vpnServiceStateChange(int state);
}
