/*
 * Defines the SQLite file and schema behind iBeaconDao. On the first open at version 1, onCreate
 * creates a polling_devices table and the devices table that the DAO reads and writes. Both tables
 * use an autoincrement _id and keep macAddress as a plain column, so nothing in the schema makes
 * MAC addresses unique.
 */
package braralor.com.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class iBeaconHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME="iBeacon.db";
	public static final String DATABASE_POLLING_DEVICES="polling_devices";
	public static final String DATABASE_ALL_DEVICES="devices";
	/**
	 * Unlike devices, this table has txPower and batteryStatus columns in place of mrssi and
	 * status, and has no password column.
	 */
	private static final String DATABASE_POLLING = "create table polling_devices (_id integer primary key autoincrement, firmVersion integer,deviceModel integer,minor integer,major integer,txPower integer,batteryStatus integer,supports integer,battery integer,gap integer,power integer,statusGap integer,rssi integer,macAddress varchar,uuid varchar,configDate varchar,lastSeenDate varchar,manuData varchar,name varchar,tag1 varchar,tag2 varchar,tag3 varchar)";

	private static final String DATABASE_CREATE = "create table devices (_id integer primary key autoincrement, firmVersion integer,deviceModel integer,minor integer,major integer,mrssi integer,status integer,supports integer,battery integer,gap integer,power integer,statusGap integer,rssi integer,macAddress varchar,uuid varchar,configDate varchar,lastSeenDate varchar,manuData varchar,password varchar,name varchar,tag1 varchar,tag2 varchar,tag3 varchar)";

	public iBeaconHelper( Context context) {
		// Version 1 is passed to SQLiteOpenHelper; raising it makes existing databases go through
		// onUpgrade instead of onCreate.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_POLLING);
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
