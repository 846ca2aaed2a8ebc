/*
 * Maps beacon device records to and from the devices table, matching rows by the macAddress
 * column. Each call opens its own writable database through the helper and runs a single insert,
 * update or query rather than holding a connection open. Each update writes a different subset of
 * columns for every row with the given MAC and returns the number of rows changed. The
 * single-column queries return null or -1 when no row matches, while the list and single-record
 * queries copy whole rows into PollingInfo objects.
 */
package braralor.com.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import braralor.com.data.PollingInfo;
import braralor.com.data.UniId;

public class iBeaconDao {
	/**
	 * Created per DAO instance; every method gets its database from this helper.
	 */
	private iBeaconHelper helper = null;
	
	public iBeaconDao(Context context) {
		this.helper = new iBeaconHelper(context);
	}
	
	/**
	 * Appends one row built from all the arguments and returns its row ID, or -1 when SQLite
	 * reports an error. No existing row with the same MAC is checked for, so two calls create two
	 * rows, and every later MAC-keyed update or delete hits both.
	 */
	public long insert(String macaddress, String uuid, int risi, int firmwareversion, int devicestype,
			int minor, int major,int txpower,int status, int supports, int battery,
			int beaconsendgap,int statussendgap,String name,String lastConfigTime,String lastPollngTime,String version,String password){
	
		SQLiteDatabase database=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("deviceModel", devicestype);
		values.put("firmVersion", firmwareversion);
		values.put("minor", minor);
		values.put("major", major);
		// The txpower argument goes into the mrssi column, which query() and queryBeacon() read
		// back into MRssi.
		values.put("mrssi", txpower);
		values.put("status", status);
		values.put("supports", supports);
		values.put("battery", battery);
		values.put("gap", beaconsendgap);
		// The risi argument is stored in the rssi column.
		values.put("rssi", risi);
		values.put("macAddress", macaddress);
		values.put("statusGap", statussendgap);
		values.put("name", name);
		values.put("configDate", lastConfigTime);
		values.put("lastSeenDate", lastPollngTime);
		values.put("uuid",uuid);
		// The version argument is stored in manuData, the same column the status updates overwrite
		// later.
		values.put("manuData",version);
		values.put("password",password);
		long result=database.insert(iBeaconHelper.DATABASE_ALL_DEVICES, null, values);
		database.close();
		return result;
	}
	
	/**
	 * Removes every row with this MAC and returns how many were removed, 0 when none matched.
	 */
	public int delete(String macaddress){
		SQLiteDatabase database=helper.getWritableDatabase();
		int row=database.delete(iBeaconHelper.DATABASE_ALL_DEVICES, "macAddress=?", new String[]{macaddress});
		database.close();
		return row;
	}
	
	/**
	 * Overwrites only the password column of the matching rows and returns the affected row count,
	 * which is 0 if the MAC is unknown.
	 */
	public int updatePassword(String macaddress,String password){
		SQLiteDatabase database=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("password", password);
		int result=database.update(iBeaconHelper.DATABASE_ALL_DEVICES, values, "macAddress=?", new String[]{macaddress});
		database.close();
		return result;
	}
	
	/**
	 * Renames the device; queryName reads this column back.
	 */
	public int update(String macaddress,String name){
		SQLiteDatabase database=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("name", name);
		int result=database.update(iBeaconHelper.DATABASE_ALL_DEVICES, values, "macAddress=?", new String[]{macaddress});
		database.close();
		return result;
	}
	
	/**
	 * Replaces only the supports value that querySupports returns.
	 */
	public int updateSupports(String macaddress,int supports){
		SQLiteDatabase database=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("supports", supports);
		int result=database.update(iBeaconHelper.DATABASE_ALL_DEVICES, values, "macAddress=?", new String[]{macaddress});
		database.close();
		return result;
	}
	
	/**
	 * Stores the last configuration time in configDate for the matching rows and leaves every
	 * other column as it was.
	 */
	public int update(String macAddres,String lastConfigTime,boolean updata){
		SQLiteDatabase database=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("configDate", lastConfigTime);
		int result=database.update(iBeaconHelper.DATABASE_ALL_DEVICES, values, "macAddress=?", new String[]{macAddres});
		database.close();
		return result;
	}
	
	/**
	 * Refreshes the identity fields, txpower (stored in mrssi), rssi and lastSeenDate, leaving the
	 * status, battery and name columns untouched.
	 */
	public int update(String macAddres,String uuid,int minor, int major,int txpower,int risi,String lastPollngTime){
		SQLiteDatabase database=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("minor", minor);
		values.put("major", major);
		values.put("mrssi", txpower);
		values.put("rssi", risi);
		values.put("lastSeenDate", lastPollngTime);
		values.put("uuid",uuid);
		int result=database.update(iBeaconHelper.DATABASE_ALL_DEVICES, values, "macAddress=?", new String[]{macAddres});
		database.close();
		return result;
	}
	
	/**
	 * Refreshes the status-related columns, including power, which insert does not write.
	 */
	public  int update(String macaddress, String manuData,int firmwareversion,
			int devicestype,int status,int supports,int battery, 
			int beaconSendGap,int sendPower,int statusSendGap,int risi, 
			String lastPollngTime){
		
		SQLiteDatabase database=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("deviceModel", devicestype);
		values.put("firmVersion", firmwareversion);
		values.put("status", status);
		values.put("supports", supports);
		values.put("battery", battery);
		values.put("gap", beaconSendGap);
		values.put("power", sendPower);
		values.put("rssi", risi);
		// This value is the same as the WHERE argument, so the row keeps its key.
		values.put("macAddress", macaddress);
		values.put("statusGap", statusSendGap);
		values.put("lastSeenDate", lastPollngTime);
		values.put("manuData", manuData);
		int result=database.update(iBeaconHelper.DATABASE_ALL_DEVICES, values, "macAddress=?", new String[]{macaddress});
		database.close();
		return result;
	}
	
	/**
	 * Writes the same status columns as the overload above but leaves firmware, model and
	 * lastSeenDate unchanged, so the last-seen time is kept.
	 */
	public  int updateTwoBroadcatInfo(String macaddress,int status,int supports,int battery, 
			int beaconSendGap,int sendPower,int statusSendGap,int risi, String manuData){
		
		SQLiteDatabase database=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("status", status);
		values.put("supports", supports);
		values.put("battery", battery);
		values.put("gap", beaconSendGap);
		values.put("power", sendPower);
		values.put("rssi", risi);
		values.put("macAddress", macaddress);
		values.put("statusGap", statusSendGap);
		values.put("manuData", manuData);
		int result=database.update(iBeaconHelper.DATABASE_ALL_DEVICES, values, "macAddress=?", new String[]{macaddress});
		database.close();
		return result;
	}
	
	
	/**
	 * Returns the uuid text of the first row with this MAC, or null when none matches. If there
	 * are duplicate rows, only the first cursor row is read.
	 */
	public String query(String macaddress){
		SQLiteDatabase database=helper.getWritableDatabase();
		Cursor cursor = database.query(iBeaconHelper.DATABASE_ALL_DEVICES, new String[] { "uuid", "macAddress"},
                "macAddress=?", new String[] {macaddress}, null, null, null);
		String uuid=null;
		if (cursor.moveToNext()) {
			if (cursor.getColumnIndex("macAddress") == -1){
				return null;
			}
			uuid = cursor.getString(cursor.getColumnIndex("uuid"));
		}
        cursor.close();
		database.close();
		return uuid;
	}

	/**
	 * Returns the battery value of the first matching row, or -1 when the MAC is unknown.
	 */
	public int queryBattery(String macaddress){
		SQLiteDatabase database=helper.getWritableDatabase();
		Cursor cursor = database.query(iBeaconHelper.DATABASE_ALL_DEVICES, new String[] { "battery", "macAddress"},
				"macAddress=?", new String[] {macaddress}, null, null, null);
		int uuid=-1;
		if (cursor.moveToNext()) {
			if (cursor.getColumnIndex("macAddress") == -1){
				return -1;
			}
			uuid = cursor.getInt(cursor.getColumnIndex("battery"));
		}
		cursor.close();
		database.close();
		return uuid;
	}
	
	/**
	 * Returns the stored name, which is null both when no row matches and when the name was stored
	 * as null.
	 */
	public String queryName(String macaddress){
		SQLiteDatabase database=helper.getWritableDatabase();
		Cursor cursor = database.query(iBeaconHelper.DATABASE_ALL_DEVICES, new String[] { "name", "macAddress"},
                "macAddress=?", new String[] {macaddress}, null, null, null);
		String uuid=null;
		if (cursor.moveToNext()) {
			if (cursor.getColumnIndex("macAddress") == -1){
				return null;
			}
			uuid = cursor.getString(cursor.getColumnIndex("name"));
		}
        cursor.close();
		database.close();
		return uuid;
	}
	
	/**
	 * Returns the supports value, or -1 when no row matches the MAC.
	 */
	public int querySupports(String macAddres){
		SQLiteDatabase database=helper.getWritableDatabase();
		Cursor cursor = database.query(iBeaconHelper.DATABASE_ALL_DEVICES, new String[] { "supports", "macAddress"},
				"macAddress=?", new String[] {macAddres}, null, null, null);
		int supports=-1;
		if (cursor.moveToNext()) {
			if (cursor.getColumnIndex("macAddress") == -1){
				return 0;
			}
			supports = cursor.getInt(cursor.getColumnIndex("supports"));
		}
		cursor.close();
		database.close();
		return supports;
	}
	
	/**
	 * Reads the status column of the first matching row and returns -1 when the MAC is unknown.
	 */
	public int queryBatteryStatus(String macaddress){
		SQLiteDatabase database=helper.getWritableDatabase();
		Cursor cursor = database.query(iBeaconHelper.DATABASE_ALL_DEVICES, new String[] { "status", "macAddress"},
				"macAddress=?", new String[] {macaddress}, null, null, null);
		int supports=-1;
		if (cursor.moveToNext()) {
			if (cursor.getColumnIndex("macAddress") == -1){
				return -1;
			}
			supports = cursor.getInt(cursor.getColumnIndex("status"));
		}
		cursor.close();
		database.close();
		return supports;
	}
	
	/**
	 * Reads every row of the devices table into a new PollingInfo. An empty table gives an empty
	 * list, not null. The name, password and power columns are not copied.
	 */
	public List<PollingInfo> query(){
		SQLiteDatabase database=helper.getWritableDatabase();
		Cursor cursor = database.query(iBeaconHelper.DATABASE_ALL_DEVICES, null, null, null, null, null, null);
		List<PollingInfo> pollingInfos=new ArrayList<>();
		while (cursor.moveToNext()) {
			int devicestype=cursor.getInt(cursor.getColumnIndex("deviceModel"));
			int minor=cursor.getInt(cursor.getColumnIndex("minor"));
			int txpower=cursor.getInt(cursor.getColumnIndex("mrssi"));
			int major=cursor.getInt(cursor.getColumnIndex("major"));
			int status=cursor.getInt(cursor.getColumnIndex("status"));
			int supports=cursor.getInt(cursor.getColumnIndex("supports"));
			int battery=cursor.getInt(cursor.getColumnIndex("battery"));
			int beaconsendgap=cursor.getInt(cursor.getColumnIndex("gap"));
			int statussendgap=cursor.getInt(cursor.getColumnIndex("statusGap"));
			int risi=cursor.getInt(cursor.getColumnIndex("rssi"));
			String macaddress=cursor.getString(cursor.getColumnIndex("macAddress"));
			String lastConfigTime=cursor.getString(cursor.getColumnIndex("configDate"));
			String uuid=cursor.getString(cursor.getColumnIndex("uuid"));
			String lastPollngTime=cursor.getString(cursor.getColumnIndex("lastSeenDate"));
			String manuData=cursor.getString(cursor.getColumnIndex("manuData"));
			PollingInfo pollingInfo=new PollingInfo();
			pollingInfo.mac = macaddress;
			pollingInfo.risi = risi;
			pollingInfo.statusSendGap = statussendgap;
			pollingInfo.lastConfigTime = lastConfigTime;
			pollingInfo.lastPollingTime = lastPollngTime;
			pollingInfo.beaconSendGap = beaconsendgap;
			pollingInfo.supports = supports;
			pollingInfo.status = status;
			pollingInfo.major = major;
			pollingInfo.battery = battery;
			pollingInfo.MRssi = txpower;
			pollingInfo.minor = minor;
			pollingInfo.devicestype = devicestype;
			// The raw uuid text, which is null if it was never written, is passed to a new UniId
			// for each row.
			pollingInfo.uuid = new UniId(uuid);
			pollingInfo.manuData = manuData;
			pollingInfos.add(pollingInfo);
		}
        cursor.close();
		database.close();
		return pollingInfos;
	}
	
	/**
	 * Builds one PollingInfo from the first row with this MAC. When no row matches, it returns an
	 * unfilled PollingInfo rather than null, so a null check cannot detect an unknown MAC.
	 */
	public PollingInfo queryBeacon(String macadress){
		SQLiteDatabase database=helper.getWritableDatabase();
		Cursor cursor = database.query(iBeaconHelper.DATABASE_ALL_DEVICES, null, "macAddress=?", new String[]{macadress}, null, null, null);
		// Created before the lookup, which is why a miss yields an empty object instead of null.
		PollingInfo pollingInfo=new PollingInfo();
		if (cursor.moveToNext()) {
			if (cursor.getColumnIndex("macAddress") == -1){
				return null;
			}
			int devicestype=cursor.getInt(cursor.getColumnIndex("deviceModel"));
			int minor=cursor.getInt(cursor.getColumnIndex("minor"));
			int txpower=cursor.getInt(cursor.getColumnIndex("mrssi"));
			int major=cursor.getInt(cursor.getColumnIndex("major"));
			int status=cursor.getInt(cursor.getColumnIndex("status"));
			int supports=cursor.getInt(cursor.getColumnIndex("supports"));
			int battery=cursor.getInt(cursor.getColumnIndex("battery"));
			int beaconsendgap=cursor.getInt(cursor.getColumnIndex("gap"));
			int statussendgap=cursor.getInt(cursor.getColumnIndex("statusGap"));
			int risi=cursor.getInt(cursor.getColumnIndex("rssi"));
			String mac=cursor.getString(cursor.getColumnIndex("macAddress"));
			String lastConfigTime=cursor.getString(cursor.getColumnIndex("configDate"));
			String uuid=cursor.getString(cursor.getColumnIndex("uuid"));
			String lastPollngTime=cursor.getString(cursor.getColumnIndex("lastSeenDate"));
			String manuData=cursor.getString(cursor.getColumnIndex("manuData"));
			pollingInfo.mac = mac;
			pollingInfo.risi = risi;
			pollingInfo.statusSendGap = statussendgap;
			pollingInfo.lastConfigTime = lastConfigTime;
			pollingInfo.lastPollingTime = lastPollngTime;
			pollingInfo.beaconSendGap = beaconsendgap;
			pollingInfo.supports = supports;
			pollingInfo.status = status;
			pollingInfo.major = major;
			pollingInfo.battery = battery;
			pollingInfo.MRssi = txpower;
			pollingInfo.minor = minor;
			pollingInfo.devicestype = devicestype;
			pollingInfo.uuid = new UniId(uuid);
			pollingInfo.manuData = manuData;
		}

        cursor.close();
		database.close();
		return pollingInfo;
	}
}
