/*
 * Stores device notifications and recorded-video metadata in one SQLite database with two tables.
 * Callers share a single helper obtained from getInstance. Each method opens the writable database
 * and runs one query, insert, update or delete. Read methods turn cursor rows into EventItem or
 * RecordingVideo objects and close the cursor in a finally block. onCreate builds the newest
 * schema and onUpgrade brings older files forward step by step; all timestamps are epoch
 * milliseconds.
 */
package com.quavofen.ndconnect.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.jsonparser.RecordingListJsonParser.RecordingVideo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationDbHelper extends SQLiteOpenHelper {
	private final String tag = "NotificationDBHelper";
	/**
	 * Shared by all callers; created on the first getInstance call and reused afterwards.
	 */
	private static NotificationDbHelper instance = null;
	public static final String NOTIFICATION_DATABASE_NAME = "notification.db";
	/**
	 * onUpgrade has steps only for versions 2 and 3, so raising this number needs a matching new
	 * case there.
	 */
	public static final int NOTIFICATION_DATABASE_VERSION = 3;
	public static final String NOTIFICATION_TABLE_NAME = "notifications";
	/**
	 * Fresh installs get gateway_uid and srv_type here directly, while older files gain them
	 * through onUpgrade. Any insert must supply msg_id and dev_type, because both are NOT NULL.
	 */
	public static final String NOTIFICATION_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ NOTIFICATION_TABLE_NAME
			+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, msg_id INTEGER NOT NULL, uuid NVARCHAR, gateway_uid NVARCHAR, name NVARCHAR, dev_type INTEGER NOT NULL, category  INTEGER DEFAULT 0, srv_type NVARCHAR, type NVARCHAR, message TEXT, timestamp INTEGER );";
	
	public static final String VIDEO_TABLE_NAME = "videos";
	/**
	 * associated holds a JSON array of longs that the video readers parse back into a list. The
	 * readers treat any bookmark value above 0 as bookmarked.
	 */
	public static final String VIDEO_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ VIDEO_TABLE_NAME
			+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, uuid NVARCHAR, vid INTEGER NOT NULL, event_id INTEGER NOT NULL, url NVARCHAR, thumbnail NVARCHAR, size  INTEGER DEFAULT 0, length INTEGER DEFAULT 0, bookmark INTEGER, timestamp INTEGER, associated NVARCHAR );";

	private Context appContext;

	protected NotificationDbHelper(Context context) {
		super(context, NOTIFICATION_DATABASE_NAME, null, NOTIFICATION_DATABASE_VERSION);
	}

	/**
	 * Only the first call's context builds the helper; later calls just refresh appContext.
	 * Holding the application context rather than the caller's context keeps the long-lived
	 * singleton from referring to a short-lived component.
	 */
	public static NotificationDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationDbHelper(context.getApplicationContext());
		}

		instance.appContext = (Context) context.getApplicationContext();

		return instance;
	}

	/**
	 * Runs only when the database file does not exist yet. Both tables are created at the current
	 * schema, so onUpgrade does not run for that file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(NOTIFICATION_TABLE_CREATE);
		db.execSQL(VIDEO_TABLE_CREATE);
	}

	/**
	 * Applies each version step in order, from oldVersion + 1 up to newVersion. For example,
	 * upgrading from 1 to 3 runs case 2 (create the videos table) and then case 3 (add two
	 * notification columns). A version with no case is passed over silently.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		int version = oldVersion + 1;
		while (version <= newVersion) {
			switch (version) {
			case 2:
				// IF NOT EXISTS makes this a no-op when the videos table is already there.
				db.execSQL(VIDEO_TABLE_CREATE);
				break;
			case 3:
				// Rows stored before this step get NULL in the new columns, so queries filtering
				// on gateway_uid never match them.
				db.execSQL("ALTER TABLE " + NOTIFICATION_TABLE_NAME + " ADD COLUMN gateway_uid NVARCHAR");
				db.execSQL("ALTER TABLE " + NOTIFICATION_TABLE_NAME + " ADD COLUMN srv_type NVARCHAR");
				break;
			}
			version++;
		}
	}

	/**
	 * Looks for an existing row with the same uuid and msg_id before inserting. With no match the
	 * row is inserted. With a match it is inserted again only when category is 0; otherwise it is
	 * skipped. The method returns the new row id, or -1 when skipped or when the insert fails.
	 * Example: a second message with the same uuid and msg_id and category 2 returns -1 and adds
	 * nothing.
	 */
	public long addNotification(ContentValues values) {
		long id = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		String[] columns = { "_id" };
		try {
			String whereClause = "uuid=? and msg_id=?";
			String[] whereArgs = {values.getAsString("uuid"), values.getAsString("msg_id")};
			cursor = db.query(NOTIFICATION_TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				// Unboxes an Integer, so values must carry category whenever a matching row
				// already exists.
				int category = values.getAsInteger("category");
				if (category == 0) {
					id = db.insert(NOTIFICATION_TABLE_NAME, null, values);
				} else {
					id = -1;
					NdLog.logDebug(tag, "addNotification(): exist, id=" + id);
				}
			} else {
				id = db.insert(NOTIFICATION_TABLE_NAME, null, values);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * Returns the number of rows deleted, which is 0 when no row has that id; the initial -1 is
	 * always overwritten.
	 */
	public int deleteNotificationById(Long _id) {
		int row = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "_id=?";
		String[] whereArgs = { String.valueOf(_id) };
		row = db.delete(NOTIFICATION_TABLE_NAME, whereClause, whereArgs);
		return row;
	}

	/**
	 * Deletes every notification for the gateway. Rows whose gateway_uid is NULL never match.
	 */
	public int deleteNotificationsByGatewayUid(String gatewayUid) {
		int row = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "gateway_uid=?";
		String[] whereArgs = { gatewayUid };
		row = db.delete(NOTIFICATION_TABLE_NAME, whereClause, whereArgs);
		return row;
	}

	public int deleteNotificationsByUuid(String uuid) {
		int row = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "uuid=?";
		String[] whereArgs = { uuid };
		row = db.delete(NOTIFICATION_TABLE_NAME, whereClause, whereArgs);
		return row;
	}
	
	/**
	 * Get notification of a device by uuid from latest to earliest order in given time interval in notification table
	 * @param start time in milliseconds since epoch
	 * @param end time in milliseconds since epoch
	 */
	public List<EventItem> getNotificationsByUuidAndTime(String uuid, long start, long end) {
		// BETWEEN includes both ends, so start=1000 and end=2000 returns rows stamped 1000 through
		// 2000. The result is an empty list, never null, when nothing matches.
		List<EventItem> notifications = new LinkedList<EventItem>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		String[] columns = { "_id", "msg_id", "uuid", "gateway_uid", "name", "srv_type", "type", "dev_type", "category",
				"message", "timestamp" };
		try {
			String selection = "uuid=? AND timestamp BETWEEN ? AND ?";
			String[] selectionArgs = { uuid, String.valueOf(start), String.valueOf(end) };
			String orderBy = "timestamp DESC";

			// Bounds are bound as strings, but SQLite applies the column's INTEGER affinity when
			// comparing them, so the comparison is numeric.
			cursor = db.query(NOTIFICATION_TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy, null);
			if (cursor == null)
				return notifications;
			// Cursor indexes follow the order of the columns array, which matches the EventItem
			// constructor's argument order. Reordering either one means updating every index here
			// and in the sibling readers.
			while (cursor.moveToNext()) {
				EventItem n = new EventItem(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
						cursor.getInt(7), cursor.getInt(8), cursor.getString(9), cursor.getLong(10));
				notifications.add(n);
			}
			return notifications;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Get notification of a gateway by its uid from latest to earliest order in given time interval in notification table
	 */
	public List<EventItem> getNotificationsByGatewayUidAndTime(String gatewayUid, long start, long end) {
		// Same as the uuid variant but filtered on gateway_uid. Rows stored before the gateway_uid
		// column existed are never returned.
		List<EventItem> notifications = new LinkedList<EventItem>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		String[] columns = { "_id", "msg_id", "uuid", "gateway_uid", "name", "srv_type", "type", "dev_type", "category",
				"message", "timestamp" };
		try {
			String selection = "gateway_uid=? AND timestamp BETWEEN ? AND ?";
			String[] selectionArgs = { gatewayUid, String.valueOf(start), String.valueOf(end) };
			String orderBy = "timestamp DESC";

			cursor = db.query(NOTIFICATION_TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy, null);
			if (cursor == null)
				return notifications;
			while (cursor.moveToNext()) {
				EventItem n = new EventItem(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
						cursor.getInt(7), cursor.getInt(8), cursor.getString(9), cursor.getLong(10));
				notifications.add(n);
			}
			return notifications;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Returns the newest notification for the device, or null when it has none.
	 */
	public EventItem getLatestNotification(String uuid) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		String[] columns = { "_id", "msg_id", "uuid", "gateway_uid", "name", "srv_type", "type", "dev_type", "category",
				"message", "timestamp" };
		try {
			String selection = "uuid=?";
			String[] selectionArgs = { uuid };
			String orderBy = "timestamp DESC";
			String limit = "1";

			cursor = db.query(NOTIFICATION_TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy, limit);
			if (cursor != null && cursor.moveToFirst()) {
				if (cursor.getCount() > 0) {
					return new EventItem(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3),
							cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7),
							cursor.getInt(8), cursor.getString(9), cursor.getLong(10));
				}
			}
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Falls back to the current time when the device has no notifications. Callers therefore
	 * cannot tell "no data" from a real newest timestamp.
	 */
	public long getLatestTimestamp(String uuid){
		long timestamp = System.currentTimeMillis(); 
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		String[] columns = { "timestamp" };
		try {
			String selection = "uuid=?";
			String[] selectionArgs = { uuid };
			String orderBy = "timestamp DESC";
			String limit = "1";

			cursor = db.query(NOTIFICATION_TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy, limit);
			if (cursor != null && cursor.moveToFirst()) {
				timestamp = cursor.getLong(0);
			}
			return timestamp;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Also falls back to the current time when the device has no rows. SQLite sorts NULL first in
	 * ascending order, so a row stored without a timestamp would be picked here before any real
	 * value.
	 */
	public long getEarliestTimestamp(String uuid){
		long timestamp = System.currentTimeMillis(); 
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		String[] columns = { "timestamp" };
		try {
			String selection = "uuid=?";
			String[] selectionArgs = { uuid };
			String orderBy = "timestamp ASC";
			String limit = "1";

			cursor = db.query(NOTIFICATION_TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy, limit);
			if (cursor != null && cursor.moveToFirst()) {
				timestamp = cursor.getLong(0);
			}
			return timestamp;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * The id is a long concatenated into the clause, so no argument binding is needed. Returns
	 * null when no row has that id.
	 */
	public EventItem getNotificationById(long id){
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		String[] columns = { "_id", "msg_id", "uuid", "gateway_uid", "name", "srv_type", "type", "dev_type", "category",
				"message", "timestamp" };
		try {
			String selection = "_id=" + id;
			cursor = db.query(NOTIFICATION_TABLE_NAME, columns, selection, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				if (cursor.getCount() > 0) {
					return new EventItem(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3),
							cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7),
							cursor.getInt(8), cursor.getString(9), cursor.getLong(10));
				}
			}
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Several rows can share msg_id and gateway_uid, since addNotification keeps duplicates for
	 * category 0. This returns whichever one the query yields first, or null.
	 */
	public EventItem getNotificationByMsgIdAndGatewayUid(long msgId, String gatewayUid){
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		String[] columns = { "_id", "msg_id", "uuid", "gateway_uid", "name", "srv_type", "type", "dev_type", "category",
				"message", "timestamp" };
		try {
			String selection = "msg_id=? AND gateway_uid=?";
			String[] selectionArgs = { String.valueOf(msgId), gatewayUid };
			cursor = db.query(NOTIFICATION_TABLE_NAME, columns, selection, selectionArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				if (cursor.getCount() > 0) {
					return new EventItem(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3),
							cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7),
							cursor.getInt(8), cursor.getString(9), cursor.getLong(10));
				}
			}
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Counts notifications per local calendar day, newest day first. Each day that has rows is
	 * returned as the epoch millis of that day's local midnight; the counts themselves only go to
	 * the log. Returns an empty list when the device has no rows, and null only when the query
	 * returns no cursor.
	 */
	public List<Long> getDailyCounts(String uuid) {
		List<Long> dailyCounts = null;
		SQLiteDatabase db = this.getWritableDatabase();
		// Used only to format the debug log line.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd");
		Cursor cursor = null;
		try {
			String[] columns = { "count(*)",
					"strftime('%Y-%m-%d',timestamp/1000,'unixepoch', 'localtime')" };
			String selection = "uuid=?";
			String[] selectionArgs = new String[] { uuid };
			String groupBy = "strftime('%Y-%m-%d',timestamp/1000,'unixepoch', 'localtime')";
			String orderBy = "strftime('%Y-%m-%d',timestamp/1000,'unixepoch', 'localtime') DESC";

			cursor = db.query(NOTIFICATION_TABLE_NAME, columns, selection, selectionArgs, groupBy, null, orderBy);
			if (cursor != null) {
				dailyCounts = new ArrayList<Long>(cursor.getCount());
				while (cursor.moveToNext()) {
					int count = cursor.getInt(0);
					if (count > 0) {
						String date = cursor.getString(1);
						if (date != null) {
							String[] ymd = date.split("-");
							if (ymd.length == 3) {
								// GregorianCalendar months are zero-based, hence the minus one.
								// The calendar uses the default time zone, matching the SQL
								// 'localtime' grouping, so the value lands on midnight of that
								// same local day.
								GregorianCalendar gc = new GregorianCalendar(Integer.valueOf(ymd[0]),
										Integer.valueOf(ymd[1]) - 1, Integer.valueOf(ymd[2]));
								dailyCounts.add(gc.getTimeInMillis());
								NdLog.logDebug(tag, "getDailyCount():" + sdf.format(gc.getTime()) + ", count: "
										+ count);
							}
						}
					}
				}
			}
			return dailyCounts;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/* for recording only */

	 /**
	  * Get video recordings of a device by uuid in descending vid order in given time interval in video table
	 * @param start time in milliseconds since epoch
	 * @param end time in milliseconds since epoch
	 */
	public List<RecordingVideo> getRecordingVideos(String uuid, long start, long end) {
		// Rows are ordered by vid, highest first, and timestamps are filtered inclusively on both
		// ends. The result is an empty list, never null, when nothing matches.
		List<RecordingVideo> videos = new ArrayList<RecordingVideo>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		String[] columns = { "_id", "vid", "event_id", "url", "thumbnail", "size", "length", "timestamp", "bookmark", "associated" };
		try {
			String selection = "uuid=? AND timestamp BETWEEN ? AND ?";
			String[] selectionArgs = { uuid, String.valueOf(start), String.valueOf(end) };
			String orderBy = "vid DESC";

			cursor = db.query(VIDEO_TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy, null);
			if (cursor == null)
				return videos;
			 while (cursor.moveToNext()) {
				 List<Long> ids = new ArrayList<Long>(3);
				 String associated = cursor.getString(9);
				 if (associated != null) {
					 // If associated is malformed or holds a non-number, the exception is only
					 // printed. ids keeps the elements parsed before the failure, and the video is
					 // still returned.
					 try {
						 JSONArray jArray = new JSONArray(associated);
						 if (jArray != null) {
							 for (int i = 0; i < jArray.length(); i++) {
								 ids.add(jArray.getLong(i));
							 }
						 }
					 } catch (JSONException e) {
						 e.printStackTrace();
					 }
				 }
				 // Arguments follow the columns array order. The bookmark column becomes true only
				 // when it is greater than 0, matching the filter in getBookmarkedVideos.
				 RecordingVideo v = new RecordingVideo(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3),
						 cursor.getString(4), cursor.getInt(5), cursor.getInt(6), cursor.getLong(7), cursor.getInt(8) > 0, ids);
				 videos.add(v);
             }
			return videos;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Inserts with no duplicate check, unlike addNotification, so the same uuid and vid can be
	 * stored more than once. Returns the row id, or -1 on failure.
	 */
	public long addVideo(ContentValues values) {
		long id = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		id = db.insert(VIDEO_TABLE_NAME, null, values);
		return id;
	}
	
	/**
	 * values must include _id, which selects the row and is also written back unchanged. Returns
	 * the number of rows updated, which is 0 when no row has that id.
	 */
	public int updateVideo(ContentValues values){
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "_id=?";
		String[] whereArgs = { values.getAsString("_id")};
		return db.update(VIDEO_TABLE_NAME, values, whereClause, whereArgs);
	}
	
	public int deleteVideosByUuid(String uuid){
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "uuid=?";
		String[] whereArgs = { uuid };
		return db.delete(VIDEO_TABLE_NAME, whereClause, whereArgs);
	}

	/**
	 * True when at least one row was removed; false when none had that id.
	 */
	public boolean deleteVideoById(long id){
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "_id=?";
		String[] whereArgs = { String.valueOf(id) };
		int result = db.delete(VIDEO_TABLE_NAME, whereClause, whereArgs);
		
		return (result > 0);
	}
	
	/**
	 * Removes every row with this uuid and vid, which can be several because addVideo allows
	 * duplicates.
	 */
	public boolean deleteVideoByVid(String uuid, long vid){
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "uuid=? AND vid=?";
		String[] whereArgs = { uuid, String.valueOf(vid) };
		int result = db.delete(VIDEO_TABLE_NAME, whereClause, whereArgs);
		
		return (result > 0);
	}
						
	/**
	 * Get all bookmarked video recordings of a device by uuid in no particular order in video table
	 */
	public List<RecordingVideo> getBookmarkedVideos(String uuid) {
		// Unlike getRecordingVideos, this returns null when the query yields no cursor. Otherwise
		// it returns a list that may be empty.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		String[] columns = { "_id", "vid", "event_id", "url", "thumbnail", "size", "length", "timestamp", "bookmark", "associated" };
		try {
			String selection = "uuid=? AND bookmark > 0";
			String[] selectionArgs = { uuid };

			cursor = db.query(VIDEO_TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
			if (cursor != null) {
				List<RecordingVideo> videos = new ArrayList<RecordingVideo>();
				while (cursor.moveToNext()) {
					List<Long> ids = new ArrayList<Long>(3);
					String associated = cursor.getString(9);
					if (associated != null) {
						try {
							// Same tolerant parsing as getRecordingVideos: a malformed array is
							// printed, and the ids parsed so far are kept.
							JSONArray jArray = new JSONArray(associated);
							if (jArray != null) {
								for (int i = 0; i < jArray.length(); i++) {
									ids.add(jArray.getLong(i));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					RecordingVideo v = new RecordingVideo(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3),
							cursor.getString(4), cursor.getInt(5), cursor.getInt(6), cursor.getLong(7), cursor.getInt(8) > 0, ids);
					videos.add(v);
				}
				return videos;
			}
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

	}
}
