// Listener a product hands to the VPN module's service with register(), kept under the product's
// class name until switchVpnService() drops it. The service calls nothing on it.
package com.pelsavio.vpn.common;

interface TmVPNServiceCallback {
}
