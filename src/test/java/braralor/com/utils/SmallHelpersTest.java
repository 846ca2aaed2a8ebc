/*
 * Covers the small helpers in braralor.com.utils, one group per test: TaskPool ordering and
 * failure handling; UTF-8 truncation, hex and Gap; CountTrigle with listener lists and forwarders;
 * and bounded pools, running updaters, RandSlots, SyncStamps timing and numeric wrappers.
 */
package braralor.com.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import braralor.com.beaconconfig.TestHost;

@RunWith(RobolectricTestRunner.class)
public class SmallHelpersTest {
    @Rule
    public final TestHost host = new TestHost();


    @Test
    public void taskPoolRunsTasksLaterInOrderAndGoesOnAfterAFailure() throws Exception {
        // Tasks run off this thread, so the list is synchronized and the latch signals when the
        // last task has run.
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        Thread caller = Thread.currentThread();
        TaskPool.DefTaskPool().PushTask(() -> ran.add("delayed"), 200);
        TaskPool.DefTaskPool().PushTask(() -> {
            throw new IllegalStateException("task fails");
        });
        // Records "inline" if it runs on the caller's thread, so the expected list also proves the
        // pool runs tasks elsewhere.
        TaskPool.DefTaskPool().PushTask(() -> ran.add(Thread.currentThread() == caller ? "inline" : "first"));
        TaskPool.DefTaskPool().PushTask(() -> ran.add("second"));
        // At 300 ms this runs after the 200 ms task, so all three entries are in once the latch
        // opens. The expected order shows that the failing task stopped nothing, and that
        // undelayed tasks ran in push order ahead of the delayed one.
        TaskPool.DefTaskPool().PushTask(done::countDown, 300);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("first", "second", "delayed"), ran);
    }

    @Test
    public void bytesHexAndGaps() {
        // é takes two bytes in UTF-8, so "hé" would need 3 bytes; the cut keeps only h rather than
        // splitting the character.
        assertArrayEquals("h".getBytes(StandardCharsets.UTF_8), Util.trancUtf8("h\u00e9llo", 2));
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), Util.trancUtf8("abc", 22));
        assertEquals("0aff", Hex.encodeHexStr(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("", Hex.encodeHexStr(null));
        Util.Gap gap = new Util.Gap(60000);
        assertTrue(gap.passedNext());
        // The first check passes at once; the second comes straight after, still inside the 60000
        // gap.
        assertFalse(gap.passedNext());
    }

    @Test
    public void countersAndListenerLists() {
        List<String> seen = new ArrayList<>();
        CountTrigle count = new CountTrigle(0) {
            @Override
            protected boolean CanbeChanged(long currCount, long delta) {
                // Refuses any change that would go below zero, so the second Decrease does nothing
                // and no listener hears it.
                return currCount + delta >= 0;
            }
        };
        count.lsnrs.addLsnr(new CountTrigle.CountLsnr() {
            @Override
            public void CountChanged(long newCount, long oldCount) {
                // Listeners get the new count first, so the recorded text reads old>new.
                seen.add(oldCount + ">" + newCount);
            }
        });
        count.Increase();
        count.Decrease();
        count.Decrease();
        assertEquals(List.of("0>1", "1>0"), seen);
        // Counts 3 and 7 lie on either side of the edge 5; the expected change type holds for this
        // argument order.
        assertEquals(CountTrigle.CountLsnr.EdgeDetecor.CHG_DOWN_FROM_EDGE,
                new CountTrigle.CountLsnr.EdgeDetecor(5).ChangeType(3, 7));

        BaseListenerList<Runnable> list = new BaseListenerList<>();
        Runnable failing = () -> {
            throw new IllegalStateException("listener fails");
        };
        Runnable counting = () -> seen.add("ran");
        list.addLsnr(failing);
        list.addLsnr(counting);
        list.addLsnr(counting);
        // The failing listener does not stop the others, and counting, although added twice, runs
        // once: seen grows by a single "ran".
        list.broadcast(Runnable::run);
        assertEquals("ran", seen.get(2));
        assertEquals(3, seen.size());

        BaseListenerForwarder<Runnable> fwd = new BaseListenerForwarder<Runnable>(() -> {});
        fwd.addLsnr(counting);
        fwd.addLsnr(() -> seen.add("filtered"));
        // BindPred keeps only the listeners its predicate accepts, so the forwarder's call reaches
        // counting but not the "filtered" listener.
        fwd.BindPred(new BaseListenerList.Pred<Runnable>() {
            @Override
            public boolean p(Runnable r) {
                return r == counting;
            }
        }).Forwarder().run();
        assertEquals(List.of("0>1", "1>0", "ran", "ran"), seen);
        // With no listeners the forwarder returns 0; the supplier given to the constructor, which
        // returns 1, is not the one called.
        assertEquals(0, new BaseListenerForwarder<IntSupplier>(() -> 1).Forwarder().getAsInt());
    }

    @Test
    public void poolsUpdatersSlotsStampsAndValues() {
        SimpleBufferPool<String> pool = new SimpleBufferPool<>(2);
        pool.Push("a");
        pool.Push("b");
        pool.Push("c");
        // Capacity 2 holds two of the three pushes; Pop then gives b and leaves one.
        assertEquals("b", pool.Pop());
        assertEquals(1, pool.Size());

        Updater.IntUpdater ints = new Updater.IntUpdater(3);
        for (int v = 1; v <= 4; v++)
            ints.Push(v);
        // Only the last three pushes, 2, 3 and 4, are kept: sum 9, average 9 / 3 = 3, and
        // LastValue(1) is 3.
        assertEquals(9, ints.Sum());
        assertEquals(3, ints.Avg());
        assertEquals(3, ints.LastValue(1));
        Updater.CommUpdater<String> comm = new Updater.CommUpdater<>(2);
        comm.Push("a");
        comm.Push("b");
        comm.Push("c");
        assertEquals(2, comm.Size());
        // Capacity 2 leaves two of the three; Pop gives b and leaves one.
        assertEquals("b", comm.Pop());
        assertEquals(1, comm.Size());

        RandSlots slots = new RandSlots(4);
        Set<Integer> round = new HashSet<>();
        int last = -1;
        for (int i = 0; i < 4; i++) {
            int pos = slots.GetRandPos();
            // Each pick must differ from the previous one, and the four together must cover 0 to 3
            // once each.
            assertNotEquals(last, pos);
            round.add(last = pos);
        }
        assertEquals(Set.of(0, 1, 2, 3), round);

        SyncStamps stamps = new SyncStamps();
        assertTrue(stamps.StartTry());
        // Just after a try has started, no sync is reported as needed.
        assertFalse(stamps.SyncReqired());
        stamps.SyncSucc();
        // After a success, a new try is refused straight away.
        assertFalse(stamps.StartTry());
        stamps.syncType = SyncStamps.PER_DAY;
        stamps.lastTry -= stamps.tryGap;
        assertFalse(stamps.SyncReqired());
        // Moving both stamps back a week makes a per-day sync due, where moving the try back by
        // tryGap alone did not.
        stamps.lastTry = stamps.lastSucc -= 7 * 24 * 3600 * 1000L;
        assertTrue(stamps.SyncReqired());

        // The results match atan2(y, x) with x passed first: atan2(-1, -1) = -3π/4 and atan2(0,
        // -1) = π.
        assertEquals(-3 * Math.PI / 4, MathUtil.Radian(-1, -1), 1e-9);
        assertEquals(Math.PI, MathUtil.Radian(-1, 0), 1e-9);
        assertEquals(5, MathUtil.constrain(9, 0, 5));
        assertEquals(255, ValueWrappers.Unsigned((byte) -1));
        // 300 = 256 + 44: the long is cut down to the byte's eight bits.
        assertEquals(44, ValueWrappers.Shink((byte) 0, 300L));
        assertEquals(new Pair<>("a", 1), new Pair<>("a", 1));
        assertEquals(new Pair<>("a", 1).hashCode(), new Pair<>("a", 1).hashCode());
    }
}
