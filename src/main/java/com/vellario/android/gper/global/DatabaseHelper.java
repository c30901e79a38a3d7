/*
 * Defines and opens the app's local SQLite database, with message, location, location_log,
 * geofence, notification and geofence_list tables. getInstance lazily builds one shared helper,
 * and on first open SQLiteOpenHelper calls onCreate for a new file or onUpgrade when the stored
 * version is lower than DB_VERSION. The static createDB, dropDB and truncatDB methods take an
 * already open database and act on it directly. dropDB removes the tables and truncatDB only
 * empties them.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database Helper Class
 */
@SuppressLint("SimpleDateFormat") 
class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * File name of the database; changing it makes the app open a new empty database rather than
	 * the existing one.
	 */
	private static final String DB_NAME = "com.vellario.android.gper.global.db";
	/**
	 * Schema version stored in the file; a database created at version 1 gets onUpgrade(db, 1, 2)
	 * on its next open.
	 */
	private static final int DB_VERSION = 2;

	private static DatabaseHelper INSTANCE = null;

	public DatabaseHelper(Context context)
	{
		// A null cursor factory uses the default cursors; the file is opened only when a readable
		// or writable database is first requested.
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Every statement uses IF NOT EXISTS, so running this on a populated database leaves existing
	 * tables and their rows as they are, and an existing table is never altered to match these
	 * columns.
	 */
	public static void createDB(SQLiteDatabase db) 
	{
		StringBuilder builder;
		
		builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS message (");
		builder.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT,");
		builder.append(" group_sn INTEGER,");
        builder.append(" usn INTEGER,");
        builder.append(" tusn INTEGER,");
        builder.append(" type INTEGER,");
        builder.append(" action INTEGER,");
        builder.append(" status TEXT,");
        builder.append(" attach_name TEXT,");
        builder.append(" message TEXT,");
        builder.append(" reg_date INTEGER,");
        builder.append(" latitude DOUBLE,");
        builder.append(" longitude DOUBLE");
		builder.append(");");
		db.execSQL(builder.toString());

		builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS location (");
		builder.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append(" group_sn INTEGER,");
        builder.append(" usn INTEGER,");
        builder.append(" latitude DOUBLE,");
        builder.append(" longitude DOUBLE,");
		builder.append(" in_date INTEGER,");
		builder.append(" out_date INTEGER,");
        builder.append(" reg_date INTEGER,");
        builder.append(" accuracy FLOAT,");
        builder.append(" provider TEXT,");
        builder.append(" speed FLOAT,");
        builder.append(" log_date INTEGER,");
        builder.append(" poi_info TEXT,");
        builder.append(" address TEXT,");
        builder.append(" battery INTEGER");
		builder.append(");");
		db.execSQL(builder.toString());

        builder = new StringBuilder();
		// Same columns as location up to log_date, but with client_env in place of poi_info,
		// address and battery.
		builder.append("CREATE TABLE IF NOT EXISTS location_log (");
		builder.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append(" group_sn INTEGER,");
        builder.append(" usn INTEGER,");
        builder.append(" latitude DOUBLE,");
		builder.append(" longitude DOUBLE,");
        builder.append(" in_date INTEGER,");
		builder.append(" out_date INTEGER,");
		builder.append(" reg_date INTEGER,");
        builder.append(" accuracy FLOAT,");
        builder.append(" provider TEXT,");
        builder.append(" speed FLOAT,");
        builder.append(" log_date INTEGER,");
        builder.append(" client_env TEXT");
		builder.append(");");
		db.execSQL(builder.toString());

        builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS geofence (");
        builder.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append(" group_sn INTEGER,");
        builder.append(" usn INTEGER,");
        builder.append(" policy_sn INTEGER,");
        builder.append(" bsn INTEGER,");
        builder.append(" type TEXT,");
        builder.append(" step INTEGER,");
        builder.append(" device_name TEXT,");
        builder.append(" member_name TEXT,");
        builder.append(" check_in INTEGER,");
        builder.append(" check_out INTEGER,");
        builder.append(" alert_volume INTEGER,");
        builder.append(" end_date INTEGER");
        builder.append(");");
        db.execSQL(builder.toString());

        builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS notification (");
        builder.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append(" group_sn INTEGER,");
        builder.append(" usn INTEGER,");
        builder.append(" msg_type INTEGER,");
        builder.append(" count INTEGER,");
        builder.append(" last_date INTEGER");
        builder.append(");");
        db.execSQL(builder.toString());

        builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS geofence (");
        builder.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append(" group_sn INTEGER,");
        builder.append(" usn INTEGER,");
        builder.append(" policy_sn INTEGER,");
        builder.append(" bsn INTEGER,");
        builder.append(" type TEXT,");
        builder.append(" step INTEGER,");
        builder.append(" device_name TEXT,");
        builder.append(" member_name TEXT,");
        builder.append(" check_in INTEGER,");
        builder.append(" check_out INTEGER,");
        builder.append(" alert_volume INTEGER,");
        builder.append(" end_date INTEGER");
        builder.append(");");
        db.execSQL(builder.toString());

        builder = new StringBuilder();
        // Registered geofences keyed by usn, with their type and display name.
        builder.append("CREATE TABLE IF NOT EXISTS geofence_list (");
        builder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append(" geofence_type TEXT,");
        builder.append(" reg_date TEXT,");
        builder.append(" usn INTEGER,");
        builder.append(" name TEXT");
        builder.append(");");
        db.execSQL(builder.toString());
	}

	public static void upgradeDB(SQLiteDatabase db)
	{

	}

	/**
	 * Removes the tables without recreating them; createDB has to run again before any of these
	 * tables is used. IF EXISTS lets it run when some tables are already gone.
	 */
	public static void dropDB(SQLiteDatabase db)
	{
        db.execSQL("DROP TABLE IF EXISTS message");
        db.execSQL("DROP TABLE IF EXISTS location");
        db.execSQL("DROP TABLE IF EXISTS location_log");
        db.execSQL("DROP TABLE IF EXISTS notification");
        db.execSQL("DROP TABLE IF EXISTS geofence");
        db.execSQL("DROP TABLE IF EXISTS geofence");
        db.execSQL("DROP TABLE IF EXISTS geofence_list");
	}

	/**
	 * Deletes every row but keeps the schema. Because the tables use AUTOINCREMENT, SQLite keeps
	 * the highest used _id in sqlite_sequence, so new rows do not reuse ids deleted here.
	 */
	public static void truncatDB(SQLiteDatabase db)
	{
        db.execSQL("DELETE FROM message");
        db.execSQL("DELETE FROM location");
        db.execSQL("DELETE FROM location_log");
        db.execSQL("DELETE FROM notification");
        db.execSQL("DELETE FROM geofence");
        db.execSQL("DELETE FROM geofence");
        db.execSQL("DELETE FROM geofence_list");
	}

	/**
	 * The first call creates the helper; later calls ignore the context passed and return that
	 * same instance.
	 */
	public static DatabaseHelper getInstance(Context context)
	{
		if (INSTANCE == null)
			INSTANCE = new DatabaseHelper(context);

		return INSTANCE;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// A new database file gets the full schema, including geofence_list, from createDB.
		createDB(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
        // Only an upgrade that starts at version 1 adds geofence_list; any other old version
        // leaves the schema untouched. IF NOT EXISTS makes the statement harmless if the table is
        // already there.
        if(oldVersion == 1)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS geofence_list (");
            builder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            builder.append(" geofence_type TEXT,");
            builder.append(" reg_date LONG,");
            builder.append(" usn INTEGER,");
            builder.append(" name TEXT");
            builder.append(");");
            db.execSQL(builder.toString());
        }
	}
}
