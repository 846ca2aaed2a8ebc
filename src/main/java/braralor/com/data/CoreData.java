package braralor.com.data;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

////////////////////////////////////////////////////////////////////////////////////////////////////
//	1. @Detail: 核心服务类
////////////////////////////////////////////////////////////////////////////////////////////////////
public class CoreData
{
	//	Const
	//
	private static final String Uuid = "uuid";
	private static final String Major = "major";
	private static final String Minor = "minor";
	public static final int mainBgColor = 0xFF35BB48;

	//	Field
	//
	public static Application appContext = null;
	public final DeviceManager	deviceManager = new DeviceManager();		//	设备管理器
	public BeaconConfig beaconConfig = new BeaconConfig();
	public boolean isHex = false;

	//	Construct Single Instance Of CoreData
	//
	private static volatile CoreData instance = null;
	/**
	 * Creates the single instance on first use. It loads major, minor, uuid and isHex from the
	 * default shared preferences and uses the given defaults for missing keys; other threads see
	 * the instance only once it is loaded.
	 */
	public static CoreData core() {
		if (instance == null) {
			synchronized (CoreData.class) {
				if (instance == null) {
					CoreData core = new CoreData();

					SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(appContext);
					core.beaconConfig.major = config.getLong(Major, 0);
					core.beaconConfig.minor = config.getLong(Minor, 0);
					core.beaconConfig.uuid = new UniId(config.getString(Uuid, "00000000-0000-0000-0000-000000000000"));
					core.isHex = config.getBoolean("isHex", false);
					config.edit().apply();
					instance = core;
				}
			}
		}
		return instance;
	}

	public void save() 
	{
		// Writes the same four keys that core() reads. Other BeaconConfig fields are not stored.
		// apply() commits asynchronously.
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = config.edit();
		editor.putLong(Major, beaconConfig.major);
		editor.putLong(Minor, beaconConfig.minor);
		editor.putString(Uuid, beaconConfig.uuid.toString());
		editor.putBoolean("isHex", isHex);
		editor.apply();
	}

	public static void PushErrReport(Throwable rpt) {
		// Only prints the stack trace.
		rpt.printStackTrace();
	}
}
