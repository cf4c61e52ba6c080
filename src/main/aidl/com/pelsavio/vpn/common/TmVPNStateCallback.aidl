// Callback a VPN service calls on each client registered with registerCallback, keyed by the
// client's package name: notifyChange with the new state code, notifyError with an error code.
package com.pelsavio.vpn.common;

interface TmVPNStateCallback {
    void notifyChange(int stateValue);
    void notifyError(int errorValue);
}
