// A product's row in the VPN module's database (id, package, version, enabled), passed to the
// module's service; the class is com.pelsavio.vpn.common.TmVPNVersionInfo.
package com.pelsavio.vpn.common;

parcelable TmVPNVersionInfo;
