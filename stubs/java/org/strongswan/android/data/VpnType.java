/*
 * Stand-in for org.strongswan.android.data.VpnType of the strongSwan Android client (not served): the
 * kind of IKEv2 authentication a profile uses. Only the constant the code uses.
 */
package org.strongswan.android.data;

public enum VpnType {
    /**
     * IKEv2 authenticated with a client certificate.
     */
    IKEV2_CERT
}
