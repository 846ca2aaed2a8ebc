/*
 * JUnit rule and helpers shared by the tests. after() drains the task pool and then clears the
 * SDK's static singletons after each test. drainTaskPool waits for queued tasks, and startScanning
 * brings a DeviceManager to scanning. BleApp is the application for tests that need Bluetooth LE
 * present and on.
 */
package braralor.com.beaconconfig;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

import braralor.com.data.BleScanner;
import braralor.com.data.CoreData;
import braralor.com.data.DeviceManager;
import braralor.com.utils.TaskPool;

/**
 * Test helper. As a rule it lets every test start the SDK afresh: the SDK keeps its singletons in
 * statics, which outlive the Application that Robolectric makes for each test.
 */
public class TestHost extends ExternalResource {

    /** The host with a phone whose Bluetooth LE is on before App.onCreate. */
    public static class BleApp extends App {
        @Override
        public void onCreate() {
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            super.onCreate();
        }
    }

    public static void drainTaskPool() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // With a single worker in FIFO order, this latch task runs only once every task pushed
        // before it without a delay has finished; delayed tasks may still be pending.
        TaskPool.DefTaskPool().PushTask(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS))
            throw new AssertionError("TaskPool did not run its tasks");
    }

    /** Waits for the SDK core that App builds, and has its DeviceManager scan. */
    public static DeviceManager startScanning() throws InterruptedException {
        // The first drain waits for the core, and the second waits for the work that startScan
        // pushed; idling the main looper then runs anything queued on the main thread.
        drainTaskPool();
        DeviceManager dm = CoreData.core().deviceManager;
        dm.startScan(10000);
        drainTaskPool();
        shadowOf(Looper.getMainLooper()).idle();
        return dm;
    }

    /** Waits for the SDK's pending tasks, then forgets its singletons. */
    public static void resetSdk() throws Exception {
        // Draining first keeps a pending task from reaching the singletons after they are cleared.
        drainTaskPool();
        for (Class<?> c : new Class<?>[]{App.class, CoreData.class, BleScanner.class}) {
            // Each class keeps its singleton in a static field named instance; setting it to null
            // makes the next access build a new one, as CoreDataTest shows for CoreData.
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Override
    protected void after() {
        try {
            resetSdk();
        } catch (Exception e) {
            // after() cannot throw checked exceptions, so a failed reset fails the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }
}
