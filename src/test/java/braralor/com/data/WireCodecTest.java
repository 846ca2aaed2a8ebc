/*
 * Checks the binary wire codec by writing into a fixed 64-byte buffer with one BufProcessor and
 * reading back with a second one from the same offset, so reads must follow the exact order of the
 * writes. The WritePos counts fix the size of each encoding. It also checks UniId's byte and text
 * round trips, its ordering, and how AnalysisBackData judges a reply.
 */
package braralor.com.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/** BufProcessor, Prot and its parts, UniId and AnalysisBackData. */
public class WireCodecTest {
    static final UniId ID = new UniId("01234567-89ab-cdef-0123-456789abcdef");

    @Test
    public void protsAndValuesRoundTripThroughBufProcessor() {
        byte[] buf = new byte[64];
        Prot.StdProtWithSub cmd = new Prot.StdProtWithSub();
        cmd.subOp = 7;
        cmd.subProt = new Prot.LBytes(new byte[]{1, 2, 3});
        BufProcessor enc = new BufProcessor(buf, 0);
        enc.Put(cmd).Put(new Prot.LLBytes(ID)).Put(0x0102030405060708L).Put((short) -2);
        // The 5 is one subOp byte plus the LBytes (one length byte and three content bytes, as the
        // counted-list test confirms); the 18 is a 16-byte UniId plus the two bytes LLBytes adds;
        // then a long and a short.
        assertEquals(5 + 18 + 8 + 2, enc.WritePos());

        BufProcessor dec = new BufProcessor(buf, 0);
        Prot.StdProtWithSub cmdBack = new Prot.StdProtWithSub();
        // Decoding fills the objects passed in, so cmdBack needs an empty LBytes before Get; its
        // bytes come back in cont.
        cmdBack.subProt = new Prot.LBytes();
        UniId idBack = new UniId(0, 0);
        dec.Get(cmdBack).Get(new Prot.LLBytes(idBack));
        assertEquals(7, cmdBack.subOp);
        assertArrayEquals(new byte[]{1, 2, 3}, ((Prot.LBytes) cmdBack.subProt).cont);
        assertEquals(ID, idBack);
        assertEquals(0x0102030405060708L, dec.Get(0L));
        assertEquals(-2, dec.Get((short) 0));
        assertEquals(ID, new UniId(ID.toBytes()));
        assertEquals(ID, new UniId(ID.toString()));
    }

    @Test
    public void countedListsPatchTheCountAndWriteOnAfterTheLastItem() {
        byte[] buf = new byte[64];
        BufProcessor enc = new BufProcessor(buf, 0);
        // Only three of the four entries are counted: null writes nothing and is left out of the
        // count byte, so buf[0] is 3 and the UniId starts at 1 + 2 + 2 = 5.
        enc.PutWithCountOneByte(Arrays.asList(new byte[]{9, 9}, null, new Prot.LBytes(new byte[]{5}), new UniId(1, 2)));
        assertEquals(1 + 2 + 2 + 16, enc.WritePos());
        assertEquals(3, buf[0]);
        assertEquals(new UniId(1, 2), new UniId(buf, 5));

        // The two-byte count lands at 21, right after the UniId, and the single item follows at
        // 23.
        enc.PutWithCountTwoByte(List.of(new byte[]{7}));
        assertEquals(21 + 2 + 1, enc.WritePos());
        assertEquals(1, new BufProcessor(buf, 21).Get((short) 0));
        assertEquals(7, buf[23]);
    }

    @Test
    public void uniIdsOrderByTheirFullLongs() {
        UniId zero = new UniId(0, 0), high = new UniId(1L << 32, 0);
        assertTrue(zero.compareTo(high) < 0);
        assertTrue(high.compareTo(zero) > 0);
        // 3L << 31 leaves 0x80000000 in the low 32 bits, negative as an int, and high's low 32
        // bits are zero; these results, and the TreeSet keeping both, need the whole longs
        // compared.
        assertTrue(new UniId(0, 3L << 31).compareTo(zero) > 0);
        assertEquals(2, new TreeSet<>(List.of(zero, high)).size());
    }

    @Test
    public void beaconRepliesAreReadAsSuccessOrFailureOfTheirType() {
        // Laid out as BeaconStandIn.answer builds replies: the type in bytes 5 and 6 (0x8080
        // here), the success flag in byte 8.
        byte[] reply = {(byte) 0xF0, 0, 0, (byte) 0x80, 0, (byte) 0x80, (byte) 0x80, 7, 1, 0};
        AnalysisBackData ok = new AnalysisBackData(reply, 1);
        assertTrue(ok.isValid());
        assertEquals(0x8080, ok.getCurrBcTpye());
        assertTrue(ok.isValid2());

        reply[8] = 0;
        AnalysisBackData refused = new AnalysisBackData(reply, 1);
        assertTrue(refused.isValid());
        // Keeps the call order of the success case, with the type read before isValid2.
        refused.getCurrBcTpye();
        assertFalse(refused.isValid2());
        // With 1 instead of 0 in the third byte, this five-byte reply fails isValid.
        assertFalse(new AnalysisBackData(new byte[]{(byte) 0xF0, 0, 1, (byte) 0x80, 0}, 1).isValid());
    }
}
