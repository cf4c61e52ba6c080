/*
 * Checks HashUtil.Encrypt on "abc" with SHA-256 and MD5 and its null result for an unknown
 * algorithm or null input, and checks toHexString, which gives uppercase hex where Encrypt gives
 * lowercase.
 */
package com.pelsavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class) // its error paths log through android.util.Log
public class HashUtilTest {

    @Test
    public void digestsAreLowercaseHexAndAnUnknownAlgorithmGivesNull() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                HashUtil.Encrypt("abc", HashUtil.HASH_SPEC_SHA256));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.Encrypt("abc", HashUtil.HASH_SPEC_MD5));
        assertNull(HashUtil.Encrypt("abc", "NO-SUCH-DIGEST"));
        assertNull(HashUtil.Encrypt(null, HashUtil.HASH_SPEC_MD5));
        // Each byte becomes two digits with any leading zero kept: 0x0A gives "0A", and the signed
        // byte 0xFF gives "FF".
        assertEquals("0AFF", HashUtil.toHexString(new byte[]{0x0A, (byte) 0xFF}));
    }
}
