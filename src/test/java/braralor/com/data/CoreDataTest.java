/*
 * Shows that CoreData.save keeps changed beacon values and the isHex flag across a rebuild of the
 * singleton.
 */
package braralor.com.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import braralor.com.beaconconfig.TestHost;

@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void defaultBeaconSettingsAreSavedAndLoadedAgain() throws Exception {
        TestHost.drainTaskPool();
        CoreData core = CoreData.core();
        assertEquals("00000000-0000-0000-0000-000000000000", core.beaconConfig.uuid.toString());
        assertFalse(core.isHex);
        core.beaconConfig.major = 10;
        core.beaconConfig.minor = 20;
        core.beaconConfig.uuid = new UniId("01234567-89ab-cdef-0123-456789abcdef");
        core.isHex = true;
        // save persists the changed beacon values and isHex.
        core.save();

        // Clearing the singletons makes core() build a new CoreData, which assertNotSame confirms,
        // so the values below can only have come from storage.
        TestHost.resetSdk();
        CoreData loaded = CoreData.core();
        assertNotSame(core, loaded);
        assertEquals(10, loaded.beaconConfig.major);
        assertEquals(20, loaded.beaconConfig.minor);
        assertEquals("01234567-89ab-cdef-0123-456789abcdef", loaded.beaconConfig.uuid.toString());
        assertTrue(loaded.isHex);
    }
}
