/*
 * Keeps three tables in one SQLite database file, ActivityLog.db: an activity log and two tables
 * that each hold one package name per row. Every public method gets its database from the inner
 * helper, which creates all three tables the first time the file is opened. Callers pass rows as
 * ContentValues whose keys must match the column names declared in onCreate. Returned Cursors stay
 * open and the caller must close them, while close() releases the helper's connection.
 */
package com.dalretro.ui.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ActivityLogDB {

	final private String activities_table = "Activities";
	final private String vulnerable_app_table="VulnerableApp";
	final private String app_list_table="AppList";

	Context context;

	DBHelper helper;

	public ActivityLogDB(Context context) {
		super();
		this.context = context;
		// DBHelper is an inner class that reads context in its constructor, so context must be
		// assigned before this line.
		helper = new DBHelper();
	}

	public void close() {
		if (helper != null)
			helper.close();
	}

	public long insertActivities(ContentValues cv) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Returns the new row id, or -1 if SQLite rejects the row; keys in cv should be Date,
		// Time, Description or Procces.
		return db.insert(activities_table, null, cv);
	}

	public Cursor retriveActivities() {
		SQLiteDatabase db = helper.getReadableDatabase();
		// Newest entries come first, because the autoincrement ActivityId grows with each insert.
		return db.query(activities_table, null, null, null, null, null,
				"ActivityId DESC", null);
	}
	public long insertVulnerableapp(ContentValues cv) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.insert(vulnerable_app_table, null, cv);
	}

	public void clearVulnerableApp() {
		// Any exception from opening the database or deleting is swallowed, so the caller cannot
		// tell whether rows were removed; clearApps lets the same exceptions reach the caller.
		try{
			SQLiteDatabase db = helper.getWritableDatabase();
			db.delete(vulnerable_app_table, null, null);
			}
		catch(Exception ex){}
	}
	public void clearApps() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// A null where clause deletes every row in the table.
		db.delete(app_list_table, null, null);
	}
	
	public long insertappnames(ContentValues cv) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.insert(app_list_table, null, cv);
	}
	
	public Cursor getAppsList() {
		SQLiteDatabase db = helper.getReadableDatabase();
		return db.query(app_list_table, null, null, null, null, null, null, null);
	}
	class DBHelper extends SQLiteOpenHelper {

		static final String DB_NAME = "ActivityLog.db";

		/**
		 * Because onUpgrade is empty, raising this number leaves the existing tables and rows as
		 * they are.
		 */
		static final int VERSION = 1;

		public DBHelper() {
			super(context, DB_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// All three tables use ActivityId as an autoincrement primary key; the VulnerableApp
			// and AppList tables have only one further column, Package_name.
			String sql = "create table "
					+ activities_table
					+ "(ActivityId Integer PRIMARY KEY AUTOINCREMENT,"
					+ "Date TEXT ,Time TEXT,Description TEXT,Procces TEXT);";
			db.execSQL(sql);
			String sql_vulnerable_app = "create table "
					+ vulnerable_app_table
					+ "(ActivityId Integer PRIMARY KEY AUTOINCREMENT,"
					+ "Package_name TEXT );";
			db.execSQL(sql_vulnerable_app);
			String sql_app_list = "create table "
					+ app_list_table
					+ "(ActivityId Integer PRIMARY KEY AUTOINCREMENT,"
					+ "Package_name TEXT );";
			db.execSQL(sql_app_list);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}
}
