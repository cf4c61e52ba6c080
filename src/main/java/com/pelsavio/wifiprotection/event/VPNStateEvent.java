/*
 * Mutable event payload holding one integer VPN state; its setter returns this for chaining.
 */
package com.pelsavio.wifiprotection.event;

public class VPNStateEvent {

    public int vpnState;

    public int getVpnState() {
        return vpnState;
    }

    public VPNStateEvent setVpnState(int vpnState) {
        this.vpnState = vpnState;
        return this;
    }
}
