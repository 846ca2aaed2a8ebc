/*
 * Round-trips values through ISRUtil: a whole object via saveObject and restoreClass, and single
 * values, lists and maps stored under keys in a shared map and read back with restore, which is
 * given an empty instance of the wanted type. CloneUtil.DeepClone must copy elements and nested
 * collections instead of sharing them, keep nulls, and keep a TreeMap's comparator.
 */
package braralor.com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import braralor.com.data.UniId;

import braralor.com.beaconconfig.TestHost;

/** ISRUtil with ISaveRestore (UniId, SyncStamps), and CloneUtil. */
@RunWith(RobolectricTestRunner.class)
public class SaveRestoreTest {
    @Rule
    public final TestHost host = new TestHost();

    static final UniId ID = new UniId("01234567-89ab-cdef-0123-456789abcdef");

    @Test
    public void objectsAndCollectionsOfThemSaveAndRestore() {
        SyncStamps stamps = new SyncStamps();
        stamps.syncType = SyncStamps.PER_DAY;
        stamps.tryGap = 5000;
        stamps.lastSucc = 123;
        stamps.syncSuccTimes = 2;
        SyncStamps stampsBack = new SyncStamps();
        // The target is a fresh SyncStamps, so every field asserted below must have come through
        // the save.
        stampsBack.restoreClass(ISRUtil.saveObject(stamps));
        assertEquals(SyncStamps.PER_DAY, stampsBack.syncType);
        assertEquals(5000, stampsBack.tryGap);
        assertEquals(123, stampsBack.lastSucc);
        assertEquals(2, stampsBack.syncSuccTimes);

        Map<String, Object> map = new HashMap<>();
        ISRUtil.save(ID, "id", map);
        ISRUtil.save(new ArrayList<>(List.of(ID, new UniId(1, 2))), "ids", map);
        assertEquals(ID, ISRUtil.restore(new UniId(0, 0), "id", map));
        assertEquals(List.of(ID, new UniId(1, 2)), ISRUtil.restore(new ArrayList<UniId>(), "ids", map));
        ISRUtil.save(new ArrayList<>(List.of(1.5, 2.5f)), "reals", map);
        // List.equals compares elements with equals, and Double 2.5 does not equal Float 2.5f, so
        // this passes only if each number comes back in its own boxed type.
        assertEquals(List.of(1.5, 2.5f), ISRUtil.restore(new ArrayList<>(), "reals", map));
    }

    @Test
    public void mapsInsideCollectionsAndMapsComeBackAsMaps() {
        HashMap<String, Integer> inner = new HashMap<>(Map.of("k", 1));
        Map<String, Object> map = new HashMap<>();
        ISRUtil.save(new ArrayList<>(List.of(inner)), "list", map);
        ISRUtil.save(new HashMap<>(Map.of("m", inner)), "map", map);
        assertEquals(List.of(inner), ISRUtil.restore(new ArrayList<>(), "list", map));
        assertEquals(Map.of("m", inner), ISRUtil.restore(new HashMap<>(), "map", map));
    }

    @Test
    public void deepClonesCopyEveryLevel() {
        ArrayList<UniId> ids = new ArrayList<>(List.of(ID));
        ArrayList<UniId> idsCopy = CloneUtil.DeepClone(ids);
        assertEquals(ids, idsCopy);
        // The copy is equal but does not hold the same UniId, so elements are copied as well as
        // the list.
        assertNotSame(ID, idsCopy.get(0));

        HashMap<String, ArrayList<Integer>> nested = new HashMap<>(Map.of("a", new ArrayList<>(List.of(1, 2))));
        HashMap<String, ArrayList<Integer>> nestedCopy = CloneUtil.DeepClone(nested);
        assertEquals(nested, nestedCopy);
        assertNotSame(nested.get("a"), nestedCopy.get("a"));

        ArrayList<UniId> withNull = new ArrayList<>(Arrays.asList(ID, null));
        assertEquals(withNull, CloneUtil.DeepClone(withNull));
        TreeMap<String, Integer> reversed = new TreeMap<>(Comparator.reverseOrder());
        reversed.putAll(Map.of("a", 1, "b", 2));
        // The copy keeps the reverse comparator, so keys come out b then a rather than in natural
        // order.
        assertEquals(List.of("b", "a"), new ArrayList<>(CloneUtil.DeepClone(reversed).keySet()));
    }
}
