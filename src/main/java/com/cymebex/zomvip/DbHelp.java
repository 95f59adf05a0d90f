/*
 * Keeps one SQLite database file with a single table of device id, channel id, last shown message
 * id, polling interval in hours and last check time. Open must run before any other method and
 * Close after them. Create is meant for first setup only, insert adds the seed row, and update
 * always rewrites the row whose _id is 1.
 */
package com.cymebex.zomvip;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbHelp {
	/**
	 * Stays null until Open runs, so calling any other method first throws.
	 */
	SQLiteDatabase db;
	private ContentValues cv;
	private static final String TABLE_NAME = "information";
	private static final String INFO_DEVICEID = "deviceId";
	private static final String INFO_CHANNELID = "channelId";
	private static final String INFO_OLDID = "oldId";
	private static final String INFO_INTERVAL = "interval";
	private static final String INFO_Time = "currentTime";

	// 建立数据库
	public void Open() {
		// openOrCreateDatabase makes the file on the first call and reopens it later; the path is
		// fixed here rather than taken from a Context.
		db = SQLiteDatabase.openOrCreateDatabase(
				"data/data/com.cymebex.zomvip/" + "zomvip.db", null);
	}

	public void Close() {
		db.close();
	}

	// 建立表格
	public void Create() {
		// There is no IF NOT EXISTS, so this throws if the table already exists and must run only
		// once. Every column is TEXT with an empty default, and the ints stored by insert and
		// update are read back with getInt.
		db.execSQL("CREATE TABLE " + TABLE_NAME
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"

				+ INFO_DEVICEID + " TEXT DEFAULT \"\"," + INFO_CHANNELID
				+ " TEXT DEFAULT \"\"," + INFO_INTERVAL
				+ " TEXT DEFAULT \"\"," + INFO_Time
				+ " TEXT DEFAULT \"\"," + INFO_OLDID
				+ " TEXT DEFAULT \"\")");
	}

	// 查询
	public Cursor select() {
		// Returns every row and column; the caller must close the cursor.
		return db.query(TABLE_NAME, null, null, null, null, null, null);
	}

	// 插入
	public void insert(String d, String c, int oldId, int interval, String currentTime) {
		cv = new ContentValues();
		cv.put(INFO_DEVICEID, d);
		cv.put(INFO_CHANNELID, c);
		cv.put(INFO_OLDID, oldId);
		cv.put(INFO_INTERVAL, interval);
		cv.put(INFO_Time, currentTime);
		db.insert(TABLE_NAME, null, cv);
	}

	public void update( String d, String c, int oldId, int interval, String currentTime){
		ContentValues cv = new ContentValues();
		cv.put(INFO_DEVICEID, d);
		cv.put(INFO_CHANNELID, c);
		cv.put(INFO_OLDID, oldId);
		cv.put(INFO_INTERVAL, interval);
		cv.put(INFO_Time, currentTime);
		// Targets _id 1, the row that insert made in the fresh table, since AUTOINCREMENT starts
		// at 1.
		db.update(TABLE_NAME, cv, "_id=?", new String[] { "1" });
	}
}
