/*
 * Runs one beacon row through the DAO behind App.SingleInst(): the insert, each single-column
 * query, the full-row and all-rows queries, every update overload and the delete. After each step
 * it checks which columns moved, and at the end what the queries return once the row is gone.
 */
package braralor.com.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import braralor.com.beaconconfig.App;
import braralor.com.beaconconfig.TestHost;
import braralor.com.data.PollingInfo;

@RunWith(RobolectricTestRunner.class)
public class iBeaconDaoTest {
    static final String MAC = "C4:BE:84:01:02:03";
    static final String UUID1 = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    static final String UUID2 = "01234567-89ab-cdef-0123-456789abcdef";

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void rowsAreStoredQueriedUpdatedAndDeletedByMac() {
        iBeaconDao dao = App.SingleInst();
        // The columns are positional; the assertions below tie 197 to MRssi, 6 to supports, 80 to
        // battery, 9 to statusSendGap, "WS" to manuData and "Beacon" to the name.
        dao.insert(MAC, UUID1, -60, 3, 1, 2, 1, 197, 2, 6, 80, 500, 9,
                "Beacon", "c1", "s1", "WS", "12345678");

        assertEquals(UUID1, dao.query(MAC));
        assertEquals("Beacon", dao.queryName(MAC));
        assertEquals(80, dao.queryBattery(MAC));
        assertEquals(6, dao.querySupports(MAC));
        assertEquals(2, dao.queryBatteryStatus(MAC));
        PollingInfo row = dao.queryBeacon(MAC);
        assertEquals(MAC, row.mac);
        assertEquals(197, row.MRssi);
        assertEquals(2, row.status);
        assertEquals(9, row.statusSendGap);
        assertEquals("WS", row.manuData);
        // query() with no MAC lists every row; one insert gives one row.
        List<PollingInfo> all = dao.query();
        assertEquals(1, all.size());
        assertEquals(UUID1, all.get(0).uuid.toString());
        assertEquals(197, all.get(0).MRssi);
        assertEquals(2, all.get(0).status);

        // Each update returns the number of rows matched by the MAC, 1 here.
        assertEquals(1, dao.update(MAC, "Renamed"));
        assertEquals(1, dao.updatePassword(MAC, "87654321"));
        assertEquals(1, dao.updateSupports(MAC, 3));
        // This overload sets lastConfigTime.
        assertEquals(1, dao.update(MAC, "c2", true));
        assertEquals("Renamed", dao.queryName(MAC));
        assertEquals(3, dao.querySupports(MAC));
        assertEquals("c2", dao.queryBeacon(MAC).lastConfigTime);

        // Minor comes before major in this overload: 22 lands in minor and 11 in major.
        assertEquals(1, dao.update(MAC, UUID2, 22, 11, 190, -70, "s2"));
        row = dao.queryBeacon(MAC);
        assertEquals(UUID2, row.uuid.toString());
        assertEquals(11, row.major);
        assertEquals(22, row.minor);
        assertEquals(190, row.MRssi);
        assertEquals(-70, row.risi);

        assertEquals(1, dao.update(MAC, "M1", 4, 5, 1, 7, 60, 800, 3, 4, -71, "s3"));
        row = dao.queryBeacon(MAC);
        assertEquals(1, row.status);
        assertEquals(7, row.supports);
        assertEquals(60, row.battery);
        assertEquals(800, row.beaconSendGap);
        assertEquals(4, row.statusSendGap);
        assertEquals(5, row.devicestype);
        assertEquals("M1", row.manuData);

        // This overload also moves the battery status, supports and battery that the single-column
        // queries read.
        assertEquals(1, dao.updateTwoBroadcatInfo(MAC, 3, 2, 50, 900, 6, 8, -72, "M2"));
        assertEquals(3, dao.queryBatteryStatus(MAC));
        assertEquals(2, dao.querySupports(MAC));
        assertEquals(50, dao.queryBattery(MAC));
        row = dao.queryBeacon(MAC);
        assertEquals(MAC, row.mac);
        assertEquals(900, row.beaconSendGap);
        assertEquals("M2", row.manuData);
        assertEquals("M2", dao.query().get(0).manuData);

        // After the delete, text queries give null and number queries -1. queryBeacon gives an
        // empty object whose mac is null, not null itself, and query() gives an empty list.
        assertEquals(1, dao.delete(MAC));
        assertNull(dao.query(MAC));
        assertNull(dao.queryName(MAC));
        assertEquals(-1, dao.queryBattery(MAC));
        assertEquals(-1, dao.querySupports(MAC));
        assertEquals(-1, dao.queryBatteryStatus(MAC));
        assertNull(dao.queryBeacon(MAC).mac);
        assertEquals(0, dao.query().size());
    }
}
