/*
 * Collects CIDR networks in a sorted set, each tagged as included or excluded, and returns either
 * group as a new list in set order. Each entry stores its address as a BigInteger and lazily
 * computes its first and last address by clearing or setting the bits below the prefix. The set
 * orders entries by first address and, on ties, puts longer prefixes first. Entries with the same
 * first address and prefix length compare equal, so adding a second one leaves the set unchanged
 * even when its inclusion flag differs.
 */
package org.alrolin.android;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

public class CIDRWrapper {
    public static class ipAddress implements Comparable<ipAddress> {
        public int m_len;
        private BigInteger m_firstIP;
        private BigInteger m_lastIP;
        private BigInteger m_addr;
        private boolean m_included;

        @Override
        public int compareTo(ipAddress other) {
            int firstIP = this.getFirstIP().compareTo(other.getFirstIP());
            if (firstIP != 0)
                return firstIP;

            /* Include smaller networks first */
            if (m_len > other.m_len)
                return -1;
            else if (m_len == other.m_len)
                return 0;

            return 1;
        }

        @Override
        public boolean equals(Object other){
            if (! (other instanceof ipAddress))
                return super.equals(other);

            ipAddress o = (ipAddress) other;

            return m_len==o.m_len && o.getFirstIP().equals(this.getFirstIP());
        }


        public ipAddress(CIDR cidr, boolean included) {
            m_addr = BigInteger.valueOf(cidr.toLong());
            m_len = cidr.m_len;
            m_included = included;
        }

        public BigInteger getFirstIP() {
            if (m_firstIP == null)
                m_firstIP = getIPBoundary(false);

            return m_firstIP;
        }

        public BigInteger getLastIP() {
            if (m_lastIP == null)
                m_lastIP = getIPBoundary(true);

            return m_lastIP;
        }

        private BigInteger getIPBoundary(boolean last) {
            BigInteger addr = m_addr;
            int masklen = 32 - m_len;
            for (int i = 0 ; i < masklen; i++) {
                if (last)
                    addr = addr.setBit(i);
                else
                    addr = addr.clearBit(i);
            }

            return addr;
        }

        @Override
            public String toString() {
            return String.format(Locale.US, "%s/%d", getIP(), m_len);
        }

        public String getIP() {
            long ip = m_addr.longValue();
            return String.format(Locale.US, "%d.%d.%d.%d",
                    (ip >> 24) % 256,
                    (ip >> 16) % 256,
                    (ip >> 8) % 256,
                    ip % 256);
        }

    }

    TreeSet<ipAddress> m_ipList = new TreeSet<>();

    public Collection<ipAddress> getCIDRs(boolean included) {
        Vector<ipAddress> addrList = new Vector<>();
        for (ipAddress ip : m_ipList) {
            if (ip.m_included == included)
                addrList.add(ip);
        }
        return addrList;
    }

    public void clear() {
        m_ipList.clear();
    }

    public void addIP(CIDR cidr, boolean included) {
            m_ipList.add(new ipAddress(cidr, included));
    }
}
