package com.dalretro.ui.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ActivityLogDB {

	final private String table_name = "Activities";
	final private String table_name2="VulnerableApp";
	final private String table_name3="AppList";

	Context context;

	DBHelper helper;

	public ActivityLogDB(Context context) {
		super();
		this.context = context;
		// Must run after context is assigned, because the DBHelper constructor passes context to
		// SQLiteOpenHelper.
		helper = new DBHelper();
	}

	public void close() {
		if (helper != null)
			helper.close();
	}

	public long insertActivities(ContentValues cv) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// SQLiteDatabase.insert returns the new row id, or -1 if the row could not be inserted.
		long res = db.insert(table_name, null, cv);
		return res;
	}

	public Cursor retriveActivities() {
		SQLiteDatabase db = helper.getReadableDatabase();
		// AUTOINCREMENT ids only grow, so descending ActivityId lists the latest inserts first.
		// The caller owns the returned cursor.
		Cursor cursor = db.query(table_name, null, null, null, null, null,
				"ActivityId DESC", null);

		return cursor;
	}
	public long insertVulnerableapp(ContentValues cv) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long res = db.insert(table_name2, null, cv);
		return res;
	}

	public void clearVulnerableApp() {
		try{
			SQLiteDatabase db = helper.getWritableDatabase();
			// A null where clause deletes every row in the table.
			db.delete(table_name2, null, null);
			}
		catch(Exception ex){}
	}
	public void clearApps() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(table_name3, null, null);
	}
	
	public long insertappnames(ContentValues cv) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long res = db.insert(table_name3, null, cv);
		return res;
	}
	
	public Cursor getAppsList() {
		SQLiteDatabase db = helper.getReadableDatabase();
		// No order clause is given, so row order is not guaranteed.
		Cursor cursor = db.query(table_name3, null, null, null, null, null, null, null);
		return cursor;
	}
	/**
	 * Non-static inner class: it reads the outer context and table names, so it exists only
	 * through an ActivityLogDB instance.
	 */
	class DBHelper extends SQLiteOpenHelper {

		static final String DB_NAME = "ActivityLog.db";

		static final int VERSION = 1;

		public DBHelper() {
			super(context, DB_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// onCreate runs only when the database file does not exist yet, and it creates all
			// three tables together.
			String sql = "create table "
					+ table_name
					+ "(ActivityId Integer PRIMARY KEY AUTOINCREMENT,"
					+ "Date TEXT ,Time TEXT,Description TEXT,Procces TEXT);";
			db.execSQL(sql);
			String sql2 = "create table "
					+ table_name2
					+ "(ActivityId Integer PRIMARY KEY AUTOINCREMENT,"
					+ "Package_name TEXT );";
			db.execSQL(sql2);
			String sql3 = "create table "
					+ table_name3
					+ "(ActivityId Integer PRIMARY KEY AUTOINCREMENT,"
					+ "Package_name TEXT );";
			db.execSQL(sql3);
		}

		@Override
		public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		}

	}
}
