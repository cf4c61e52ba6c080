/*
 * Stand-in for org.strongswan.android.data.TrustedCertificateEntry of the strongSwan Android client
 * (not served), a trusted CA certificate with its alias. The code only declares fields of this type, so
 * it has no members here.
 */
package org.strongswan.android.data;

public class TrustedCertificateEntry {
}
