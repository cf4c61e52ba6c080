/*
 * Unit tests fixing how CIDR turns a dotted netmask into a prefix length, clears host bits and
 * converts addresses to longs, and how CIDRWrapper orders ranges, keeps the first of duplicates
 * and splits them by the flag given to addIP.
 */
package org.alrolin.android;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CIDRTest {

    @Test
    public void netmaskGivesPrefixLengthAndAnInvalidOneGives32() {
        assertEquals(24, new CIDR("10.1.2.3", "255.255.255.0").m_len);
        assertEquals(0, new CIDR("0.0.0.0", "0.0.0.0").m_len);
        assertEquals(32, new CIDR("10.1.2.3", "255.255.255.123").m_len);
    }

    @Test
    public void normalizeClearsTheHostBits() {
        // 17 is 00010001, and a /20 keeps only its top four bits, which leaves 16 in the third
        // octet.
        CIDR cidr = new CIDR("192.168.17.200", 20);
        cidr.normalize();
        assertEquals("192.168.16.0/20", cidr.toString());
        // 192*2^24 + 168*2^16 + 16*2^8 = 3232239616.
        assertEquals(3232239616L, cidr.toLong());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void toLongNeedsFourParts() {
        CIDR.toLong("10.0.0");
    }

    @Test
    public void wrapperKeepsRangesInOrderSmallerNetworksFirstAndSplitsByFlag() {
        CIDRWrapper wrapper = new CIDRWrapper();
        wrapper.addIP(new CIDR("10.0.0.0", 8), true);
        wrapper.addIP(new CIDR("10.0.0.0", 16), false);
        wrapper.addIP(new CIDR("10.0.0.0", 16), true); // same range: the first one added stays
        wrapper.addIP(new CIDR("1.2.3.4", 32), true);

        List<String> included = new ArrayList<>();
        for (CIDRWrapper.ipAddress ip : wrapper.getCIDRs(true)) included.add(ip.toString());
        assertEquals(List.of("1.2.3.4/32", "10.0.0.0/8"), included);
        CIDRWrapper.ipAddress excluded = wrapper.getCIDRs(false).iterator().next();
        assertEquals("10.0.0.0/16", excluded.toString());
        assertEquals("10.0.255.255", new CIDRWrapper.ipAddress(new CIDR("10.0.255.255", 32), true).getIP());
        assertEquals(167837695L, excluded.getLastIP().longValue());
    }
}
