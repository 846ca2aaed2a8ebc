/*
 * Sets up process-wide startup. It installs a default uncaught-exception handler that reports the
 * error through CoreData and then hands it to the previous handler. It publishes the application
 * context to CoreData and builds the CoreData core on a background task, counting failed attempts
 * in shared preferences. It also provides a lazily created, double-checked singleton of the device
 * DAO, which is built from CoreData.appContext and so depends on onCreate having set that context
 * first.
 */
package braralor.com.beaconconfig;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import braralor.com.dao.iBeaconDao;
import braralor.com.data.CoreData;
import braralor.com.ui.UiUtil;
import braralor.com.utils.TaskPool;

public class App extends Application  {
    public static final String TAG=App.class.getSimpleName();

    public static AtomicBoolean mEnterCount = new AtomicBoolean(true);
    public static AtomicBoolean mIsPolling = new AtomicBoolean(false);
    private List<Activity> activitys = new ArrayList<Activity>();



    private CoreData core=null;


    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "App start to init app...");

        UiUtil.setContext(this);
        // Captured before the replacement is installed so the new handler can chain to it and keep
        // the normal crash behaviour after the report is pushed.
        final Thread.UncaughtExceptionHandler sysDefUnexpHandler=Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
            @Override
            public void uncaughtException(Thread thread , Throwable ex) {
                Log.e(TAG, "Thread gets uncaughted exception(thread: "+thread+" ): "+ex.getLocalizedMessage());
                CoreData.PushErrReport(ex);
                if( sysDefUnexpHandler!=null ) sysDefUnexpHandler.uncaughtException(thread, ex);
            }

        });
        // Assigned before the background initialization is queued and before SingleInst can build
        // its DAO from it.
        CoreData.appContext=this;
        // Initialize the core data on a background task
        TaskPool.DefTaskPool().PushTask(()->{
            SharedPreferences config= PreferenceManager.getDefaultSharedPreferences(App.this);
            // The counter is read before the attempt and written back in finally. A success stores
            // the unchanged value and a failure stores it plus one: with 2 earlier failures,
            // another throw stores 3.
            int failTimes= config.getInt("initAppFailedTimes", 0);
            try{
                Log.i("CoreData.core","onCreate start called in thread:"+Thread.currentThread().getName());
                core= CoreData.core();
            }catch(Throwable tx){
                Log.e(TAG,"App init failed when onCreate()! ");
                failTimes++;
                // Rethrown after counting so the failure still propagates out of the task instead
                // of being swallowed here.
                throw tx;
            }finally {
                config.edit().putInt("initAppFailedTimes", failTimes).apply();
            }

        });
    }

    /**
     * volatile is needed for the double-checked locking below so that other threads see a fully
     * constructed DAO.
     */
    private static volatile iBeaconDao instance = null;
    private static final Object insLock = new Object();
    public static iBeaconDao SingleInst() {
        if (App.instance == null){
            synchronized(insLock){
                if(App.instance == null) {
                    App.instance = new iBeaconDao(CoreData.appContext);
                }
            }
        }
        return App.instance;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (Activity activity : activitys) {
            activity.onLowMemory();
        }
    }
}
