/*
 * Keeps one SQLite database, associate.db at schema version 9, with four tables: device rows for
 * the local phone and NextDrive units, accessory rows, characteristics keyed by accessory uuid,
 * and associated_events. getInstance hands out one shared helper. Every read and write then goes
 * through the overridden getWritableDatabase, which may first point SQLite temporary storage at a
 * folder under the app's files directory. Writes are upserts that look up rows by a key and then
 * update them or insert a new row. Reads turn cursor rows into Accessory, DeviceRecord,
 * AssociatedEvent or ServerEndpoint objects, using the column order they request.
 */
package com.quavofen.ndconnect.database;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavofen.ndconnect.mqttclient.ServerEndpoint;
import com.quavofen.ndconnect.util.NdLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SdCardPath")
public class AssociateDbHelper extends SQLiteOpenHelper {
	
	/**
	 * Shared by all callers; created on the first getInstance call and never replaced afterwards.
	 */
	private static AssociateDbHelper instance = null;
	/**
	 * Folder for SQLite temporary files. It is set only by getInstance, so getInstance must run
	 * before any database method, because getWritableDatabase builds a File from this path.
	 */
	private static String dbPath;
	
	private static boolean tempStoreConfigured = false;
	
	/**
	 * Recomputes dbPath from the given context on every call but builds the helper only once. It
	 * builds it from the application context, so an activity passed in is not kept alive by the
	 * singleton.
	 */
	public static AssociateDbHelper getInstance(Context context) {
		dbPath = context.getFilesDir().getPath() + "/database/main";
		if (instance == null) {
			instance = new AssociateDbHelper(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * The version 9 passed here drives onUpgrade: an older file on disk is stepped up one version
	 * at a time until it reaches 9.
	 */
	protected AssociateDbHelper(Context context) {
		super(context, "associate.db", null, 9);
	}
	
	/**
	 * Builds the newest schema directly for a fresh install. The device columns here must
	 * therefore match what onUpgrade leaves after step 8, including auto_pbu_last_id, the DEFAULT
	 * 1 on the two pbu flags and no auto_pbu_time.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS device( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, storage_type INTEGER NOT NULL, uuid NVARCHAR, name NVARCHAR, device_type INTEGER, capability_flag INTEGER, role NVARCHAR, auth_token NVARCHAR, timestamp INTEGER, cbu_partition NVARCHAR, cbu_dir NVARCHAR, auto_cbu INTEGER DEFAULT 0, auto_cbu_time INTEGER DEFAULT 0, pbu_partition NVARCHAR, pbu_dir NVARCHAR, auto_pbu INTEGER DEFAULT 0, auto_pbu_wifi_only INTEGER DEFAULT 1, auto_pbu_charging_only INTEGER DEFAULT 1, auto_pbu_last_id INTEGER DEFAULT -1);");
		createAccessoryTable(db);
		createCharacteristicsTable(db);
		createAssociatedEventsTable(db);
	}

	/**
	 * Applies each step after oldVersion up to newVersion in order. For example, an upgrade from 5
	 * to 9 runs steps 6, 7 and 8, and step 9 has no case, so it changes nothing. Each step assumes
	 * the schema left by the step before it.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			switch (i) {
				case 2:
					db.execSQL("ALTER TABLE device ADD COLUMN capability_flag INTEGER");
					db.execSQL("ALTER TABLE device ADD COLUMN role NVARCHAR");
					db.execSQL("ALTER TABLE device ADD COLUMN auth_token NVARCHAR");
					break;
				case 3:
					db.execSQL("ALTER TABLE device ADD COLUMN timestamp INTEGER");
					break;
				case 4:
					db.execSQL("ALTER TABLE device ADD COLUMN cbu_partition NVARCHAR");
					db.execSQL("ALTER TABLE device ADD COLUMN cbu_dir NVARCHAR");
					db.execSQL("ALTER TABLE device ADD COLUMN auto_cbu INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE device ADD COLUMN auto_cbu_time INTEGER DEFAULT 0");
					break;
				case 5:
					db.execSQL("ALTER TABLE device ADD COLUMN pbu_partition NVARCHAR");
					db.execSQL("ALTER TABLE device ADD COLUMN pbu_dir NVARCHAR");
					db.execSQL("ALTER TABLE device ADD COLUMN auto_pbu INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE device ADD COLUMN auto_pbu_time INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE device ADD COLUMN auto_pbu_wifi_only INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE device ADD COLUMN auto_pbu_charging_only INTEGER DEFAULT 0");
					break;
				// Need to make auto_pbu_wifi_only and auto_pbu_charging_only DEFAULT 1s
				// instead of DEFAULT 0 which they were set to in 5
				case 6:
					// SQLite's ALTER TABLE cannot change a column default, so the table is
					// rebuilt: rows are copied into a temporary table with the new defaults,
					// device is dropped and recreated, and the rows are copied back.
					// auto_pbu_time, added in step 5, is left out of both copies and so
					// disappears.
					db.execSQL("CREATE TEMPORARY TABLE device_backup(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, storage_type INTEGER NOT NULL, uuid NVARCHAR, name NVARCHAR, device_type INTEGER, capability_flag INTEGER, role NVARCHAR, auth_token NVARCHAR, timestamp INTEGER, cbu_partition NVARCHAR, cbu_dir NVARCHAR, auto_cbu INTEGER DEFAULT 0, auto_cbu_time INTEGER DEFAULT 0, pbu_partition NVARCHAR, pbu_dir NVARCHAR, auto_pbu INTEGER DEFAULT 0, auto_pbu_wifi_only INTEGER DEFAULT 1, auto_pbu_charging_only INTEGER DEFAULT 1);");
					db.execSQL("INSERT INTO device_backup SELECT _id,storage_type,uuid,name,device_type,capability_flag,role,auth_token,timestamp,cbu_partition,cbu_dir,auto_cbu,auto_cbu_time,pbu_partition,pbu_dir,auto_pbu,auto_pbu_wifi_only,auto_pbu_charging_only FROM device;");
					db.execSQL("DROP TABLE device;");
					db.execSQL("CREATE TABLE device(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, storage_type INTEGER NOT NULL, uuid NVARCHAR, name NVARCHAR, device_type INTEGER, capability_flag INTEGER, role NVARCHAR, auth_token NVARCHAR, timestamp INTEGER, cbu_partition NVARCHAR, cbu_dir NVARCHAR, auto_cbu INTEGER DEFAULT 0, auto_cbu_time INTEGER DEFAULT 0, pbu_partition NVARCHAR, pbu_dir NVARCHAR, auto_pbu INTEGER DEFAULT 0, auto_pbu_wifi_only INTEGER DEFAULT 1, auto_pbu_charging_only INTEGER DEFAULT 1);");
					db.execSQL("INSERT INTO device SELECT _id,storage_type,uuid,name,device_type,capability_flag,role,auth_token,timestamp,cbu_partition,cbu_dir,auto_cbu,auto_cbu_time,pbu_partition,pbu_dir,auto_pbu,auto_pbu_wifi_only,auto_pbu_charging_only FROM device_backup;");
					db.execSQL("DROP TABLE device_backup;");
					// auto_pbu_last_id is added after the rebuild, so existing rows get -1. The
					// updates then set values on every existing row, because the copied rows kept
					// their old 0 flags and a DEFAULT applies only to new inserts.
					db.execSQL("ALTER TABLE device ADD COLUMN auto_pbu_last_id INTEGER DEFAULT -1");
					db.execSQL("UPDATE device SET auto_pbu = 0;");
					db.execSQL("UPDATE device SET auto_pbu_wifi_only = 1;");
					db.execSQL("UPDATE device SET auto_pbu_charging_only = 1;");
					break;
				case 7:
					// CREATE TABLE IF NOT EXISTS makes these calls harmless when the tables
					// already exist.
					createAccessoryTable(db);
					createCharacteristicsTable(db);
					break;
				case 8:
					createAssociatedEventsTable(db);
					break;
			}
		}
	}
	
	@Override
	public SQLiteDatabase getWritableDatabase() {
		if(tempStoreConfigured == false && new File(dbPath).exists() == false) {
			if(new File(dbPath).mkdirs() == true) {
				SQLiteDatabase db = super.getReadableDatabase();
				db.execSQL("PRAGMA temp_store_directory = '" + dbPath + "'");
				tempStoreConfigured = true;
				NdLog.logDebug("AssociateDBHelper", "getWritableDatabase():PRAGMA temp_store_directory = '" + dbPath + "'");
			}
		}
		return super.getWritableDatabase();
	}
	
	/**
	 * Inserts a storage_type 0 row for this phone only when none exists; otherwise every such row
	 * gets the current name. The name comes from the Bluetooth adapter, or is "Local" when there
	 * is no adapter or it reports no name.
	 */
	public void addOrUpdateLocalDevice() {
		SQLiteDatabase db = this.getWritableDatabase();
		
		String[] requestColumns = new String[] { "_id" };
		Cursor cursor = null;
		
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		String deviceName = "Local";
		if (adapter != null && adapter.getName() != null) {
			deviceName = adapter.getName();
		}

		ContentValues values = new ContentValues();
		values.put("storage_type", 0);
		values.put("name", deviceName);
		
		try {
			cursor = db.query("device", requestColumns, "storage_type=?", new String[] { String.valueOf(0) }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				NdLog.logDebug("AssociateDBHelper", "update");
				db.update("device", values, "storage_type=?", new String[] { String.valueOf(0) });
			} else {
				NdLog.logDebug("AssociateDBHelper", "insert");
				db.insert("device", null, values);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Sets storage_type to 1 on the caller's ContentValues, which stays changed after the call,
	 * and uses its uuid as the key, so values must hold uuid. Matching rows are overwritten only
	 * in the columns present in values; other columns keep what they had.
	 */
	public void addOrUpdateNextDrive(ContentValues values) {
		NdLog.logDebug("AssociateDBHelper", "addOrUpdateNextDrive()");
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		String[] requestColumns = new String[] { "_id" };
		Cursor cursor = null;
		values.put("storage_type", 1);
		
		try {
			cursor = db.query("device", requestColumns, "uuid=?", new String[] { values.getAsString("uuid") }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				db.update("device", values, "uuid=?", new String[] { values.getAsString("uuid") });
				NdLog.logDebug("AssociateDBHelper", "update");
			} else {
				db.insert("device", null, values);
				NdLog.logDebug("AssociateDBHelper", "insert");
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Same upsert against the accessory table, with storage_type forced to 3. getAccessories later
	 * skips rows whose opt_in is not above zero, so the opt_in the caller supplies decides whether
	 * the accessory is listed.
	 */
	public void addOrUpdateAccessory(ContentValues values) {

		SQLiteDatabase db = this.getWritableDatabase();

		String[] requestColumns = new String[] { "_id" };
		Cursor cursor = null;
		values.put("storage_type", 3);

		try {
			cursor = db.query("accessory", requestColumns, "uuid=?", new String[] { values.getAsString("uuid") }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				db.update("accessory", values, "uuid=?", new String[] { values.getAsString("uuid") });
			} else {
				db.insert("accessory", null, values);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * A characteristic is keyed by the triple uuid, service_type and type, so one accessory can
	 * hold many rows. All three keys must be present in values for the lookup and the update to
	 * match.
	 */
	public void addOrUpdateCharacteristic(ContentValues values) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		String[] requestColumns = new String[] { "_id" };
		Cursor cursor = null;
		
		try {
			cursor = db.query("characteristics", requestColumns, "uuid=? and service_type=? and type=?", new String[] { values.getAsString("uuid"), values.getAsString("service_type"), values.getAsString("type") }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				NdLog.logDebug("AssociateDBHelper", "addOrUpdateCharacteristic():update, " + values.getAsString("type") + ", " + values.getAsString("value"));
				db.update("characteristics", values, "uuid=? and service_type=? and type=?", new String[] { values.getAsString("uuid"), values.getAsString("service_type"), values.getAsString("type") });
			} else {
				NdLog.logDebug("AssociateDBHelper", "addOrUpdateCharacteristic():insert");
				db.insert("characteristics", null, values);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Keyed by uuid, associated_device and event_type. A second call with the same triple
	 * overwrites action_type instead of adding a row.
	 */
	public void addOrUpdateAssociatedEvent(ContentValues values) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		String[] requestColumns = new String[] { "_id" };
		Cursor cursor = null;
		
		try {
			cursor = db.query("associated_events", requestColumns, "uuid=? and associated_device=? and event_type=?", new String[] { values.getAsString("uuid"), values.getAsString("associated_device"), values.getAsString("event_type") }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				NdLog.logDebug("AssociateDBHelper", "update");
				db.update("associated_events", values, "uuid=? and associated_device=? and event_type=?", new String[] { values.getAsString("uuid"), values.getAsString("associated_device"), values.getAsString("event_type") });
			} else {
				NdLog.logDebug("AssociateDBHelper", "insert");
				db.insert("associated_events", null, values);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns one AssociatedEvent for every row matching the uuid and event name. When nothing
	 * matches it returns an empty list rather than null.
	 */
	public List<AssociatedEvent> getAssociatedEvents(String uuid, String eventName) {
		List<AssociatedEvent> associatedDevices = new ArrayList<AssociatedEvent>();

		SQLiteDatabase db = this.getWritableDatabase();
		String[] requestColumns = new String[] { "uuid", "associated_device", "event_type", "action_type" };
		Cursor cursor = null;
		
		try {
			cursor = db.query("associated_events", requestColumns, "uuid=? and event_type=?", new String[] { uuid, eventName }, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					AssociatedEvent associatedDevice = new AssociatedEvent(this,
							cursor.getString(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getLong(3));
					associatedDevices.add(associatedDevice);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return associatedDevices;
	}

	/**
	 * Each delete returns the number of rows removed, 0 when nothing matched. This one removes a
	 * single link identified by the full triple.
	 */
	public int deleteAssociatedEvent(String uuid, String associatedDevice, String eventName) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("associated_events", "uuid=? and associated_device=? and event_type=?", new String[] { uuid, associatedDevice, eventName });
	}

	/**
	 * Removes all events owned by the uuid, whatever device they point at.
	 */
	public int deleteAssociatedEventsByUuid(String uuid) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("associated_events", "uuid=?", new String[] { uuid });
	}
	
	/**
	 * Removes the events that point at the given device, from every owner.
	 */
	public int deleteAssociatedEventsByDevice(String associatedDevice) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("associated_events", "associated_device=?", new String[] { associatedDevice });
	}
	
	/**
	 * Reads every device row, local and NextDrive alike, with no filter. The cursor indexes passed
	 * to DeviceRecord follow requestColumns, so the two lists must be edited together.
	 */
	public List<DeviceRecord> getDevices() {
		List<DeviceRecord> devices = new ArrayList<DeviceRecord>();
		
		SQLiteDatabase db = this.getWritableDatabase();
		String[] requestColumns = new String[] { "storage_type", "uuid", "name", "device_type", "capability_flag", "role", "auth_token", "timestamp", "cbu_partition", "cbu_dir", "auto_cbu", "auto_cbu_time", "pbu_partition", "pbu_dir", "auto_pbu", "auto_pbu_wifi_only", "auto_pbu_charging_only", "auto_pbu_last_id" };
		Cursor cursor = null;
		
		try {
			cursor = db.query("device", requestColumns, null, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {

					DeviceRecord device = new DeviceRecord(this,
							cursor.getInt(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getInt(3),
							cursor.getLong(4),
							cursor.getString(5),
							cursor.getString(6),
							cursor.getLong(7),
							cursor.getString(8),
							cursor.getString(9),
							cursor.getInt(10),
							cursor.getInt(11),
							cursor.getString(12),
							cursor.getString(13),
							cursor.getInt(14),
							cursor.getInt(15),
							cursor.getInt(16),
							cursor.getLong(17));

					devices.add(device);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return devices;
	}

	/**
	 * Returns only opted-in accessories: opt_in is read as an integer, and a row where it is not
	 * above zero is skipped. Each Accessory comes back with an empty characteristics list.
	 */
	public List<Accessory> getAccessories() {
		List<Accessory> accessories = new ArrayList<Accessory>();

		SQLiteDatabase db = this.getWritableDatabase();
		String[] requestColumns = new String[] { "storage_type", "uuid", "name", "device_type",
				"capability_flag", "host_uuid", "manufacturer", "serial_num", "model",
				"fw_revision", "hw_revision", "sw_revision", "identify", "opt_in" };
		Cursor cursor = null;

		try {
			cursor = db.query("accessory", requestColumns, null, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Accessory accessory = new Accessory(this,
							cursor.getInt(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getInt(3),
							cursor.getLong(4),
							cursor.getString(5),
							cursor.getString(6),
							cursor.getString(7),
							cursor.getString(8),
							cursor.getString(9),
							cursor.getString(10),
							cursor.getString(11),
							cursor.getInt(12),
							cursor.getInt(13) > 0 ? true : false);
					if (accessory.optIn) {
						accessories.add(accessory);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return accessories;
	}

	/**
	 * Looks up one accessory by uuid without the opt-in filter that getAccessories applies. If
	 * several rows share the uuid, the first one returned is used; null means no row matched.
	 */
	public Accessory getAccessory(String accessoryId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] requestColumns = new String[] { "storage_type", "uuid", "name", "device_type",
				"capability_flag", "host_uuid", "manufacturer", "serial_num", "model",
				"fw_revision", "hw_revision", "sw_revision", "identify", "opt_in" };
		Cursor cursor = null;

		try {
			cursor = db.query("accessory", requestColumns, "uuid=?", new String[] { accessoryId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				Accessory accessory = new Accessory(this,
						cursor.getInt(0),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getInt(3),
						cursor.getLong(4),
						cursor.getString(5),
						cursor.getString(6),
						cursor.getString(7),
						cursor.getString(8),
						cursor.getString(9),
						cursor.getString(10),
						cursor.getString(11),
						cursor.getInt(12),
						cursor.getInt(13) > 0 ? true : false);
				return accessory;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Loads the characteristic rows stored under the accessory uuid. value is read as a string
	 * even though the column is declared INTEGER, and enabled is true only when above zero. The
	 * caller gets a new list; nothing here sets Accessory.characteristics.
	 */
	public List<ServerEndpoint> getCharacteristics(String accessoryId) {
		List<ServerEndpoint> characteristics = new ArrayList<ServerEndpoint>();

		SQLiteDatabase db = this.getWritableDatabase();
		String[] requestColumns = new String[] { "uuid", "service_type", "type", "iid",
				"value", "enabled" };
		Cursor cursor = null;

		try {
			cursor = db.query("characteristics", requestColumns, "uuid=?", new String[] { accessoryId }, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ServerEndpoint endpoint = new ServerEndpoint(cursor.getString(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getInt(3),
							cursor.getString(4),
							cursor.getInt(5) > 0 ? true : false);
					characteristics.add(endpoint);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return characteristics;
	}
	
	/**
	 * Reads the column named by item from the first device row with the uuid. It returns an empty
	 * string when no row matches, so a missing device looks the same as a stored empty string.
	 */
	public String getDeviceString(String uuid, String item) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] requestColumns = new String[] { item };
		Cursor cursor = null;
		
		try {
			cursor = db.query("device", requestColumns, "uuid=?", new String[] { uuid }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return "";
	}
	
	/**
	 * Int version of getDeviceString. It returns 0 when no row matches, which cannot be told apart
	 * from a stored 0.
	 */
	public int getDeviceInt(String uuid, String item) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] requestColumns = new String[] { item };
		Cursor cursor = null;
		
		try {
			cursor = db.query("device", requestColumns, "uuid=?", new String[] { uuid }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}
	
	/**
	 * Long version, suited to 64-bit columns such as timestamp and capability_flag. It returns 0
	 * when no row matches.
	 */
	public long getDeviceLong(String uuid, String item) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] requestColumns = new String[] { item };
		Cursor cursor = null;
		
		try {
			cursor = db.query("device", requestColumns, "uuid=?", new String[] { uuid }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}
	
	/**
	 * Deletes only from the device table; rows in the other tables that share the uuid are left in
	 * place.
	 */
	public int deleteDevice(String uuid) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("device", "uuid=?", new String[] { uuid });
	}
	
	public int deleteAccessory(String uuid) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("accessory", "uuid=?", new String[] { uuid });
	}
	
	/**
	 * Removes every characteristic row stored under the accessory uuid, across all service types.
	 */
	public int deleteCharacteristics(String accessoryId) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("characteristics", "uuid=?", new String[] { accessoryId });
	}
	
	/**
	 * Called from onCreate and from upgrade step 7. identify and opt_in are declared BOOLEAN, and
	 * the readers fetch them as integers.
	 */
	private void createAccessoryTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS accessory( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, storage_type INTEGER NOT NULL, uuid NVARCHAR, name NVARCHAR, device_type INTEGER, capability_flag INTEGER, host_uuid NVARCHAR, manufacturer NVARCHAR, serial_num NVARCHAR, model NVARCHAR, fw_revision NVARCHAR, hw_revision NVARCHAR, sw_revision NVARCHAR, identify BOOLEAN, opt_in BOOLEAN );");
	}
	
	private void createCharacteristicsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS characteristics( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, uuid NVARCHAR, service_type NVARCHAR, type NVARCHAR, iid INTEGER, enabled BOOLEAN, value INTEGER );");
	}
	
	/**
	 * Added at schema version 8 and created on fresh installs; action_type is read back as a long.
	 */
	private void createAssociatedEventsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS associated_events( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, uuid NVARCHAR, associated_device NVARCHAR, event_type NVARCHAR, action_type INTEGER );");
	}
}
