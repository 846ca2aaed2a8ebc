/*
 * Pins each of Hash's eleven hashes to a fixed value for one input, and checks the top-nibble fold
 * in PJWHash and ELFHash.
 */
package braralor.com.utils;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HashTest {

    @Test
    public void eachHashGivesTheValueOfItsAlgorithm() {
        byte[] d = "xbeacon-config!".getBytes(StandardCharsets.US_ASCII);
        // Offset 1 skips the leading x, so only the fourteen bytes "beacon-config!" are hashed,
        // which also checks that off and len are honoured.
        int off = 1, len = d.length - 1;
        assertEquals(0x23bed728, Hash.RSHash(d, off, len));
        assertEquals(0x1cb5d051, Hash.JSHash(d, off, len));
        assertEquals(0x033ea821, Hash.PJWHash(d, off, len));
        assertEquals(0x033ea821, Hash.ELFHash(d, off, len));
        assertEquals(0x4c9890ba, Hash.BKDRHash(d, off, len));
        assertEquals(0xcc50f936, Hash.SDBMHash(d, off, len));
        assertEquals(0x4fdd8911, Hash.DJBHash(d, off, len));
        assertEquals(0x79d324f3, Hash.DEKHash(d, off, len));
        assertEquals(0xecda73a1, Hash.BPHash(d, off, len));
        assertEquals(0x842df73d, Hash.FNVHash(d, off, len));
        assertEquals(0xfb314a7c, Hash.APHash(d, off, len));
    }

    @Test
    public void theTopNibbleFoldsDownUnsigned() {
        byte[] d = {8, 0, 0, 0, 0, 0, 0, 0};
        // Each byte shifts four bits, which brings the 8 up to 0x80000000; folding that nibble
        // down 24 bits and clearing it leaves 0x80, which a sign-extending shift would spoil.
        assertEquals(0x80, Hash.PJWHash(d, 0, 8));
        assertEquals(0x80, Hash.ELFHash(d, 0, 8));
    }
}
