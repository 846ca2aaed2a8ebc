package braralor.com.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import braralor.com.beaconconfig.TestHost;
import braralor.com.stubs.BeaconStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestHost.BleApp.class)
public class ScanTest {
    static final String MAC = "C4:BE:84:01:02:03";
    static final UUID BEACON_UUID = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");

    @Rule
    public final TestHost host = new TestHost();

    final List<String> events = new ArrayList<>();

    DeviceManager scanning() throws InterruptedException {
        DeviceManager dm = TestHost.startScanning();
        assertEquals(BleScanner.LEScannerLsnr.STATE_READY, dm.scanner.Status());
        dm.lsnrs.addLsnr(new DeviceManager.DeviceManagerLsnr() {
            @Override
            public void DeviceOnline(LeDevice dev) {
                events.add("online " + dev.GetAddrString());
            }

            @Override
            public void DeviceOffline(LeDevice dev) {
                events.add("offline " + dev.GetAddrString());
            }
        });
        return dm;
    }

    @Test
    public void scanListsTheBeaconWithItsAdvertisedValuesAndStoresThem() throws Exception {
        DeviceManager dm = scanning();
        // A stored row for this MAC, named old; the advertisement below must overwrite it.
        dm.mDao.insert(MAC, null, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, "old", null, null, null, "12345678");
        BeaconStandIn beacon = new BeaconStandIn(MAC, "BeaconA", BEACON_UUID, 1001, 2002);
        beacon.status = 2;
        beacon.battery = 77;
        beacon.gap = 500;
        beacon.power = 5;

        dm.devLsnrs.addLsnr(new LeDevice.DeviceLsnr() {
            @Override
            public void rssiChanged(LeDevice sender, double newRssi) {
                events.add("rssi " + (int) newRssi);
            }
        });
        beacon.advertise(-59);

        // Online comes before the first rssi event, and both arrive before advertise returns.
        assertEquals(List.of("online " + MAC, "rssi -59"), events);
        assertEquals(1, dm.getScannedDevices().size());
        LeDevice dev = dm.getScannedDevices().get(0);
        BeaconConfig bc = dev.GetCurrBeaconConfig();
        assertEquals("BeaconA", bc.name);
        assertEquals(BEACON_UUID.toString(), bc.uuid.toString());
        assertEquals(1001, bc.major);
        assertEquals(2002, bc.minor);
        assertEquals(0xC5, bc.txPower);
        // 0xC5 is -59 as a signed byte, matching the rssi, so the distance is about 1 m.
        assertEquals(1.0, dev.GetDistance(), 0.05);
        assertEquals(2, bc.status);
        assertEquals(77, bc.battery);
        assertEquals(500, bc.gap);
        assertEquals(5, bc.Power);

        assertEquals("BeaconA", dm.mDao.queryName(MAC));
        PollingInfo row = dm.mDao.queryBeacon(MAC);
        assertEquals(BEACON_UUID.toString(), row.uuid.toString());
        assertEquals(1001, row.major);
        assertEquals(2002, row.minor);
        // Stored as 197, the unsigned value of 0xC5.
        assertEquals(0xC5, row.MRssi);
        assertEquals(2, row.status);
        assertEquals(77, row.battery);
        assertEquals(500, row.beaconSendGap);
        // risi keeps the rssi of the last advertisement.
        assertEquals(-59, row.risi);

        dm.stopScan();
        // stopScan acts on the task pool, so the callbacks are checked only after draining it.
        TestHost.drainTaskPool();
        assertTrue(shadowOf(dm.scanner.GetAdaptor().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void upkeepChecksIdleDevicesAndClearsThem() throws Exception {
        DeviceManager dm = scanning();
        new BeaconStandIn(MAC, "BeaconA", BEACON_UUID, 1, 2).advertise(-59);
        // Runs the upkeep once by hand; clearDevicesData then empties the list.
        dm.checkTasks();
        dm.clearDevicesData();
        assertTrue(dm.getScannedDevices().isEmpty());
    }

    @Test
    public void namelessDevicesAreIgnoredAndWeakOnesGoOffline() throws Exception {
        DeviceManager dm = scanning();
        // An advertisement without a name never lists the device.
        new BeaconStandIn("C4:BE:84:0A:0B:0C", null, BEACON_UUID, 1, 2).advertise(-50);
        assertTrue(dm.getScannedDevices().isEmpty());

        // With a filter of -70, -80 is ignored with no events, -60 brings the device online, and
        // -80 again takes it offline and off the list.
        dm.setFilterRssi(-70);
        BeaconStandIn beacon = new BeaconStandIn(MAC, "BeaconA", BEACON_UUID, 1, 2);
        beacon.advertise(-80);
        assertTrue(events.isEmpty());
        beacon.advertise(-60);
        beacon.advertise(-80);
        assertEquals(List.of("online " + MAC, "offline " + MAC), events);
        assertTrue(dm.getScannedDevices().isEmpty());
    }

    @Test
    public void aScanAskedForWhileTheScannerIsAwayStartsOnTheNextAsk() throws Exception {
        TestHost.drainTaskPool();
        DeviceManager dm = CoreData.core().deviceManager;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Taken before Bluetooth is turned off below; the count at the end is read on this same
        // scanner.
        BluetoothLeScanner le = adapter.getBluetoothLeScanner();
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off and BLE scanning not always available, this scan cannot start. The
        // second ask, made once Bluetooth is on, registers exactly one callback, so the first ask
        // left none behind.
        dm.startScan(3000);
        let(200);
        shadowOf(adapter).setEnabled(true);
        dm.startScan(3000);
        let(200);
        assertEquals(1, shadowOf(le).getScanCallbacks().size());
    }

    @Test
    public void recordsCutShortAtTheEndLeaveTheRestRead() throws Exception {
        DeviceManager dm = scanning();
        BeaconStandIn beacon = new BeaconStandIn(MAC, "BeaconA", BEACON_UUID, 7, 2);
        // Extra bytes after the beacon data must not stop the beacon record before them from being
        // read: major updates from 7 to 11 with either tail.
        beacon.tail = new byte[]{1};
        beacon.advertise(-59);
        assertEquals(7, dm.getScannedDevices().get(0).GetCurrBeaconConfig().major);
        beacon.major = 11;
        beacon.tail = new byte[]{2, (byte) 0xFF, 5};
        beacon.advertise(-59);
        assertEquals(11, dm.getScannedDevices().get(0).GetCurrBeaconConfig().major);
    }

    /** Lets ms pass, in the stand-in's steps. */
    static void let(long ms) throws InterruptedException {
        // runUntil keeps stepping until Android's uptime clock has moved ms forward.
        long end = SystemClock.uptimeMillis() + ms;
        BeaconStandIn.runUntil(() -> SystemClock.uptimeMillis() >= end);
    }

    /** Turns Bluetooth off or on as the system does: it ends the scans, and sends each state. */
    static void bluetooth(boolean on) throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner le = adapter.getBluetoothLeScanner();
        if (!on)
            for (ScanCallback cb : new ArrayList<>(shadowOf(le).getScanCallbacks()))
                le.stopScan(cb);
        // The system sends the transitional state, then the final one; each broadcast gets 50 ms
        // for its receivers to act.
        int[] states = on ? new int[]{BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}
                : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF};
        for (int state : states) {
            shadowOf(adapter).setState(state);
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            let(50);
        }
    }

    @Test
    public void aScanCutShortByBluetoothOffResumesWhenItIsOnAgain() throws Exception {
        TestHost.drainTaskPool();
        DeviceManager dm = CoreData.core().deviceManager;
        // Records each transition as lastStat->stat.
        dm.scanner.lsnrs.addLsnr(new BleScanner.LEScannerLsnr() {
            @Override
            public void StateChanged(BleScanner scanner, int stat, int lastStat) {
                events.add(lastStat + "->" + stat);
            }
        });
        BluetoothLeScanner le = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        dm.startScan(3000);
        let(600);
        bluetooth(false);
        let(500);
        bluetooth(true);
        let(200);
        // Turning Bluetooth off takes the scanner from 3 (ready) to 1, and turning it on brings it
        // back, with no other transitions.
        assertEquals(List.of("3->1", "1->3"), events);
        // The scan restarted by itself with a single callback, and it hears the beacon.
        assertEquals(1, shadowOf(le).getScanCallbacks().size());
        new BeaconStandIn(MAC, "BeaconA", BEACON_UUID, 1, 2).advertise(-59);
        assertEquals(1, dm.getScannedDevices().size());

        // Time since startScan(3000) is 600 + 100 + 500 + 100 + 200 + 2000 = 3500 ms, so the scan
        // has ended. Had it restarted its 3000 ms at the resume, near 1300 ms, it would still be
        // running.
        let(2000);
        assertTrue(shadowOf(le).getScanCallbacks().isEmpty());
        // A new ask after the timed end starts scanning again.
        dm.startScan(1000);
        let(200);
        assertEquals(1, shadowOf(le).getScanCallbacks().size());
    }
}
