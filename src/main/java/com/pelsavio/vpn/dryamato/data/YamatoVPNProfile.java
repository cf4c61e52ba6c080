/*
 * Extends the strongSwan VpnProfile with public, mutable fields for account, device, region and
 * server URLs, plus four cloud-type constants. The AUTO constant's value ends in SMART, not AUTO.
 * Only isV3Profile has an initial value here, which is false.
 */
package com.pelsavio.vpn.dryamato.data;

import org.strongswan.android.data.VpnProfile;

public class YamatoVPNProfile extends VpnProfile {

    public static final String VPN_CLOUD_TYPE_AUTO = "VPN_CLOUD_TYPE_SMART";
    public static final String VPN_CLOUD_TYPE_IPSEC = "VPN_CLOUD_TYPE_IPSEC";
    public static final String VPN_CLOUD_TYPE_OVPN = "VPN_CLOUD_TYPE_OVPN";
    public static final String VPN_CLOUD_TYPE_WG = "VPN_CLOUD_TYPE_WG";

    public String token;
    public String deviceId;
    public String account;
    public String cloudType;

    public String vpnName;
    public String region;

    public String certServerURL;
    public String pagespeedServerURL;

    public String certDownloadMessage;

    public boolean isV3Profile = false;
}
