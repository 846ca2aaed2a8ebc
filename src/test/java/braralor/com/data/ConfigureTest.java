package braralor.com.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import braralor.com.beaconconfig.TestHost;
import braralor.com.data.LeDevice.DeviceLsnr.ConfigStatus;
import braralor.com.data.LeDevice.DeviceLsnr.ConnStatus;
import braralor.com.stubs.BeaconStandIn;

/** The configuration jobs, each from its public call on a Selected device, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestHost.BleApp.class)
public class ConfigureTest {
    static final UUID OLD_UUID = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
    static final UUID NEW_UUID = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");

    @Rule
    public final TestHost host = new TestHost();

    final BeaconStandIn beacon = new BeaconStandIn("C4:BE:84:01:02:03", "BeaconA", OLD_UUID, 1, 2);

    LeDevice selected() throws InterruptedException {
        DeviceManager dm = TestHost.startScanning();
        beacon.advertise(-59);
        LeDevice dev = dm.getScannedDevices().get(0);
        dev.setConfigStatus(ConfigStatus.Selected);
        return dev;
    }

    static BeaconConfig newValues() {
        BeaconConfig bc = new BeaconConfig();
        bc.uuid = new UniId(NEW_UUID.toString());
        bc.major = 1001;
        bc.minor = 2002;
        bc.Power = 5;
        bc.gap = 800;
        // 0xC3 read as a signed byte is -61, the measuredPower that assertNewValues expects.
        bc.txPower = 0xC3;
        return bc;
    }

    static ConfigStatus finished(LeDevice dev) throws InterruptedException {
        // Waits for both a final status and a closed link, so a next job on the same device starts
        // from Disconnected.
        BeaconStandIn.runUntil(() -> dev.connStatus() == ConnStatus.Disconnected
                && (dev.configStatus() == ConfigStatus.Successed || dev.configStatus() == ConfigStatus.Failed));
        return dev.configStatus();
    }

    void assertNewValues() {
        assertEquals(NEW_UUID, beacon.uuid);
        assertEquals(1001, beacon.major);
        assertEquals(2002, beacon.minor);
        assertEquals(5, beacon.power);
        assertEquals(800, beacon.gap);
        assertEquals(-61, beacon.measuredPower);
    }

    @Test
    public void beaconValuesV2AfterAuthorisation() throws Exception {
        LeDevice dev = selected();
        dev.checkIsAccredit("12345678", null, "beaconinfo", newValues(), true, false, true);
        assertEquals(ConfigStatus.Successed, finished(dev));
        assertNewValues();
    }

    @Test
    public void beaconValuesV2RewritingThePassword() throws Exception {
        LeDevice dev = selected();
        dev.checkIsAccredit("12345678", null, "beaconinfo", newValues(), true, false, false);
        assertEquals(ConfigStatus.Successed, finished(dev));
        assertNewValues();
        assertEquals("12345678", beacon.password);
    }

    @Test
    public void beaconValuesV1() throws Exception {
        LeDevice dev = selected();
        dev.checkIsAccredit(null, null, "beaconinfo", newValues(), false, false, false);
        assertEquals(ConfigStatus.Successed, finished(dev));
        assertNewValues();
    }

    @Test
    public void renameV2() throws Exception {
        LeDevice dev = selected();
        dev.checkIsAccredit("12345678", "Renamed", "name", null, true, false, true);
        assertEquals(ConfigStatus.Successed, finished(dev));
        assertEquals("Renamed", beacon.name);
        assertEquals("Renamed", dev.GetName());

        // After a success, the device is marked Selected again before the next job.
        dev.setConfigStatus(ConfigStatus.Selected);
        // The name is 22 ASCII characters, so 22 bytes.
        dev.checkIsAccredit("12345678", "Beacon 22 bytes name!!", "updatename", true, false);
        assertEquals(ConfigStatus.Successed, finished(dev));
        assertEquals("Beacon 22 bytes name!!", beacon.name);
    }

    @Test
    public void renameV1() throws Exception {
        LeDevice dev = selected();
        dev.checkIsAccredit(null, "OldStyle", "name", null, false, false, false);
        assertEquals(ConfigStatus.Successed, finished(dev));
        assertEquals("OldStyle", beacon.name);

        dev.setConfigStatus(ConfigStatus.Selected);
        dev.checkIsAccredit(null, "V1-Five", "updatename", false, false);
        assertEquals(ConfigStatus.Successed, finished(dev));
        assertEquals("V1-Five", beacon.name);
        assertEquals(0xF1, beacon.lastIoHeader);
    }

    @Test
    public void changeThePasswordThenResetIt() throws Exception {
        LeDevice dev = selected();
        // The new password is 8 characters but 10 UTF-8 bytes, since ä and ö take two bytes each.
        dev.checkIsAccredit("12345678", "p\u00e4ssw\u00f6rd", "changepassword", false, true, false);
        assertEquals(ConfigStatus.Successed, finished(dev));
        assertEquals("p\u00e4ssw\u00f6rd", beacon.password);

        dev.setConfigStatus(ConfigStatus.Selected);
        dev.checkIsAccredit("p\u00e4ssw\u00f6rd", "00000000", "changepassword", true, true, false);
        assertEquals(ConfigStatus.Successed, finished(dev));
        assertEquals("00000000", beacon.password);
    }

    @Test
    public void changeThePasswordV1() throws Exception {
        LeDevice dev = selected();
        dev.checkIsAccredit("12345678", "V1pw1234", "changepassword", false, false, false);
        assertEquals(ConfigStatus.Successed, finished(dev));
        assertEquals("V1pw1234", beacon.password);

        dev.setConfigStatus(ConfigStatus.Selected);
        // The old password no longer matches after the change, so this job fails and leaves
        // V1pw1234 in place.
        dev.checkIsAccredit("12345678", "87654321", "changepassword", false, false, false);
        assertEquals(ConfigStatus.Failed, finished(dev));
        assertEquals("V1pw1234", beacon.password);
    }

    @Test
    public void macVendorAndBroadcastGap() throws Exception {
        LeDevice dev = selected();
        byte[] vendor = {1, 2, 3, 4, 5, 6, 7, 8};
        // One call carries four jobs: the new MAC bytes, 8 vendor bytes, a broadcast gap of 30 and
        // the beacon values; all of them must land.
        dev.checkIsAccredit("12345678", false, true, new byte[]{(byte) 0xC4, (byte) 0xBE, 0x11, 0x22, 0x33, 0x44},
                "changemacadress", vendor, "changevendorinfo", 30L, "broadcastgap", newValues(), true);
        assertEquals(ConfigStatus.Successed, finished(dev));
        // The six MAC bytes come back as upper-case hex separated by colons.
        assertEquals("C4:BE:11:22:33:44", beacon.mac);
        assertArrayEquals(vendor, beacon.vendor);
        assertEquals(30, beacon.broadcastGap);
        assertNewValues();
    }

    @Test
    public void encryptedBeaconWithItsPassword() throws Exception {
        LeDevice dev = selected();
        dev.checkIsAccredit("12345678", null, "beaconinfo", newValues(), true, true, false);
        assertEquals(ConfigStatus.Successed, finished(dev));
        assertNewValues();
    }

    @Test
    public void encryptedBeaconWithANullPassword() throws Exception {
        beacon.password = "00000000";
        LeDevice dev = selected();
        dev.checkIsAccredit(null, "NullEnc", "updatename", true, true);
        assertEquals(ConfigStatus.Successed, finished(dev));
        assertEquals("NullEnc", beacon.name);
    }

    @Test
    public void aWrongPasswordFailsWithNothingWritten() throws Exception {
        LeDevice dev = selected();
        dev.checkIsAccredit("11111111", null, "beaconinfo", newValues(), true, false, true);
        assertEquals(ConfigStatus.Failed, finished(dev));

        // Called straight after a Failed without setting Selected again; it also fails, and the
        // checks below show that neither job wrote anything.
        dev.checkIsAccredit("11111111", "Renamed", "name", newValues(), true, true, false);
        assertEquals(ConfigStatus.Failed, finished(dev));
        assertEquals(OLD_UUID, beacon.uuid);
        assertEquals("BeaconA", beacon.name);
        assertEquals("12345678", beacon.password);
    }

    @Test
    public void aFailedConfigRetriedAtOnceRuns() throws Exception {
        LeDevice dev = selected();
        dev.checkIsAccredit("11111111", null, "beaconinfo", newValues(), true, false, true);
        // Waits only for Failed, not for the link to close, so the retry starts right after the
        // failure.
        BeaconStandIn.runUntil(() -> dev.configStatus() == ConfigStatus.Failed);
        // There is no setConfigStatus(Selected) here: a device in Failed takes the new job, which
        // then succeeds.
        dev.checkIsAccredit("12345678", null, "beaconinfo", newValues(), true, false, true);
        assertEquals(ConfigStatus.Successed, finished(dev));
        assertNewValues();
    }
}
