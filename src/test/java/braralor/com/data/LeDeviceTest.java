/*
 * Tests LeDevice without scanning: the distance worked out from rssi and measured power, the
 * listener events raised by rssi, name and config status changes, and the order in which devices
 * sort.
 */
package braralor.com.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import braralor.com.data.LeDevice.DeviceLsnr.ConfigStatus;

import braralor.com.beaconconfig.TestHost;

@RunWith(RobolectricTestRunner.class)
public class LeDeviceTest {
    @Rule
    public final TestHost host = new TestHost();


    /**
     * Builds a device from a shadowed remote device with the given name, heard at rssi, without
     * any scan.
     */
    static LeDevice device(String mac, String name, double rssi) {
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(bt).setName(name);
        return new LeDevice(new BleScanner.BleDevice(bt), rssi);
    }

    @Test
    public void readingsOfAHeardDevice() {
        LeDevice dev = device("C4:BE:84:01:02:03", "BeaconA", -59);
        List<String> events = new ArrayList<>();
        // The listener is added after construction, so the starting rssi of -59 is never reported.
        dev.lsnrs.addLsnr(new LeDevice.DeviceLsnr() {
            @Override
            public void rssiChanged(LeDevice sender, double newRssi) {
                events.add("rssi " + (int) newRssi);
            }

            @Override
            public void ChangeName(LeDevice sender, String name) {
                events.add("name " + name);
            }

            @Override
            public void configStatusChanged(LeDevice sender, ConfigStatus newState) {
                events.add("config " + newState);
            }
        });
        // 0xC5 as a signed byte is -59, equal to the rssi, which gives a distance of about 1 m.
        dev.updateCurrBeaconConfig(new UniId(1, 2), 1, 2, 0xC5);
        assertEquals(1.01, dev.GetDistance(), 0.01);
        assertTrue(dev.isOnline());
        assertEquals("BeaconA", dev.GetName());

        // A weaker signal reads farther: -70 gives about 3.47 m, and -50 about 0.19 m.
        dev.updateRssi(-70);
        assertEquals(3.47, dev.GetDistance(), 0.01);
        dev.updateRssi(-50);
        assertEquals(0.19, dev.GetDistance(), 0.01);
        // An rssi of 0 gives a distance of -1.
        dev.updateRssi(0);
        assertEquals(-1, dev.GetDistance(), 0);
        dev.SetName("Renamed");
        dev.setConfigStatus(ConfigStatus.Selected);
        assertEquals("Renamed", dev.GetName());
        // Events arrive synchronously and in call order; updateCurrBeaconConfig raised none.
        assertEquals(List.of("rssi -70", "rssi -50", "rssi 0", "name Renamed", "config Selected"), events);
    }

    @Test
    public void namedDevicesSortFirstThenTheStronger() {
        LeDevice unnamed = device("C4:BE:84:00:00:01", null, -40);
        LeDevice weak = device("C4:BE:84:00:00:02", "Weak", -80);
        LeDevice strong = device("C4:BE:84:00:00:03", "Strong", -50);
        List<LeDevice> list = new ArrayList<>(List.of(unnamed, weak, strong));
        Collections.sort(list);
        // The unnamed device sorts last although, at -40, it is the strongest; among the named
        // ones, -50 comes before -80.
        assertEquals(List.of(strong, weak, unnamed), list);
    }
}
