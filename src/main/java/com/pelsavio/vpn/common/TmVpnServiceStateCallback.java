package com.pelsavio.vpn.common;

import org.strongswan.android.logic.VpnStateService;

/**
 * What a screen of a product hears from its VPN fragment: the module's service is bound, and each
 * state code the service reports (see IRemoteTmVPNService); the engine's state service is ready,
 * and the service's errors.
 */
public interface TmVpnServiceStateCallback {
    void tmVpnServiceReady(IRemoteTmVPNService service);

    void vpnServiceStateChange(int state);

    void vpnServiceStateReady(VpnStateService service);

    void tmVpnServiceError(int errorCode);
}
