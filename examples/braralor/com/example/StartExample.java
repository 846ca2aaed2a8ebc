package braralor.com.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import braralor.com.beaconconfig.App;
import braralor.com.data.BeaconConfig;
import braralor.com.data.CoreData;
import braralor.com.data.DeviceManager;
import braralor.com.data.LeDevice;
import braralor.com.data.LeDevice.DeviceLsnr.ConfigStatus;
import braralor.com.data.UniId;
import braralor.com.stubs.BeaconStandIn;
import braralor.com.utils.TaskPool;

/**
 * The start: an app with this SDK, run under Robolectric (the Android host), against the beacon
 * stand-in in stubs/. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartExample.PhoneWithBle.class)
public class StartExample {

    /** The host starts App from the manifest; this phone has Bluetooth LE, and it is on. */
    public static class PhoneWithBle extends App {
        @Override
        public void onCreate() {
            // Both shadow settings must be in place before super.onCreate, because App builds the
            // SDK core from there and would otherwise find a phone without Bluetooth LE, or with
            // it off.
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            super.onCreate();
        }
    }

    final BeaconStandIn beacon = new BeaconStandIn("C4:BE:84:01:02:03", "BeaconA",
            UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0"), 1, 2);

    @Test
    public void start() throws Exception {
        // App.onCreate builds the SDK core on the task pool; wait for it.
        CountDownLatch coreBuilt = new CountDownLatch(1);
        // The pool runs one task at a time in push order, so this latch task runs only after the
        // core-building task that App pushed earlier.
        TaskPool.DefTaskPool().PushTask(coreBuilt::countDown);
        coreBuilt.await();
        DeviceManager dm = CoreData.core().deviceManager;
        System.out.println("SDK core ready, scanner status " + dm.scanner.Status() + " (3 = ready)");

        dm.lsnrs.addLsnr(new DeviceManager.DeviceManagerLsnr() {
            @Override
            public void DeviceOnline(LeDevice dev) {
                System.out.println("Device online: " + dev.GetAddrString());
            }
        });
        LeDevice dev = scan(dm);

        dm.devLsnrs.addLsnr(new LeDevice.DeviceLsnr() {
            @Override
            public void configStatusChanged(LeDevice sender, ConfigStatus newState) {
                System.out.println("  config status: " + newState);
            }
        });
        BeaconConfig config = new BeaconConfig();
        config.uuid = new UniId("01234567-89ab-cdef-0123-456789abcdef");
        config.major = 1001;
        config.minor = 2002;
        config.Power = 5;
        config.gap = 800;
        // 0xC5 read as a signed byte is -59, the same way ConfigureTest expects 0xC3 to become a
        // measured power of -61.
        config.txPower = 0xC5;
        System.out.println("Writing uuid " + config.uuid + ", major " + config.major + ", minor " + config.minor);
        // A config job is started on a device marked Selected, as ConfigureTest does before each
        // job.
        dev.setConfigStatus(ConfigStatus.Selected);
        dev.checkIsAccredit("12345678", null, "beaconinfo", config, true, false, true);
        // Waiting for both conditions means the device has a final status and is back to
        // Disconnected before the scan below starts.
        BeaconStandIn.runUntil(() -> dev.connStatus() == LeDevice.DeviceLsnr.ConnStatus.Disconnected
                && (dev.configStatus() == ConfigStatus.Successed || dev.configStatus() == ConfigStatus.Failed));
        System.out.println("Configuration ended: " + dev.configStatus());

        scan(dm);
    }

    LeDevice scan(DeviceManager dm) throws InterruptedException {
        System.out.println("Scanning...");
        dm.startScan(10000);
        // startScan registers its callback later, off this thread; an advertisement sent before a
        // callback exists would not be heard.
        BeaconStandIn.runUntil(() -> dm.scanner.GetAdaptor().getBluetoothLeScanner() != null
                && !shadowOf(dm.scanner.GetAdaptor().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        beacon.advertise(-59);
        for (LeDevice d : dm.getScannedDevices()) {
            BeaconConfig bc = d.GetCurrBeaconConfig();
            System.out.printf("  %s  name %s  uuid %s  major %d  minor %d  distance %.2f m%n",
                    d.GetAddrString(), bc.name, bc.uuid, bc.major, bc.minor, d.GetDistance());
        }
        dm.stopScan();
        return dm.getScannedDevices().get(0);
    }
}
