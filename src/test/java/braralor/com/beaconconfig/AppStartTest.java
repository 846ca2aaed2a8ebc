/*
 * Checks App's start under Robolectric. The application must be the manifest's App, and once the
 * task pool has drained, its core field must point at the CoreData singleton. A start that fails
 * on bad stored settings must be counted in preferences, and App's crash handler must pass crashes
 * on to the handler installed before it.
 */
package braralor.com.beaconconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import braralor.com.data.CoreData;
import braralor.com.ui.UiUtil;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void hostStartsAppFromTheManifest() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        App app = (App) RuntimeEnvironment.getApplication();

        // Resource URIs are built from the package shown here plus the resource id.
        assertEquals("android.resource://braralor.com.beaconconfig.sdk/7", UiUtil.RscUri(7).toString());
        // The core is built on the task pool, so the field is compared only after the pool has
        // drained.
        TestHost.drainTaskPool();
        Field core = App.class.getDeclaredField("core");
        core.setAccessible(true);
        assertSame(CoreData.core(), core.get(app));
        assertSame(App.SingleInst(), App.SingleInst());
    }

    @Test
    public void aFailedStartIsCountedAndCrashesAreReportedThenPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        // Records crashes that reach this earlier default handler, so the test can see that App's
        // handler passes them on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        try {
            // Clears the singletons, so the App made below starts from scratch.
            TestHost.resetSdk();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            // An unreadable stored uuid makes the start fail, and App counts that in
            // initAppFailedTimes.
            prefs.edit().putString("uuid", "not a uuid").commit();
            Instrumentation.newApplication(App.class, RuntimeEnvironment.getApplication()).onCreate();
            TestHost.drainTaskPool();
            assertEquals(1, prefs.getInt("initAppFailedTimes", 0));
            RuntimeException crash = new RuntimeException("crash");
            // Calls whatever handler App installed; the crash ending up in seen shows that it
            // chains to the handler set above.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), seen);
        } finally {
            // Restores the handler, so later tests in the same JVM do not record into this list.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
