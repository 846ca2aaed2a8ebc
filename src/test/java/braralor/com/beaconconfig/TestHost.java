package braralor.com.beaconconfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import braralor.com.utils.TaskPool;

/** Test helper: waits for the SDK's background tasks. */
public class TestHost {
    public static void drainTaskPool() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskPool.DefTaskPool().PushTask(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS))
            throw new AssertionError("TaskPool did not run its tasks");
    }
}
