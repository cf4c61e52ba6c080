/*
 * Holds an IPv4 network as a dotted-quad string plus prefix length, built either directly or from
 * a dotted netmask, and converts addresses to their 32-bit value held in a long. normalize
 * rewrites the address so the bits below the prefix are zero.
 */
package org.alrolin.android;

import java.util.Locale;

public class CIDR {

    public CIDR(String ip, String netmask){
        m_ip = ip;

        long netmask_long = toLong(netmask) + 0x100000000L;
        int i=0;
        while ((netmask_long & 1) == 0){
            i++;
            netmask_long >>= 1;
        }
        // An invalid netmask -- 255.255.255.123 for example
        if (netmask_long != (0x1FFFFFFFFL >> i))
            m_len = 32;
        else
            m_len = 32 - i;
    }

    public CIDR (String ip, int len) {
        m_ip = ip;
        m_len = len;
    }


    @Override
    public String toString(){
        return String.format(Locale.ENGLISH,"%s/%d", m_ip, m_len);
    }

    public String m_ip;
    public int m_len;

    public static long toLong(String ip){
        String[] ls = ip.split("\\.");

        long ipval=0;

        ipval += Long.parseLong(ls[0]) *  256   * 256 * 256;
        ipval += Long.parseLong(ls[1]) *  256   * 256;
        ipval += Long.parseLong(ls[2]) *  256;
        ipval += Long.parseLong(ls[3]);

        return ipval;
    }

    public long toLong(){
        return toLong(m_ip);
    }

    // Normalize the network by setting all suffix bits to zero
    public void normalize(){
        long ip = toLong();
        long ip2 = ip &  ( (0xFFFFFFFFL << (32-m_len)) ) ;
        if (ip2 != ip) {
            m_ip = String.format(Locale.US, "%d.%d.%d.%d",
                    (ip2 & 0xFF000000) >> 24,
                    (ip2 & 0xFF0000) >> 16,
                    (ip2 & 0xFF00) >> 8,
                    (ip2 & 0xFF));
        }
    }
}
