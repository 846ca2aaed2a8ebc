/*
 * Two shared single-thread pools run Runnables after an optional delay in milliseconds. Each task
 * is wrapped so that a failure is logged and the next task still runs. Tests rely on the push
 * order to wait for earlier work: they push a latch task and wait for it.
 */
package braralor.com.utils;

import android.util.Log;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks later on a background (daemon) thread, one at a time, in the order they are due:
 * tasks pushed without a delay run in the order pushed. A task that throws is logged and the
 * pool goes on.
 */
public class TaskPool {
    private static final String TAG = TaskPool.class.getSimpleName();

    private static final TaskPool defTaskPool = new TaskPool("DefTaskPool");
    private static final TaskPool defRandTaskPool = new TaskPool("DefRandTaskPool");

    public static TaskPool DefTaskPool() {
        return defTaskPool;
    }

    public static TaskPool DefRandTaskPool() {
        return defRandTaskPool;
    }

    private final ScheduledThreadPoolExecutor executor;

    private TaskPool(final String name) {
        // A core size of 1 gives a single worker, so tasks never overlap; a daemon thread does not
        // keep the JVM alive.
        executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    public void PushTask(Runnable task) {
        PushTask(task, 0);
    }

    public void PushTask(final Runnable task, long delayMs) {
        // Catching every Throwable logs the failure instead of leaving it unseen inside the
        // returned future, and the worker goes on to the next task.
        executor.schedule(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                Log.e(TAG, "Task failed in " + Thread.currentThread().getName() + ": " + t, t);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }
}
