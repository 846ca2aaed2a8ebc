/*
 * Starts the SDK through Api.Init under Robolectric and checks that Api.mDeviceManager is the same
 * object as CoreData.core().deviceManager, and what state its scanner reports. The two tests
 * differ only in the application class: under TestHost.BleApp the scanner is ready, under the
 * default one it reports STATE_NOT_SUPPORTTED.
 */
package braralor.com.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import braralor.com.beaconconfig.TestHost;
import braralor.com.data.BleScanner;
import braralor.com.data.CoreData;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    @Config(application = TestHost.BleApp.class)
    public void initHandsOutTheCoreDeviceManagerWithItsScannerReady() {
        Api.Init(RuntimeEnvironment.getApplication());
        assertSame(CoreData.core().deviceManager, Api.mDeviceManager);
        assertEquals(BleScanner.LEScannerLsnr.STATE_READY, Api.mDeviceManager.scanner.Status());
    }

    @Test
    public void withoutBluetoothLeTheScannerIsNotReady() {
        Api.Init(RuntimeEnvironment.getApplication());
        assertEquals(BleScanner.LEScannerLsnr.STATE_NOT_SUPPORTTED, Api.mDeviceManager.scanner.Status());
    }
}
