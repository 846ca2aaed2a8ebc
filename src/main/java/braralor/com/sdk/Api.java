/*
 * Init stores the application in CoreData.appContext before calling CoreData.core(), then keeps
 * that instance's deviceManager in a package-visible static field.
 */
package braralor.com.sdk;

import android.app.Application;

import braralor.com.data.CoreData;
import braralor.com.data.DeviceManager;

public class Api {
	
	 static DeviceManager          mDeviceManager   = null;
	/**
	 * 初始化SDK,请在使用SDK的Application中调用
	 * @param application 使用SDK的应用程序的Application
	 */
	public static void Init(Application application){
		CoreData.appContext = application;
		CoreData coreData = CoreData.core();
		mDeviceManager = coreData.deviceManager;
	}
	
}
